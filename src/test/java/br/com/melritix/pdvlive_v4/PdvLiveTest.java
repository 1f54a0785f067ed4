package br.com.melritix.pdvlive_v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.support.v7.app.ActionBar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs, run through its own activities against the web-service stand-in in stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class PdvLiveTest {

    /**
     * Exact toast text for a call that cannot reach the server; it is compared with equals, so it
     * must match the app's string character for character, line break included.
     */
    private static final String NO_CONNECTION =
            "Não foi possível conectar ao servidor.\nVerifique sua conexão e tente novamente.";

    private Application app;
    private int port;

    @Before
    public void setUp() throws Exception {
        // a fresh stand-in for each test, reached through the proxy properties as the README says
        port = freePort();
        Class.forName("WebServiceStandIn").getMethod("main", String[].class)
                .invoke(null, (Object) new String[] {String.valueOf(port), "stubs/server/sample-data.txt", "target/standin.p12"});
        System.setProperty("javax.net.ssl.trustStore", "target/standin.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        proxyTo(port);

        // the device's part: battery level, phone ids
        app = RuntimeEnvironment.getApplication();
        // A sticky broadcast stays available to later registerReceiver calls, so the app reads
        // level 80 whenever it asks; the tests expect the string "80".
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Fixed phone ids through the Robolectric shadow; the device id is what the login screen
        // exposes as IMEI.
        shadowOf(phone).setDeviceId("356938035643809");
        shadowOf(phone).setSimSerialNumber("89550000000000000001");
        shadowOf(phone).setSimOperatorName("Operadora");
    }

    private static int freePort() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** Sends the app's calls through the proxy on this port; a free port stands for a dead network. */
    private static void proxyTo(int port) {
        // The default proxy selector reads these properties when a connection is opened, so
        // switching them mid-test redirects the app's next call.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
    }

    /** Waits, bounded, until the app's own threads are done and their results are on the screen. */
    private static void settle() throws InterruptedException {
        // At most 500 rounds with 20 ms sleeps, a little over 10 seconds of waiting before fail.
        for (int i = 0; i < 500; i++) {
            // Busy is sampled before idling the looper and again after, so settling needs no app
            // thread alive on either side of an idle; a thread started by a runnable run during
            // the idle keeps the loop going.
            boolean busy = appThreadsRunning();
            ShadowLooper.idleMainLooper();
            if (!busy && !appThreadsRunning()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("the app's calls did not finish");
    }

    private static boolean appThreadsRunning() {
        // Counts only threads whose own class lies in the app package, such as anonymous Thread
        // subclasses; a plain java.lang.Thread running an app Runnable does not match.
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getClass().getName().startsWith("br.com.melritix.pdvlive_v4."));
    }

    private MainActivity startApp() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Guards that the manifest's launcher is still MainActivity, since every test enters
        // through it.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start, resume and makes the window visible, so findViewById and
        // clicks work right away.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** Logs in on the login screen; returns what the login started, or null. */
    private Intent login(String login, String password) throws InterruptedException {
        // Each call builds a new MainActivity, so repeated logins in one test share no screen
        // state.
        MainActivity main = startApp();
        TextView tLogin = main.findViewById(R.id.tLogin);
        tLogin.setText(login);
        ((TextView) main.findViewById(R.id.tSenha)).setText(password);
        ((ViewGroup) tLogin.getParent()).getChildAt(2).performClick();
        // The click above presses the third child of the login field's parent, so the button is
        // found by position and reordering that layout changes what gets clicked; settle waits for
        // the login call.
        settle();
        // Null when nothing was started, as on a refused login or failed connection; the intent is
        // also taken off the shadow's queue.
        return shadowOf(main).getNextStartedActivity();
    }

    private ActivityController<Main2Activity> routeOf(String login, String password) throws InterruptedException {
        // The route screen is built from the login's intent, carrying name, user code, session id
        // and battery extras.
        ActivityController<Main2Activity> controller =
                Robolectric.buildActivity(Main2Activity.class, login(login, password)).setup();
        settle();
        return controller;
    }

    /**
     * The selection's effects, including the detail fetch for the chosen visit, finish only after
     * settle.
     */
    private static void pick(Main2Activity route, int position) throws InterruptedException {
        ((Spinner) route.findViewById(R.id.spinner1)).setSelection(position);
        settle();
    }

    private static String text(Main2Activity route, int id) {
        return ((TextView) route.findViewById(id)).getText().toString();
    }

    /**
     * Checks this view's own flag only, unlike isShown, which also needs visible parents.
     */
    private static boolean shown(Main2Activity route, int id) {
        return route.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void gpsFix() {
        // A GPS fix stamped with the current time, injected through the shadow location manager so
        // the app's location lookups find it.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-23.55);
        fix.setLongitude(-46.63);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
    }

    @Test
    public void startShowsTheLoginScreen() {
        MainActivity main = startApp();
        // Battery comes from the sticky broadcast and IMEI from the shadow device id set in setUp.
        assertEquals("80", main.Bateria);
        assertEquals("356938035643809", main.IMEI);
        assertTrue(main.findViewById(R.id.tLogin).isShown());
        assertTrue(main.findViewById(R.id.tSenha).isShown());
    }

    @Test
    public void loginOpensTheRouteOrRefuses() throws Exception {
        // maria/1234 is a user in the sample data; the expected extras follow its record: user
        // code 7 and name Maria Souza.
        Intent started = login("maria", "1234");
        assertEquals("Login efetuado com sucesso!", ShadowToast.getTextOfLatestToast());
        assertEquals(Main2Activity.class.getName(), started.getComponent().getClassName());
        assertEquals("Maria Souza", started.getStringExtra("nome"));
        assertEquals("7", started.getStringExtra("cd_usuario"));
        assertTrue(started.getStringExtra("SessionId").length() > 0);
        assertEquals("80", started.getStringExtra("bateria"));

        assertNull(login("maria", "errada"));
        assertEquals("Usuário e/ou Senha inválido(s).", ShadowToast.getTextOfLatestToast());

        // Nothing listens on a fresh free port, so the connection is refused and the app reports
        // no connection.
        proxyTo(freePort());
        assertNull(login("maria", "1234"));
        assertEquals(NO_CONNECTION, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void routeListsTheUsersVisits() throws Exception {
        Main2Activity route = routeOf("maria", "1234").get();
        assertEquals("Olá Maria Souza, seja bem-vindo!", text(route, R.id.textView1));
        Spinner sp = route.findViewById(R.id.spinner1);
        // Four rows: the "Roteiro" placeholder at 0 followed by maria's three visits in data-file
        // order.
        assertEquals(4, sp.getCount());
        assertEquals("Roteiro", sp.getItemAtPosition(0));
        assertEquals("Loja Norte", sp.getItemAtPosition(2));

        // For joao the list request comes back with no visits, and the spinner holds only the
        // empty-route message.
        Spinner none = routeOf("joao", "abcd").get().findViewById(R.id.spinner1);
        assertEquals(1, none.getCount());
        assertEquals("Não há roteiro cadastrado", none.getItemAtPosition(0));

        Intent started = login("maria", "1234");
        proxyTo(freePort());
        Robolectric.buildActivity(Main2Activity.class, started).setup();
        settle();
        assertEquals(NO_CONNECTION, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickingAVisitShowsItsDetailsAndRoteiroClearsThem() throws Exception {
        Main2Activity route = routeOf("maria", "1234").get();
        // Row 1 is a visit still awaiting check-in, so the check-in, occurrence and visit buttons
        // show and check-out stays hidden.
        pick(route, 1);
        assertEquals("Rede Sol", text(route, R.id.textView3db));
        assertEquals("Loja Centro", text(route, R.id.textView4db));
        assertEquals("16/12/2026 09:00", text(route, R.id.textView5db));
        assertEquals("16/12/2026 10:00", text(route, R.id.textView6db));
        assertEquals("Check-in não realizado.", text(route, R.id.textView7db));
        assertTrue(shown(route, R.id.button1) && shown(route, R.id.button3) && shown(route, R.id.button5));
        assertFalse(shown(route, R.id.button2));

        // Picking the placeholder clears every detail field and hides the action buttons.
        pick(route, 0);
        assertEquals("", text(route, R.id.textView3db));
        assertEquals("", text(route, R.id.textView7db));
        assertFalse(shown(route, R.id.button1) || shown(route, R.id.button3) || shown(route, R.id.button5));

        // A failed detail fetch for row 2 leaves the screen as for the placeholder, without row
        // 1's details.
        pick(route, 1);
        proxyTo(freePort());
        pick(route, 2);
        assertEquals(NO_CONNECTION, ShadowToast.getTextOfLatestToast());
        assertEquals("", text(route, R.id.textView3db));
        assertFalse(shown(route, R.id.button1) || shown(route, R.id.button3) || shown(route, R.id.button5));
    }

    @Test
    public void checkInNeedsAGpsFix() throws Exception {
        Main2Activity route = routeOf("maria", "1234").get();
        pick(route, 1);
        Button button1 = route.findViewById(R.id.button1);
        // No location has been simulated yet, so check-in stops at the GPS check; the button keeps
        // its label and stays usable.
        button1.performClick();
        settle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Não foi possível verificar sua posição GPS."));
        assertEquals("Check-in", button1.getText().toString());
        assertTrue(button1.isEnabled() && shown(route, R.id.button1));

        // With a fix but a dead proxy the attempt fails at the network, and the button is again
        // restored.
        gpsFix();
        proxyTo(freePort());
        button1.performClick();
        settle();
        assertEquals(NO_CONNECTION, ShadowToast.getTextOfLatestToast());
        assertEquals("Check-in", button1.getText().toString());
        assertTrue(button1.isEnabled());

        proxyTo(port);
        button1.performClick();
        settle();
        assertEquals("Check-in registrado com sucesso!", ShadowToast.getTextOfLatestToast());
        assertFalse(shown(route, R.id.button1));
        // Going through row 0 re-fetches row 1; selecting the position already selected would
        // report no change.
        pick(route, 0);
        pick(route, 1);
        assertEquals("Check-out não realizado.", text(route, R.id.textView7db));
    }

    @Test
    public void checkOutEndsTheVisit() throws Exception {
        Main2Activity route = routeOf("maria", "1234").get();
        pick(route, 2);
        assertTrue(shown(route, R.id.button2));
        gpsFix();
        Button button2 = route.findViewById(R.id.button2);
        proxyTo(freePort());
        button2.performClick();
        settle();
        assertEquals(NO_CONNECTION, ShadowToast.getTextOfLatestToast());
        assertEquals("Check-out", button2.getText().toString());
        assertTrue(button2.isEnabled());

        // After success both check-in and check-out hide, and the reloaded status reads as done.
        proxyTo(port);
        button2.performClick();
        settle();
        assertEquals("Check-out registrado com sucesso!", ShadowToast.getTextOfLatestToast());
        assertFalse(shown(route, R.id.button1) || shown(route, R.id.button2));
        pick(route, 0);
        pick(route, 2);
        assertEquals("Check-out realizado.", text(route, R.id.textView7db));
    }

    @Test
    public void occurrenceIsSentOnlyWithText() throws Exception {
        Main2Activity route = routeOf("maria", "1234").get();
        // button3 only reveals the text field and the send button; nothing is sent until button4.
        pick(route, 3);
        route.findViewById(R.id.button3).performClick();
        assertTrue(shown(route, R.id.txt_ocorrencia) && shown(route, R.id.button4));

        route.findViewById(R.id.button4).performClick();
        settle();
        assertEquals("Houve um problema ao enviar a ocorrência.\nTente novamente.", ShadowToast.getTextOfLatestToast());

        TextView field = route.findViewById(R.id.txt_ocorrencia);
        // With text the occurrence is recorded, the field is emptied and both views hide again.
        field.setText("Gôndola sem preço");
        route.findViewById(R.id.button4).performClick();
        settle();
        assertEquals("Ocorrência registrada com sucesso!", ShadowToast.getTextOfLatestToast());
        assertEquals("", field.getText().toString());
        assertFalse(shown(route, R.id.txt_ocorrencia) || shown(route, R.id.button4));
    }

    @Test
    public void button5OpensTheVisitScreen() throws Exception {
        Main2Activity route = routeOf("maria", "1234").get();
        pick(route, 3);
        // The click starts the visit screen on the main thread, so the started intent is read
        // without settle.
        route.findViewById(R.id.button5).performClick();
        Intent started = shadowOf(route).getNextStartedActivity();
        assertEquals(Main3Activity.class.getName(), started.getComponent().getClassName());
        Main3Activity visit = Robolectric.buildActivity(Main3Activity.class, started).setup().get();
        // Row 3 carries visit code 103 and the logged-in user code 7, parsed from string extras.
        assertEquals(103, visit.cd_visita);
        assertEquals(7, visit.cd_usuario);
    }

    @Test
    public void upArrowClosesTheRoute() throws Exception {
        Main2Activity route = routeOf("maria", "1234").get();
        ActionBar bar = route.getSupportActionBar();
        // The route screen enables the up arrow; selecting home returns true and finishes the
        // activity.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(route.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(route.isFinishing());
    }

    @Test
    public void recreatingKeepsTheChosenVisit() throws Exception {
        ActivityController<Main2Activity> controller = routeOf("maria", "1234");
        pick(controller.get(), 2);
        // recreate destroys and rebuilds the activity through saved state; settle lets any reload
        // after it finish.
        controller.recreate();
        settle();
        Main2Activity route = controller.get();
        assertEquals(2, ((Spinner) route.findViewById(R.id.spinner1)).getSelectedItemPosition());
        assertEquals("Loja Norte", text(route, R.id.textView4db));
        // The kept selection also restores the visit code field, 102 for row 2.
        assertEquals(102, route.cd_visita);
    }
}
