/*
 * Splash screen that picks the first real screen and opens it after a three-second delay. Without
 * a network it goes to the offline screen. With one, a stored username sends the user to the
 * viewer, and an empty one sends them to login.
 */
package mx.weltalor.asert;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    /**
     * Screen code chosen in onCreate and read later by the delayed runnable; see the mapping
     * comment in the switch.
     */
    int nextScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_action_faviconasert_white);

        // startProcess overwrites the 1 set here with 1 or 2, depending on the stored username.
        if (isOnline()) {
            nextScreen = 1;
            startProcess();
        } else {
            nextScreen = 3;
        }

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                Intent startAPP=null;

                // 1: login, 2 and 4: viewer, 3: offline screen
                switch (nextScreen){
                    case 1  : startAPP = new Intent(getApplicationContext(), Login.class);
                        break;
                    case 2  : startAPP = new Intent(getApplicationContext(), Viewer.class);
                        break;
                    case 3  : startAPP = new Intent(getApplicationContext(), OfflineState.class);
                        break;
                    case 4  : startAPP = new Intent(getApplicationContext(), Viewer.class);
                }

                // finish removes the splash screen, so pressing back from the next screen does not
                // return to it.
                finish();
                startAPP.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(startAPP);
            }
        }, 3000);
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null active network counts as offline, and a network that is still connecting counts
        // as online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public void startProcess(){

        String user_name = Preferences.getSharedPreferenceString(getApplicationContext(),"username","");

        if("".equals(user_name)){
            nextScreen = 1;
        } else {
            nextScreen = 2;
        }
    }

}
