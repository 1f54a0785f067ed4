/*
 * Shows a user's visit route, fetched from a web service, in a spinner, and posts check-in,
 * check-out and occurrence reports for the chosen visit. onCreate reads the intent extras and SIM
 * data, then starts consulta_visitas_ws; when that reply is OK it fills the parallel lists
 * newvisitas and newvisitasId and calls carrega_spinner. Choosing a spinner item sets cd_visita
 * and fetches that visit's details, whose status code decides which buttons are visible. The
 * check-in and check-out buttons read the GPS fix and battery level into shared fields, then post
 * them on a worker thread. Every reply is a pipe-separated string whose first field must be "OK".
 */
package br.com.melritix.pdvlive_v4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import livroandroid.lib.utils.HttpHelper;

/**
 * All requests go to the single URL field. The "do" parameter selects the operation: 2 is visit
 * details, 3 is check-in, 4 is check-out, 5 is the route list and 6 is an occurrence.
 */
public class Main2Activity extends AppCompatActivity {

    private LocationManager locationManager;
    private LocationListener locationListener;
    private Button button1;
    private Button button2;
    private Button button3;
    private Button button4;
    private Button button5;
    private Button button6;
    public int cd_usuario;
    public int cd_visita;
    /**
     * Endpoint shared by every POST in this class, sent with UTF-8 form encoding through
     * HttpHelper.doPost.
     */
    String URL = "https://www.maker.example/pdvlive/app/visita.asp";
    private Spinner sp;
    public Object[] visitas;
    /**
     * Spinner labels. Index 0 is always a placeholder ("Roteiro", or the no-route notice),
     * followed by visit names in the order the server sent them.
     */
    public ArrayList<Object> newvisitas;
    /**
     * Parallel to newvisitas: index 0 holds 0 and index i holds the visit code of label i. For the
     * reply "OK|Loja A,Loja B|17,42" this is [0, 17, 42], paired with the labels [Roteiro, Loja A,
     * Loja B].
     */
    public ArrayList<Object> newvisitasId;
    public Object visitasId;
    /**
     * Latitude and longitude kept as decimal text. They are null until the first fix and are
     * written both by MyLocationListener and by showCurrentLocation. Neither ever resets them to
     * null.
     */
    public String lat;
    public String lng;
    /**
     * Raw EXTRA_LEVEL value as text, set by nivel_bateria just before each check-in or check-out;
     * it is "-1" when the sticky battery intent lacks the extra.
     */
    public String Bateria;
    /**
     * IMEI, SerialN and Line1 are read once in onCreate and sent as dc5, dc6 and dc7 with every
     * check-in and check-out.
     */
    public String IMEI;
    public String SerialN;
    public String Line1;
    /**
     * Holds the spinner position of the selected visit, not its visit code, so that
     * carrega_spinner can reselect the same row after the activity is recreated.
     */
    public int CD_VISITA_SAVE;
    /**
     * Its decimal text serves as the Bundle key in onSaveInstanceState and onCreate. The shown
     * code only ever assigns 0 to it, so that key is "0".
     */
    public int CD_VISITA_RETURN;
    /**
     * Set by nivel_bateria once batteryReceiver is registered, so that onDestroy unregisters only
     * in that case.
     */
    private boolean batteryReceiverRegistrado;
    private TextView text3;
    private TextView text4;
    private TextView text5;
    private TextView text6;
    private TextView text7;
    private TextView tv1;

    /**
     * Requests GPS updates with a minimum time of 0 ms and a minimum distance of 0 m, so each fix
     * from the provider refreshes lat and lng through MyLocationListener while the activity is in
     * front.
     */
    protected void onResume() {
        locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        super.onResume();
    }

    /**
     * Pairs with onResume so that no location updates reach the listener while the activity is
     * paused.
     */
    protected void onPause() {
        super.onPause();
        locationManager.removeUpdates(locationListener);
    }

