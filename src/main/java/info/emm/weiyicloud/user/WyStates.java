/*
 * Integer progress states, 0 ready, 1 in progress, 2 succeeded, with an IntDef annotation
 * restricting an int to them.
 */
package info.emm.weiyicloud.user;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * <pre>
 *     desc   : 状态类型
 * </pre>
 */
public interface WyStates {
    int READY = 0;
    int PROGRESS = 1;
    int SUCCESSED = 2;

    @IntDef({READY, PROGRESS, SUCCESSED})
    @Retention(RetentionPolicy.SOURCE)
    @interface StateType {
    }
}
