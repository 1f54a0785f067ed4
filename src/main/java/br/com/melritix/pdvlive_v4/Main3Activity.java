/*
 * Shows the visit screen and stores the visit and user codes, passed as string extras by the
 * starting intent, as int fields that other code reads.
 */
package br.com.melritix.pdvlive_v4;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class Main3Activity extends AppCompatActivity {

    public int cd_visita;
    public int cd_usuario;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main3);

        Bundle bundle = getIntent().getExtras(); // Check if there are parameters to get
        String CD_VISITA = bundle.getString("cd_visita"); // Get cd_visita parameter
        String CD_USUARIO = bundle.getString("cd_usuario"); // Get cd_usuario parameter

        // parseInt throws on null or non-numeric text; "103" gives 103.
        cd_visita = Integer.parseInt(CD_VISITA);
        cd_usuario = Integer.parseInt(CD_USUARIO);
    }
}
