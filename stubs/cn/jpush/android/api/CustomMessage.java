// Stand-in for the JPush Android client's CustomMessage (cn.jpush.android, not served): a custom
// (in-app) push message, its text and its extra JSON.
package cn.jpush.android.api;

public class CustomMessage {
    public String message;
    public String extra;

    @Override
    public String toString() {
        return "CustomMessage{message=" + message + ", extra=" + extra + "}";
    }
}
