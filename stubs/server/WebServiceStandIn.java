/*
 * Stand-in for the app's web service (default.asp and visita.asp), which can't be had here.
 * Run: java stubs/server/WebServiceStandIn.java PORT DATAFILE KEYSTORE
 * and point the app at it with https.proxyHost=127.0.0.1 and https.proxyPort=PORT: PORT takes the
 * proxy's CONNECT and tunnels it to the HTTPS server. Its certificate, for the app's two hosts, is
 * made with keytool into KEYSTORE (PKCS12, password "standin") when that file is missing; the app
 * trusts it with javax.net.ssl.trustStore=KEYSTORE and javax.net.ssl.trustStorePassword=standin.
 * The data file holds one record a line, fields joined by '|' ('#' starts a comment):
 *   U|code|login|password|name
 *   V|code|user code|rede|loja|data agendada|data agendada 2|status
 * Status 1: check-in not done, 2: check-out not done, 3: check-out done.
 * State lives in memory while it runs; it prints one line a request.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebServiceStandIn {

    static class Visit {
        String code, user, rede, loja, date1, date2;
        int status;
        final List<String> positions = new ArrayList<>(); // check-in's, then check-out's
        final List<String> occurrences = new ArrayList<>();
    }

    private final Map<String, String[]> usersByLogin = new HashMap<>();
    private final Map<String, Visit> visits = new LinkedHashMap<>();
    private int sessions;

    WebServiceStandIn(String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\|", -1);
            if (f[0].equals("U") && f.length == 5) {
                usersByLogin.put(f[2], f);
            } else if (f[0].equals("V") && f.length == 8) {
                Visit v = new Visit();
                v.code = f[1];
                v.user = f[2];
                v.rede = f[3];
                v.loja = f[4];
                v.date1 = f[5];
                v.date2 = f[6];
                v.status = Integer.parseInt(f[7]);
                visits.put(v.code, v);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        WebServiceStandIn service = new WebServiceStandIn(args[1]);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(args[2])));
        server.createContext("/", service::handle);
        server.start();
        ServerSocket proxy = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = proxy.accept();
                    new Thread(() -> tunnel(client, server.getAddress().getPort())).start();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
        System.out.println("web-service stand-in on port " + proxy.getLocalPort());
    }

    private static SSLContext sslContext(String keyStore) throws Exception {
        if (!Files.exists(Paths.get(keyStore))) {
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", keyStore, "-storetype", "PKCS12", "-storepass", "standin",
                    "-alias", "standin", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=www.pdv-server.example",
                    "-ext", "SAN=dns:www.pdv-server.example,dns:www.maker.example").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make " + keyStore);
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(keyStore))) {
            store.load(in, "standin".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "standin".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** Answers the proxy's CONNECT, then copies bytes both ways between the client and the HTTPS server. */
    private static void tunnel(Socket client, int httpsPort) {
        try (Socket from = client; Socket to = new Socket(InetAddress.getLoopbackAddress(), httpsPort)) {
            InputStream in = from.getInputStream();
            StringBuilder head = new StringBuilder();
            for (int b; head.indexOf("\r\n\r\n") < 0 && (b = in.read()) != -1; ) {
                head.append((char) b);
            }
            if (!head.toString().startsWith("CONNECT ")) {
                from.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                return;
            }
            from.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            new Thread(() -> {
                try {
                    in.transferTo(to.getOutputStream());
                    to.shutdownOutput();
                } catch (IOException e) {
                    // the other direction closes the tunnel
                }
            }).start();
            to.getInputStream().transferTo(from.getOutputStream());
        } catch (IOException e) {
            // the client or the server closed the tunnel
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String action = form.getOrDefault("do", "");
        String reply;
        if (path.endsWith("/default.asp")) {
            reply = action.equals("1") ? login(form.get("dc1"), form.get("dc2")) : "ERRO";
        } else if (path.endsWith("/visita.asp")) {
            reply = visit(action, form);
        } else {
            reply = "ERRO";
        }
        System.out.println(path.substring(path.lastIndexOf('/') + 1) + " do=" + action
                + " dc1=" + form.get("dc1") + " -> " + reply);
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String login(String login, String password) {
        String[] user = usersByLogin.get(login);
        if (user == null || !user[3].equals(password)) {
            return "ERRO";
        }
        sessions++;
        return "OK|" + user[1] + "|" + user[4] + "|S" + System.currentTimeMillis() + "-" + sessions;
    }

    private String visit(String action, Map<String, String> form) {
        if (action.equals("5")) {
            List<String> names = new ArrayList<>();
            List<String> codes = new ArrayList<>();
            for (Visit v : visits.values()) {
                if (v.user.equals(form.get("dc1"))) {
                    names.add(v.loja);
                    codes.add(v.code);
                }
            }
            return names.isEmpty() ? "ERRO" : "OK|" + String.join(",", names) + "|" + String.join(",", codes);
        }
        Visit v = visits.get(form.get("dc1"));
        if (v == null) {
            return "ERRO";
        }
        switch (action) {
            case "2":
                return "OK|" + v.rede + "|" + v.loja + "|" + v.date1 + "|" + v.date2 + "|" + v.status;
            case "3": // check-in: status 1 goes to 2
            case "4": // check-out: status 2 goes to 3
                int from = action.equals("3") ? 1 : 2;
                if (v.status != from) {
                    return "ERRO";
                }
                v.status = from + 1;
                v.positions.add(form.get("dc2") + "," + form.get("dc3") + " at " + LocalDateTime.now());
                return "OK";
            case "6":
                String text = form.getOrDefault("dc3", "").trim();
                if (text.isEmpty()) {
                    return "ERRO";
                }
                v.occurrences.add(text);
                return "OK";
            default:
                return "ERRO";
        }
    }
}
