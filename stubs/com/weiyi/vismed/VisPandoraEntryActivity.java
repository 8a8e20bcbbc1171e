// Stand-in for the host app's entry screen (com.weiyi.vismed.VisPandoraEntryActivity: the uni-app
// host's main activity, which the incoming-call notification opens). As the host does with the call
// it was opened for, it hands the call bundle to the plug-in (VisPlugin.setCallBundle) for the
// page's receivePush, and shows who is calling.
package com.weiyi.vismed;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brasalio.vis_mobile.VisPlugin;

public class VisPandoraEntryActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        setContentView(text);
        Bundle call = getIntent().getExtras();
        if (call == null || !call.containsKey("com.weiyi.vismed.action")) {
            return;
        }
        text.setText(call.getString("username"));
        VisPlugin.setCallBundle(call);
    }
}
