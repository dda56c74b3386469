/*
 * Hosts the logged-in web app in a WebView, built from the name, username and tipo that getAccess
 * stores after a successful login. Its menu either reloads the page or, after confirmation, clears
 * all stored preferences and returns to the splash screen. The splash screen then routes to login
 * because the stored username is gone.
 */
package mx.weltalor.asert;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.volley.RequestQueue;

public class Viewer extends AppCompatActivity {

    private WebView webView;
    private RequestQueue queue;
    private static final String url = new Constants().getURLAPI();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewer);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_action_faviconasert_white);

        String name         =   Preferences.getSharedPreferenceString(getApplicationContext(), "name", "");
        String username     =   Preferences.getSharedPreferenceString(getApplicationContext(), "username", "");
        String tipo         =   Preferences.getSharedPreferenceString(getApplicationContext(), "tipo", "");

        // The username is encoded and tipo is appended as stored, so username "ana lopez" with
        // tipo "2" gives ?username=ana%20lopez&tipo=2 after the app base.
        String urlApp       =   new Constants().getURLApp()+"?username="+Uri.encode(username)+"&tipo="+tipo;

        setTitle("ACME • "+name);

        String token = Preferences.getSharedPreferenceString(getApplicationContext(), "token","");
        Log.i("TOKEN: ", token);

        webView = findViewById(R.id.viewer);
        // Returning false lets the WebView load every link itself instead of handing it off to
        // another app.
        webView.setWebViewClient(
                new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return false;
                    }
                }
        );
        // The web app relies on JavaScript and DOM storage to run inside the view.
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(urlApp);

    }

    /**
     * Reloads whatever page the view currently shows, which is not necessarily the starting URL.
     */
    private void loadUrl() {
        webView.reload();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.app_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        // Unhandled items go to the superclass so the default menu behaviour still applies.
        switch(item.getItemId()) {
            case R.id.btn_refresh :
                loadUrl();
                break;
            case R.id.btn_logout :
                logout();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void logout(){
        new AlertDialog.Builder(this)
                .setTitle("ACME • Cerrar Sesión")
                .setMessage("¿Está seguro de cerrar sesión?")
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Clearing preferences is what makes the next splash run choose login, and
                        // finish removes this screen before MainActivity starts. Choosing "No"
                        // just closes the dialog.
                        Preferences.clear(getApplicationContext());
                        finish();
                        Intent home = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(home);
                        Toast.makeText(getApplicationContext(),"¡Gracias por utilizar nuestros servicios!\n\nVisita: http://service.example/", Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

}
