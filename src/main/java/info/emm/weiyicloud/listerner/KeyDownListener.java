package info.emm.weiyicloud.listerner;

import android.view.View;

/**
 *  TV显示相关的接口
 */
public interface KeyDownListener {
    /**
     * 焦点到当前组件的事件触发
     */
    void onCenterKeyDown(View view);
}
