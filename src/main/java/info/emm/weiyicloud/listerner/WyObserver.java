/*
 * Membership callbacks: a user joined, was updated or left, sameJoin, and server disconnection.
 */
package info.emm.weiyicloud.listerner;

import info.emm.weiyicloud.user.RemoteUser;

public interface WyObserver {
    void joined(RemoteUser user);
    void updateUserInfo(String userId, RemoteUser user);
    void onUserLeft(RemoteUser user);
    void sameJoin();
    void onServerDisconnected();
}
