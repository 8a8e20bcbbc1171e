// Stand-in for the uni-app runtime (the host that loads this plug-in), not served: see the class comment.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

/**
 * Stand-in for the uni-app runtime's UniModule, the base of a native plug-in module. The host
 * sets both instance fields to the one instance holding its Context, and forwards its activity's
 * results, permission results and destruction to the module.
 */
public class UniModule {
    public UniSDKInstance mUniSDKInstance;
    public UniSDKInstance mWXSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityDestroy() {
    }
}
