// Stand-in for the JPush Android client's JCommonService (cn.jpush.android, not served): the
// service the app declares for the client (action cn.jiguang.user.service.action). With no push
// server it has no connection to keep and nothing to bind.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
