package info.emm.weiyicloud;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity of ClipImageActivity; it adds nothing to AppCompatActivity.
 */
public class ChairmanState extends AppCompatActivity {
}
