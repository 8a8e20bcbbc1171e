/*
 * Activity that closes itself as soon as it is created, showing nothing.
 */
package info.emm.weiyicloud.vismed;

import android.app.Activity;
import android.os.Bundle;

public class UsbPlaceholderActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
