package info.emm.weiyicloud.user;

import android.content.Intent;

import info.emm.weiyicloud.model.FileBean;

/**
 * <pre>
 *     desc   : 发言人定义扩展函数
 * </pre>
 */
public interface SpeakerFunction {
    /**
     * 文档上传
     */
    void upLoadImage(final String path);

    /**
     * 删除白板文档
     */
    void deleteFile2White(final FileBean fileInfo);

    /**
     * 开启，关闭屏幕共享
     */
    void shareScreen(boolean open, final Intent data);
}
