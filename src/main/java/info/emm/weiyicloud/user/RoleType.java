/*
 * Defines the participant role strings (chairman, presenter, stealth, speaker), with a source-only
 * annotation restricting a String to them.
 */
package info.emm.weiyicloud.user;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * <pre>
 *     desc   : 角色类型
 * </pre>
 */
public interface RoleType {
    String CHAIRMAN = "chairman";//主持人
    String PRESENTER = "presenter";//演讲者
    String STRALTH = "stealth"; //隐身
    String SPEAKER = "speaker";//普通参会者

    @StringDef({CHAIRMAN, PRESENTER, STRALTH, SPEAKER})
    @Retention(RetentionPolicy.SOURCE)
    @interface Type {}
}
