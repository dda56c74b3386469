/*
 * Second login step: shows the user that Login found, takes a password and asks the server whether
 * access is granted. It receives username, name, tipo and photo path as intent extras and reads
 * the stored token. goPass shows a blocking progress dialog, passes the password through MD5.md5
 * and queues a getAccess request. The callbacks dismiss the dialog and pass the body to
 * CaseResponse. Only on code 1 are the user details written to preferences, where MainActivity and
 * Viewer later read them, and the viewer is then opened.
 */
package mx.weltalor.asert;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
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
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class getAccess extends AppCompatActivity {

    private EditText passwordField;
    private Button btn_accept;
    private CircleImageView photoCircle;
    /**
     * Copied from the intent extras and kept as fields because CaseResponse saves them after the
     * asynchronous reply arrives.
     */
    private String username;
    private String name;
    private String tipo;
    private String photoPath;
    /**
     * Read from preferences and sent with every access request.
     */
    private String token;
    private RequestQueue queue;
    /**
     * Shared with the request callbacks, which dismiss it.
     */
    ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_access);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_action_faviconasert_white);

        Intent login =  getIntent();
        username     =  login.getStringExtra("username");
        photoPath   =  login.getStringExtra("photopath");
        name        =  login.getStringExtra("name");
        tipo        =  login.getStringExtra("tipo");
        token       =  Preferences.getSharedPreferenceString(this, "token", "");

        setTitle("ACME • "+name);
        // This screen uses its own queue, separate from the one in Login.
        queue       =   Volley.newRequestQueue(this);

        passwordField   =   findViewById(R.id.txt_password);
        btn_accept      =   findViewById(R.id.btn_accept);
        photoCircle     =   findViewById(R.id.profile_image);

        // The placeholder shows while the photo loads and also replaces it when the load fails.
        Picasso.with(getApplicationContext())
                .load(photoPath)
                .placeholder(R.drawable.user_placeholder)
                .error(R.drawable.user_placeholder)
                .into(photoCircle);

        btn_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = passwordField.getText().toString();

                // Only an empty password is rejected here; any other text goes to the server.
                if(password.equals("")){
                    Toast.makeText(getApplicationContext(),"Por favor, introduce tu contraseña.",Toast.LENGTH_SHORT).show();
                } else {
                    goPass(password);
                }
            }
        });

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        boolean result;
        int itemId = item.getItemId();

        // The up arrow just closes this screen and returns to the Login screen left underneath it.
        if(itemId == android.R.id.home){
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Called from the click handler on the UI thread, so the dialog is created synchronously
     * before the request thread starts, and the callbacks can dismiss it.
     */
    private void goPass(final String password) {

        MD5 md5 = new MD5();
        final String md5Pass = md5.md5(password);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = new ProgressDialog(getAccess.this);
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
                // Sends the stored token, the encoded username, and the value returned by MD5.md5
                // as passex.
                StringRequest request = new StringRequest(Request.Method.GET, new Constants().getURLAPI()+"getAccess.asp?token="+token+"&username="+Uri.encode(username)+"&passex="+md5Pass,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                // The dialog is closed before CaseResponse runs, so it never stays
                                // up over a toast or the next screen.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                    }
                                });

                                Log.i("Response",response);
                                CaseResponse(response);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("Error:", error.toString());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                Toast.makeText(getAccess.this, R.string.errorRed, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
                queue.add(request);
            }
        }).start();
    }

    /**
     * Turns the trimmed body into a code: "1\n" becomes 1, while a non-numeric body such as
     * "error" becomes 2 through the NumberFormatException path. Codes 0 and 2 show a message and
     * keep the user here. Any other number, for example 5, matches no case and does nothing
     * visible.
     */
    private void CaseResponse(String s) {
        int code;
        try {
            code = Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            code = 2;
        }
        String  msg;
        Intent next;

        switch(code){
            case 0 :
                msg = "Contraseña incorrecta. Intente de nuevo, por favor.";
                Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
                break;
            case 1 :
                msg = "Bienvenido " + name;
                next = new Intent(getApplicationContext(), Viewer.class);
                Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
                //Guarda los datos del usuario
                Preferences.setSharedPreferenceString(getApplicationContext(), "name", name);
                Preferences.setSharedPreferenceString(getApplicationContext(), "username", username);
                Preferences.setSharedPreferenceString(getApplicationContext(), "photopath", photoPath);
                Preferences.setSharedPreferenceString(getApplicationContext(), "tipo", tipo);
                // The saved username is what MainActivity checks on later launches, and finish
                // removes this screen before the viewer starts.
                finish();
                next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(next);
                break;
            case 2 :
                msg = "Ocurrió un error. Por favor, contacte con el soporte ACME.";
                Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
                break;
        }
    }
}
