/*
 * Invitation data read by both push managers: username, firstName text fallback, avatar URL and
 * scene.
 */
package com.brasalio.vis_mobile.push;

public class PushModel {
    public String userId;
    public String username;
    public String firstName;
    public String avatar;
    public String scene;
    public String url;
}
