package info.emm.weiyicloud.model;

/**
 * Body of the permission notifications: permission is "apply" or "cancel", type names what is
 * asked for (applySpeaker, applyChairman); local marks a change the sender made on itself.
 */
public class PermissionBody {
    private String permission;
    private String type;
    /**
     * This has a setter only and defaults to false; it travels with the body.
     */
    private boolean local;

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }
}
