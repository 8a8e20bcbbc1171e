// Stand-in for the host app's entry screen (com.weiyi.vismed.VisPandoraEntryActivity: the uni-app
// host's main activity, which the incoming-call notification opens). As the host does with the call
// it was opened for, it hands the call bundle to the plug-in (VisPlugin.setCallBundle, reached by
// name, as the plug-in reaches the host) for the page's receivePush, and shows who is calling.
package com.weiyi.vismed;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

public class VisPandoraEntryActivity extends Activity {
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
        try {
            Class.forName("com.brasalio.vis_mobile.VisPlugin").getMethod("setCallBundle", Bundle.class).invoke(null, call);
        } catch (ReflectiveOperationException e) {
            Log.e("VisPandoraEntry", "no plug-in to hand the call to", e);
        }
    }
}
