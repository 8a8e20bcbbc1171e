/*
 * Names the video capture sources as strings, with a source-only annotation that limits a String
 * to these four values.
 */
package info.emm.weiyicloud.user;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * <pre>
 *     desc   : 设备采集视频类型
 * </pre>
 */
public interface LocalVideoCapture {
    String SYSTEMCAMERA = "systemcamera";
    String USBCAMERA = "usbcamera";
    String USBHDMI = "usbhdmi";
    String SYSTEMSCREEN = "systemscreen";

    @StringDef({SYSTEMCAMERA, USBCAMERA, USBHDMI, SYSTEMSCREEN})
    @Retention(RetentionPolicy.SOURCE)
    @interface CaptureType {
    }
}
