/*
 * The longer constructor adds the PTZ and serial-number credentials on top of the shorter one,
 * which fixes id, video device, mode and type for the bean's lifetime. enabled and auto stay
 * changeable, and the public fields hold the live session state that the control code reads and
 * writes directly.
 */
package info.emm.weiyicloud.model;

import com.hoho.android.usbserial.driver.UsbSerialPort;

/**
 * Remote-control settings of one camera (USB serial mouse control or PTZ), plus the state of a
 * running control session: who controls it, the open serial port and the last pointer positions.
 */
public class DeviceControlBean {
    private final String id;
    /**
     * The credential fields start as empty strings, not null, so a bean made with the six-argument
     * constructor returns "" from getPtzId.
     */
    private String ptzId = "";
    private String ptzToken = "";
    private String snId = "";
    private String snPwd = "";
    private final String vid;
    private final String mode;
    private final String type;
    private boolean enabled;
    private boolean auto;

    public boolean started = false;
    public String controller = "";
    public UsbSerialPort port;
    /**
     * Current and previous pointer positions, all 0 until the control code first writes them.
     */
    public float relativeX, relativeY, lastRelativeX, lastRelativeY;

    public DeviceControlBean(String usbId, String ptzId, String ptzToken, String snId, String snPwd, String videoDeviceId,
                             String mode, String type, boolean allowBeikong, boolean allowAutoBeikong) {
        // Delegating sets the final fields first, then the credentials overwrite their defaults,
        // so passing null here stores null instead of "".
        this(usbId, videoDeviceId, mode, type, allowBeikong, allowAutoBeikong);
        this.ptzId = ptzId;
        this.ptzToken = ptzToken;
        this.snId = snId;
        this.snPwd = snPwd;
    }

    public DeviceControlBean(String id, String vid, String mode, String type, boolean enabled, boolean auto) {
        this.id = id;
        this.vid = vid;
        this.mode = mode;
        this.type = type;
        this.enabled = enabled;
        this.auto = auto;
    }

    public String getId() {
        return id;
    }

    public String getVid() {
        return vid;
    }

    public String getMode() {
        return mode;
    }

    public String getType() {
        return type;
    }

    public String getPtzId() {
        return ptzId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isAuto() {
        return auto;
    }

    public void setAuto(boolean auto) {
        this.auto = auto;
    }
}
