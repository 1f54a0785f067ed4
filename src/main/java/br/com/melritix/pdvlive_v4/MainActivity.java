/*
 * Reads the device ID, SIM serial, SIM operator name and battery level when the screen is created,
 * then on a button click posts them with the typed login and password to the server from a worker
 * thread. The reply is split on "|", and an "OK" first field opens Main2Activity with the returned
 * user data and the device data as extras; any other reply shows an invalid-login toast.
 * Connection failures show an error string instead. The click thread reads fields filled in
 * onCreate, so onCreate must have run first.
 */
package br.com.melritix.pdvlive_v4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import livroandroid.lib.utils.HttpHelper;

public class MainActivity extends AppCompatActivity {

    /**
     * Raw battery level as decimal text with no percent sign, read once in onCreate; "-1" when the
     * sticky intent has no level.
     */
    public String Bateria;
    public String IMEI;
    public String SerialN;
    public String Line1;
    private EditText tLogin;
    private EditText tSenha;
    private LocationManager locationManager;
    public String Status_gps;
    /**
     * Latitude and longitude as text, set only by showCurrentLocation when a last GPS fix exists.
     */
    public String lat;
    public String lng;
    String URL = "https://www.pdv-server.example/pdvlive/app/default.asp";


    // Cria um BroadcastReceiver para ACTION_BATTERY_CHANGED
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        // Formats the level extra, defaulting to 0, into text such as "57%".
        @Override
        public void onReceive(Context context, Intent intent) {
            // Quantidade de bateria (0 to EXTRA_SCALE).
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            String batteryLevel = String.valueOf(level) + "%";

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

            // These getters can return null when a value is unavailable, and that null is then
            // sent in the request and in the extras.
            TelephonyManager tMgr =(TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

            IMEI  = tMgr.getDeviceId();
            SerialN = tMgr.getSimSerialNumber();
            Line1 = tMgr.getSimOperatorName();

            // Cria o IntentFilter para monitorar o nível da bateria.
            IntentFilter Ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver returns the sticky last battery intent at once, giving a
            // level without waiting for a broadcast; the next call registers batteryReceiver for
            // later updates.
            Intent batteryStatus = getApplicationContext().registerReceiver(null, Ifilter);
            this.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            // Se batteryStatus não possui informação de nível, o valor é -1.
            int level =  batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

            // EXTRA_LEVEL is not divided by EXTRA_SCALE, so a reading of 57 on scale 100 stays
            // "57".
            Bateria = String.valueOf(level);

        tLogin = findViewById(R.id.tLogin);
        tSenha = findViewById(R.id.tSenha);
    


    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        unregisterReceiver(batteryReceiver);
        super.onDestroy();
    }

    // CONVERTE EPOCH(Unix Code - Moment) em DATA
    public static String getDate(long milliSeconds, String dateFormat)
    {
        // Cria um DateFormatter com formato para exibir data/hora
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

        // Cria um calendário
        Calendar calendar = Calendar.getInstance();
        // The formatter uses the default time zone, so 0 with "dd/MM/yyyy" gives 01/01/1970 in UTC
        // but 31/12/1969 west of it.
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }



    private Context getContext() {
        // Lets the inner Runnable pass the activity as the Intent context.
        return this;
    }

    private void alert(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    protected boolean showCurrentLocation() {

        // Expects locationManager to be set; returns true and fills lat/lng only when a last GPS
        // fix exists, otherwise shows a long toast and returns false.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location != null) {
            lat = String.valueOf(location.getLatitude());
            lng = String.valueOf(location.getLongitude());
        } else {
            Toast.makeText(this,
                    "Não foi possível verificar sua posição GPS.\nVerifique se o seu GPS está habilitado e\ntente novamente.",
                    Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    public void onClickConverter(View v) {



        // The network call runs off the main thread, where Android does not allow network access.
        Thread t = new Thread() {
            public void run() {
                String params_login = tLogin.getText().toString();
                String params_senha = tSenha.getText().toString();

                // Keys dc1 to dc6 carry login, password, battery, device ID, SIM serial and
                // operator name, alongside "do" set to "1".
                Map<String, String> params = new HashMap<String, String>();
                params.put("do","1");
                params.put("dc1",params_login);
                params.put("dc2",params_senha);
                params.put("dc3",Bateria);
                params.put("dc4",IMEI);
                params.put("dc5",SerialN);
                params.put("dc6",Line1);


                try {
                    HttpHelper http = new HttpHelper();
                    final String retorno = http.doPost(URL, params, "UTF-8");
                    // Atualiza na thread da UI (UIThread) o resultado.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // split takes a regex, hence the escaped pipe; "OK|7|name|s1" gives
                            // cd_user "7", nome "name", session "s1", so an "OK" reply needs at
                            // least four fields.
                            String[] vetor = retorno.split("\\|");
                            String key = vetor[0];
                            if ("OK".equals(key)) {
                                String cd_user = vetor[1];
                                String nome = vetor[2];
                                String session = vetor[3];

                                int duration = Toast.LENGTH_SHORT;
                                Toast toast = Toast.makeText(getApplicationContext(), "Login efetuado com sucesso!", duration);
                                toast.show();

                                // Main2Activity receives the server fields plus the device data
                                // under these keys.
                                Intent newActivity = new Intent(getContext(), Main2Activity.class);
                                Bundle params = new Bundle();
                                params.putString("nome", nome);
                                params.putString("cd_usuario", cd_user);
                                params.putString("SessionId", session);
                                params.putString("bateria", Bateria);
                                params.putString("imei", IMEI);
                                params.putString("serialn", SerialN);
                                params.putString("line1", Line1);
                                newActivity.putExtras(params);

                                MainActivity.this.startActivity(newActivity);

                            } else {
                                alert("Usuário e/ou Senha inválido(s).");
                            }
                        }
                    });
                } catch (IOException e) {
                    // Only IOException is caught here; the message comes from a string resource.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alert(getString(R.string.erro_conexao));
                        }
                    });
                }
            }
        };
        // start returns at once, and each click starts another thread.
        t.start();
    }


}
