/*
 * Shows a static offline notice and does nothing beyond setting its layout.
 */
package mx.weltalor.asert;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class OfflineState extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_state);
    }

}