    @Override
    protected void onDestroy() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // the flag guards the call for screens where no check-in or check-out ran.
        if (batteryReceiverRegistrado) {
            unregisterReceiver(batteryReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the selected spinner position as text under the key described at CD_VISITA_RETURN.
        outState.putString(String.valueOf( CD_VISITA_RETURN ) , String.valueOf( CD_VISITA_SAVE ));

        super.onSaveInstanceState(outState);
    }

    public void carrega_spinner_saved(View view){

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The restore runs before super.onCreate and before the route loads, so CD_VISITA_SAVE
        // already holds the old position when carrega_spinner later applies it.
        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey( String.valueOf( CD_VISITA_RETURN ) ))
            {
                CD_VISITA_SAVE = Integer.parseInt(savedInstanceState.getString( String.valueOf( CD_VISITA_RETURN )));
                CD_VISITA_RETURN = 0;
            }
        }

        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_main2 );

        // The caller must supply the extras "nome" and "cd_usuario". cd_usuario must be decimal
        // text, or the parseInt below throws NumberFormatException.
        Bundle bundle = getIntent().getExtras(); // Check if there are parameters to get
        String NOME = bundle.getString("nome"); // Get username parameter
        String CD_USUARIO = bundle.getString("cd_usuario"); // Get cd_usuario parameter
        bundle.getString("SessionId"); // Get SessionId parameter

        cd_usuario = Integer.parseInt(CD_USUARIO);

        // getDeviceId and getSimSerialNumber require the READ_PHONE_STATE permission on Android.
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        IMEI = telephonyManager.getDeviceId();
        SerialN = telephonyManager.getSimSerialNumber();
        Line1 = telephonyManager.getSimOperatorName();

        TextView text1 = findViewById(R.id.textView1);
        text1.setText("Olá " + NOME + ", seja bem-vindo!");

        // The manager and listener are created here because onResume, which runs after onCreate,
        // uses both of them.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new MyLocationListener();
        TextView view1 = findViewById(R.id.textView3);

        // add back arrow to toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        button1 = findViewById(R.id.button1);
        button2 = findViewById(R.id.button2);
        button3 = findViewById(R.id.button3);
        button4 = findViewById(R.id.button4);
        button5 = findViewById(R.id.button5);
        button6 = findViewById(R.id.button6);

        text3 = findViewById(R.id.textView3db);
        text4 = findViewById(R.id.textView4db);
        text5 = findViewById(R.id.textView5db);
        text6 = findViewById(R.id.textView6db);
        text7 = findViewById(R.id.textView7db);

        // Returns at once, since the route request runs on its own thread; the spinner is filled
        // later on the UI thread.
        consulta_visitas_ws();

        // Disables the button while the location is read. If lat is still null, meaning no fix was
        // ever recorded, the button is restored and nothing is sent. Because lat is never cleared,
        // a value from an earlier fix lets check-in proceed even when showCurrentLocation has just
        // returned false.
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                button1.setText("Consultando GPS, por favor aguarde...");
                button1.setEnabled(false);

                showCurrentLocation();
                if (lat != null){
                    checkin();
                }
                else{
                    button1.setText("Check-in");
                    button1.setEnabled(true);
                }

            }
        });

        // Mirrors button1 for check-out; the same rule about an earlier lat value applies.
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                button2.setText("Consultando GPS, por favor aguarde...");
                button2.setEnabled(false);

                showCurrentLocation();
                if (lat != null){
                    checkout();
                }
                else{
                    button2.setText("Check-out");
                    button2.setEnabled(true);
                }

            }
        });

        // Reveals the occurrence text field and its send button, then focuses the field and asks
        // for the soft keyboard so the user can type right away.
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView txt_ocorrencia = findViewById(R.id.txt_ocorrencia);
                txt_ocorrencia.setVisibility(View.VISIBLE);
                button4.setVisibility(View.VISIBLE);
                txt_ocorrencia.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(txt_ocorrencia, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        button4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the occurrence text (do=6) together with the current visit and user codes;
                // cd_visita is 0 if no spinner selection has completed yet.
                new Thread() {
                    public void run() {
                        TextView t = findViewById(R.id.txt_ocorrencia);
                        final String txtocorrencia = t.getText().toString();
                        Map<String, String> params = new HashMap<String, String>();
                        // Map.put with an existing key replaces the value, so only the charset
                        // variant of this entry remains in params. The headers themselves are set
                        // on the HttpHelper below.
                        params.put("Content-Type", "application/x-www-form-urlencoded");
                        params.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        params.put("do", "6");
                        params.put("dc1", String.valueOf( cd_visita)); // cd_visita
                        params.put("dc2", String.valueOf( cd_usuario)); // cd_usuario
                        params.put("dc3", txtocorrencia); // ocorrencia
                        // Chamada HTTP
                        try {
                            HttpHelper http = new HttpHelper();
                            http.setCharsetToEncode( "UTF-8" );
                            http.setContentType( "application/x-www-form-urlencoded" );
                            // Faz o post
                            final String retorno = http.doPost( URL, params, "UTF-8");
                            // Volta para a thread principal
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // Separa as informacoes em Array
                                    String array[] = retorno.split("\\|");
                                    String ok = array[0];

                                    // On success the field is cleared and hidden together with its
                                    // send button, returning the screen to its state before
                                    // button3 was pressed.
                                    if ("OK".equals(ok)) {
                                        Toast.makeText(Main2Activity.this, "Ocorrência registrada com sucesso!", Toast.LENGTH_SHORT).show();
                                        TextView txt_ocorrencia = findViewById(R.id.txt_ocorrencia);
                                        txt_ocorrencia.setText( "" );
                                        txt_ocorrencia.setVisibility( View.GONE );
                                        button4.setVisibility( View.GONE );
                                    }
                                    else{
                                        Toast.makeText(getApplicationContext(), "Houve um problema ao enviar a ocorrência.\nTente novamente.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                        } catch (IOException e) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "Houve um problema ao enviar a ocorrência.\nTente novamente.", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }.start();
            }
        });

        // Opens Main3Activity with the current visit and user codes as text extras.
        button5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(getContext(), Main3Activity.class);
                Bundle parametros = new Bundle();
                parametros.putString("cd_visita", String.valueOf( cd_visita ));
                parametros.putString("cd_usuario", String.valueOf( cd_usuario ));
                myIntent.putExtras(parametros);
                startActivity(myIntent);
            }
        });

    }

    /**
     * Returns the activity itself; inside the anonymous click listener, "this" would refer to the
     * listener instead.
     */
    private Context getContext()
    {
        return this;
    }

    /**
     * The Up arrow enabled in onCreate has the id android.R.id.home; it closes this screen, and
     * every other item goes to the default handling.
     */
    public boolean onOptionsItemSelected(MenuItem item){
    boolean resposta;
    // verifica se o botão clicado na ActionBar é o de Up, ou seja o Back
    if (item.getItemId() == android.R.id.home) {
        // finaliza a activity atual, e volta a anterior
        finish();
        resposta = true;
    } else {
        resposta = super.onOptionsItemSelected(item);
    }
    return resposta;
}


    /**
     * Obtém a última localização conhecida do GPS
     */
    protected boolean showCurrentLocation() {
        // Uses the provider's cached last known fix and does not wait for a new one. When no fix
        // is cached it shows a toast and returns false, but it leaves lat and lng as they were.
        boolean resposta = true;

        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location != null) {
            lat = String.valueOf(location.getLatitude());
            lng = String.valueOf(location.getLongitude());
        } else {
            Toast textoVazio = Toast.makeText(this,"Não foi possível verificar sua posição GPS.\nVerifique se o seu GPS está habilitado e\ntente novamente.", Toast.LENGTH_LONG);
            textoVazio.show();
            resposta = false;
        }
        return resposta;
    }

    /**
     * Realiza Check-in via Webservice
     */
    public void checkin() {
        // Refreshes the location and battery fields, then posts do=3 with the visit code,
        // position, battery and SIM values. Values that are still null are placed into the map as
        // null.
        new Thread() {
            public void run() {
                showCurrentLocation();
                nivel_bateria();
                Map<String, String> params = new HashMap<String, String>();
                params.put("do", "3");
                params.put("dc1", String.valueOf( cd_visita)); // cd_visita
                params.put("dc2", lat); // lat
                params.put("dc3", lng); // lng
                params.put("dc4", Bateria);
                params.put("dc5", IMEI);
                params.put("dc6", SerialN);
                params.put("dc7", Line1);
                // Chamada HTTP
                try {
                    HttpHelper http = new HttpHelper();
                    // Faz o post 
                    final String retorno = http.doPost( URL, params, "UTF-8");
                    // Volta para a thread principal
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Separa as informacoes em Array
                            String array[] = retorno.split("\\|");
                            String ok = array[0];

                            // On OK the check-in button is re-enabled but hidden; the
                            // visit-details handler shows it again and sets its label when a later
                            // selection reports status 1.
                            if ("OK".equals(ok)) {
                                Toast.makeText(Main2Activity.this, "Check-in registrado com sucesso!", Toast.LENGTH_SHORT).show();
                                button1.setEnabled(true);
                                button1.setVisibility( View.GONE );
                            }
                            else{
                                Toast.makeText(getApplicationContext(), "Código de visita não encontrado.", Toast.LENGTH_SHORT).show();
                                button1.setVisibility( View.GONE );
                                button2.setVisibility( View.GONE );
                            }
                        }
                    });

                } catch (IOException e) {
                    // On a connection failure the label and enabled state are restored so the user
                    // can retry.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.erro_conexao, Toast.LENGTH_SHORT).show();
                            button1.setText("Check-in");
                            button1.setEnabled(true);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Realiza Check-out via Webservice
     */
    public void checkout() {
        // Same sequence as checkin with do=4. On success both buttons are hidden, since a
        // checked-out visit needs neither of them.
        new Thread() {
            public void run() {
                showCurrentLocation();
                nivel_bateria();
                Map<String, String> params = new HashMap<String, String>();
                params.put("do", "4");
                params.put("dc1", String.valueOf( cd_visita)); // cd_visita
                params.put("dc2", lat); // lat
                params.put("dc3", lng); // lng
                params.put("dc4", Bateria);
                params.put("dc5", IMEI);
                params.put("dc6", SerialN);
                params.put("dc7", Line1);
                // Chamada HTTP
                try {
                    HttpHelper http = new HttpHelper();
                    // Faz o post 
                    final String retorno = http.doPost( URL, params, "UTF-8");
                    // Volta para a thread principal
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Separa as informacoes em Array
                            String array[] = retorno.split("\\|");
                            String ok = array[0];

                            if ("OK".equals(ok)) {
                                Toast.makeText(Main2Activity.this, "Check-out registrado com sucesso!", Toast.LENGTH_SHORT).show();
                                button2.setText("Check-out");
                                button2.setEnabled(true);
                                button1.setVisibility( View.GONE );
                                button2.setVisibility( View.GONE );
                            }
                            else{
                                Toast.makeText(getApplicationContext(), "Código de visita não encontrado.", Toast.LENGTH_SHORT).show();
                                button1.setVisibility( View.GONE );
                                button2.setVisibility( View.GONE );
                            }
                        }
                    });

                } catch (IOException e) {
                    // Restores button2 so the check-out can be retried after a connection failure.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.erro_conexao, Toast.LENGTH_SHORT).show();
                            button2.setText("Check-out");
                            button2.setEnabled(true);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Consulta visitas via Webservice
     */
    public void consulta_visitas_ws() {
        // Requests the route for cd_usuario (do=5). The expected reply is
        // "OK|name1,name2|code1,code2", with the names and the codes in the same order.
        new Thread() {
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("do", "5");
                params.put("dc1", String.valueOf( cd_usuario)); // cd_usuario
                // Chamada HTTP
                try {
                    HttpHelper http = new HttpHelper();
                    // Faz o post 
                    final String retorno = http.doPost( URL, params, "UTF-8");
                    // Volta para a thread principal
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Separa as informacoes em Array
                            String array[] = retorno.split("\\|");
                            String ok = array[0];

                            if ("OK".equals(ok)) {
                                String nomesvisitas = array[1];
                                String codigosvisitas = array[2];
                                // Names and codes are split on commas. Every code must be an
                                // integer, or parseInt throws on the UI thread; the lists also
                                // need equal lengths for positions to line up.
                                String[] vNomes = nomesvisitas.split("\\,");
                                String[] vCodigos = codigosvisitas.split("\\,");

                                // Criar objeto String
                                Object[] visitas = new Object[]{
                                        "Roteiro"
                                };
                                // The placeholder makes spinner position 0 a non-visit, which
                                // shifts every visit to position i+1 in both lists.
                                newvisitas = new ArrayList<Object>( Arrays.asList(visitas) );

                                for (int i = 0; i < vNomes.length; i++) {
                                    newvisitas.add(vNomes[i]);
                                }

                                // Writes each label to standard output.
                                for (Object temp : newvisitas){
                                    System.out.println( temp );
                                }

                                // Criar objeto Int
                                Object[] visitasId = new Object[]{
                                        0
                                };
                                // Index 0 is paired with the placeholder, so selecting it requests
                                // visit 0.
                                newvisitasId = new ArrayList<Object>( Arrays.asList(visitasId) );

                                for (int i = 0; i < vCodigos.length; i++) {
                                    newvisitasId.add(Integer.parseInt(vCodigos[i]));
                                }
                                // Called only after both lists are complete, because the adapter
                                // and the selection listener read them.
                                carrega_spinner();
                            }
                            else{
                                // Shows a single notice item. No selection listener is attached
                                // here and newvisitasId is left untouched.
                                Context context = getApplicationContext();
                                Object[] aviso = new Object[]{
                                        "Não há roteiro cadastrado"
                                };
                                newvisitas = new ArrayList<Object>( Arrays.asList(aviso) );
                                ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(context, android.R.layout.simple_spinner_dropdown_item, newvisitas);
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                sp = findViewById(R.id.spinner1);
                                sp.setAdapter(adapter);
                            }
                        }
                    });

                } catch (IOException e) {
                    // On a connection failure only a toast appears, and the spinner keeps whatever
                    // adapter it had, if any.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.erro_conexao, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Captura porcentagem da bateria do aparelho
     */
    public void nivel_bateria()
    {
        // Registering a null receiver for ACTION_BATTERY_CHANGED returns the current sticky
        // battery intent without registering anything. batteryReceiver is then registered as well,
        // and the flag records that for onDestroy.
        IntentFilter Ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = this.getApplicationContext().registerReceiver(null, Ifilter);
        registerReceiver(this.batteryReceiver, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
        batteryReceiverRegistrado = true;
        // EXTRA_LEVEL is sent unscaled, not divided by EXTRA_SCALE.
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        Bateria = String.valueOf(level);
    }

    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The default here is 0, while nivel_bateria uses -1 for a missing level.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            String levelStg = String.valueOf(level) + "%";
        }
    };

    /**
     * Carrega funcoes relacionadas ao Spinner
     */
    public void carrega_spinner(){
        // Builds the adapter over newvisitas. Any saved position is applied before the listener is
        // attached; cd_visita being 0 means no visit has been chosen in this instance. For
        // example, after a rotation with row 2 chosen, CD_VISITA_SAVE is 2 and setSelection(2)
        // reselects that row.
        ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(this, android.R.layout.simple_spinner_dropdown_item, newvisitas);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp = findViewById(R.id.spinner1);
        sp.setAdapter(adapter);
        if (cd_visita == 0 && CD_VISITA_SAVE != 0){
            sp.setSelection( CD_VISITA_SAVE );
        }
        // Android also reports the spinner's initial selection through onItemSelected, so a
        // request runs as soon as the spinner is laid out, for position 0 or for the restored row.
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> adapterView, View view, final int position, long id) {

                new Thread() {
                    public void run() {
                        // Maps the position through newvisitasId, so position 0 yields visit 0.
                        // Both fields are written on this worker thread and read by the button
                        // handlers and by onSaveInstanceState.
                        cd_visita = (Integer) newvisitasId.get( position );
                        CD_VISITA_SAVE = position;
                        Map<String, String> params = new HashMap<String, String>();
                        // Requests the details of one visit (do=2).
                        params.put("do", "2");
                        params.put("dc1", String.valueOf( cd_visita )); // Visita
                        // Chamada HTTP
                        try {
                            HttpHelper http = new HttpHelper();
                            // Faz o post 
                            final String retorno = http.doPost( URL, params, "UTF-8");
                            // Volta para a thread principal
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // Separa as informacoes em Array
                                    String array[] = retorno.split("\\|");
                                    String ok = array[0];

                                    // Expects "OK|rede|loja|date|date2|status". A status other
                                    // than 1, 2 or 3 fills the texts but leaves the buttons as the
                                    // previous selection set them.
                                    if ("OK".equals(ok)) {
                                        String NOMERedeDB = array[1];
                                        String NOMELojaDB = array[2];
                                        String dtAgendadaDB = array[3];
                                        String dtAgendada2DB = array[4];
                                        String StatusDB = array[5];

                                        text3.setText(NOMERedeDB);
                                        text4.setText(NOMELojaDB);
                                        text5.setText(dtAgendadaDB);
                                        text6.setText(dtAgendada2DB);

                                        // Status 1 means not checked in, so only check-in is
                                        // offered. Status 2 means checked in, so only check-out is
                                        // offered. Status 3 means finished, so neither is offered.
                                        // The occurrence and button5 actions are shown in all
                                        // three cases.
                                        if (StatusDB.equals("1")) {
                                            text7.setText("Check-in não realizado.");
                                            button1.setVisibility(View.VISIBLE);
                                            button1.setText("Check-in");
                                            button2.setVisibility(View.GONE);
                                            button3.setVisibility( View.VISIBLE );
                                            button5.setVisibility( View.VISIBLE );
                                        } else if (StatusDB.equals("2")) {
                                            text7.setText("Check-out não realizado.");
                                            button1.setVisibility(View.GONE);
                                            button2.setVisibility(View.VISIBLE);
                                            button3.setVisibility( View.VISIBLE );
                                            button5.setVisibility( View.VISIBLE );
                                        } else if (StatusDB.equals("3")) {
                                            text7.setText("Check-out realizado.");
                                            button1.setVisibility(View.GONE);
                                            button2.setVisibility(View.GONE);
                                            button3.setVisibility( View.VISIBLE );
                                            button5.setVisibility( View.VISIBLE );
                                        }
                                    } else {
                                        Context context = getApplicationContext();
                                        button1.setVisibility(View.GONE);
                                        button2.setVisibility(View.GONE);
                                        button3.setVisibility(View.GONE);
                                        button5.setVisibility(View.GONE);
                                        text3.setText(null);
                                        text4.setText(null);
                                        text5.setText(null);
                                        text6.setText(null);
                                        text7.setText(null);
                                    }
                                }
                            });

                        } catch (IOException e) {
                            // A connection failure clears the screen the same way as a non-OK
                            // reply and also shows an error toast.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(getApplicationContext(), R.string.erro_conexao, Toast.LENGTH_SHORT).show();
                                    button1.setVisibility(View.GONE);
                                    button2.setVisibility(View.GONE);
                                    button3.setVisibility(View.GONE);
                                    button5.setVisibility(View.GONE);
                                    text3.setText(null);
                                    text4.setText(null);
                                    text5.setText(null);
                                    text6.setText(null);
                                    text7.setText(null);
                                }
                            });
                        }
                    }
                }.start();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });
    }
    // Classe responsavel pelo tratamento da atualizacao da localizacao
    private class MyLocationListener implements LocationListener {
        /**
         * Runs on the main thread for each GPS fix delivered between onResume and onPause,
         * overwriting the shared lat and lng that the check-in and check-out requests send; the
         * provider status callbacks below do nothing.
         */
        @Override
        public void onLocationChanged(Location location) {
            lat = String.valueOf(location.getLatitude());
            lng = String.valueOf(location.getLongitude());
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) { }

        @Override
        public void onProviderEnabled(String s) { }

        @Override
        public void onProviderDisabled(String s) { }
    }
}
