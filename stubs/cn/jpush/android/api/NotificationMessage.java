// Stand-in for the JPush Android client's NotificationMessage (cn.jpush.android, not served): a
// notification push. Without a push server none arrives; the receiver callbacks only pass it on.
package cn.jpush.android.api;

public class NotificationMessage {
}
