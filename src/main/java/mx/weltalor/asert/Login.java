/*
 * Takes a username and checks it against the server before handing off to the password screen. On
 * creation it reads the stored token and, away from the UI thread, queues a request that sends
 * that token to the removeToken endpoint. When the user submits a non-empty name, login shows a
 * blocking progress dialog and queues a getUser request. The response callbacks dismiss the dialog
 * before ServerResponse decides the next step. The dialog field is shared between login and those
 * callbacks, and every request goes through the single Volley queue built in onCreate.
 */
package mx.weltalor.asert;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity {

    EditText userField;
    RequestQueue queue;
    /**
     * Base API address; each request appends an endpoint name and a query string to it.
     */
    String url;
    /**
     * Read once in onCreate and reused by init, so it must be set before the thread that calls
     * init starts.
     */
    String token;
    /**
     * Created anew on each login call and dismissed by whichever response callback fires.
     */
    ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_action_faviconasert_white);

        userField = findViewById(R.id.txt_username);
        queue = Volley.newRequestQueue(this);
        url = new Constants().getURLAPI();

        // Read before the thread below starts, because init builds its request URL from this
        // field.
        token = Preferences.getSharedPreferenceString(this,"token","");

        Button okButton = findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only a truly empty field is stopped here; whitespace-only text is not treated as
                // empty and is sent on to login.
                if(userField.getText().toString().equals("")){
                    Toast.makeText(getApplicationContext(), "Por favor, escriba su usuario.", Toast.LENGTH_SHORT).show();
                } else {
                    login(userField.getText().toString());
                }
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                init();
            }
        }).start();
    }

    private void init() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A successful reply is only logged, while a failure is logged and also shown to
                // the user as the network error toast.
                StringRequest request = new StringRequest(Request.Method.GET, url+"removeToken.asp?token="+token,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.i("Response", "Token sent: "+token);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("Error:", error.toString());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Login.this, R.string.errorRed, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
                queue.add(request);
            }
        }).start();
    }

    /**
     * Called from the click handler on the UI thread, so runOnUiThread runs the dialog setup at
     * once. That means dialog is assigned before the request thread starts, which the callbacks
     * rely on when they dismiss it.
     */
    public void login(final String username){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                dialog = new ProgressDialog(Login.this);
                dialog.setMessage("Cargando...");
                dialog.setIcon(R.drawable.logoasert);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.show();
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Uri.encode escapes the name, so a username of "ana lopez" is sent as
                // username=ana%20lopez.
                StringRequest request = new StringRequest(Request.Method.GET, url+"getUser.asp?username="+Uri.encode(username),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                // The dialog is closed before the reply is parsed, so it is gone
                                // whether ServerResponse succeeds, shows an error or starts the
                                // next screen.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                    }
                                });

                                Log.i("Response", response);
                                ServerResponse(response);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("Error:", error.toString());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                Toast.makeText(Login.this, R.string.errorRed, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
                queue.add(request);
            }
        }).start();

    }

    /**
     * A body of exactly "0" means the user was not found; any other body is parsed as a JSON
     * object with username, photopath, nombre and tipo. A missing key or a non-JSON body throws
     * JSONException and shows the network error toast instead. On success the four values go to
     * getAccess as string extras, with tipo converted from an int, so 3 becomes "3". This screen
     * is not finished, so it stays underneath.
     */
    public void ServerResponse(String res){
        Log.i("RES", res);

        if(res.equals("0")){
            Toast.makeText(getApplicationContext(), "Usuario no encontrado.", Toast.LENGTH_SHORT).show();
        } else {

            try {
                JSONObject json = new JSONObject(res);
                String username = json.getString("username");
                String userPhoto = json.getString("photopath");
                String name = json.getString("nombre");
                int tipo = json.getInt("tipo");

                Intent getAccess = new Intent(getApplicationContext(), getAccess.class);
                getAccess.putExtra("username", username);
                getAccess.putExtra("name", name);
                getAccess.putExtra("tipo", String.valueOf(tipo));
                getAccess.putExtra("photopath", userPhoto);
                startActivity(getAccess);

            } catch (JSONException e) {
                Toast.makeText(Login.this, R.string.errorRed, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }
}
