package tile;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.user.WyUser;
import info.emm.weiyicloud.widget.WySurface;

/**
 * One tile of the stage: the member's video surface, with the member's name and audio state on
 * top, and a plain background while there is no surface.
 */
public class SlotView extends FrameLayout {
    private final TextView nameView;
    private final TextView audioView;
    private WySurface surface;

    public SlotView(Context context) {
        super(context);
        // This background shows whenever there is no surface or the surface is GONE.
        setBackgroundResource(R.color.stage_slot_empty);
        nameView = new TextView(context);
        nameView.setTextColor(getResources().getColor(R.color.stage_slot_text, null));
        // The labels go in first, and the surface later at index 0, so the labels draw on top of
        // it.
        addView(nameView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.BOTTOM));
        audioView = new TextView(context);
        audioView.setTextColor(getResources().getColor(R.color.stage_slot_text, null));
        addView(audioView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.BOTTOM));
    }

    /** Puts the surface under the labels, taking it from any other parent. */
    public void setSurface(WySurface surface) {
        // Same surface: it stays attached as it is.
        if (this.surface == surface) return;
        // The old surface leaves this tile first; passing null only empties the tile.
        release();
        this.surface = surface;
        if (surface == null) return;
        ViewGroup parent = (ViewGroup) surface.getParent();
        if (parent != null) parent.removeView(surface);
        // Index 0 puts the surface beneath the name and audio labels.
        addView(surface, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void bind(WyUser user, String deviceId, boolean hasAudio, boolean hasSurface) {
        // Falls back to the device id when the user or the nickname is null.
        nameView.setText(user != null && user.getNickName() != null ? user.getNickName() : deviceId);
        setAudioOpen(hasAudio);
        // Only hides the surface; it stays attached to this tile, and the background shows
        // through.
        if (surface != null) surface.setVisibility(hasSurface ? VISIBLE : GONE);
    }

    public void setAudioOpen(boolean open) {
        audioView.setText(open ? R.string.stage_slot_audio_on : R.string.stage_slot_audio_off);
    }

    /** Gives the surface back (detaches it); the tile can be bound again. */
    public void release() {
        if (surface != null) {
            // removeView drops it from this tile only; if another parent has taken it already,
            // nothing changes.
            removeView(surface);
            surface = null;
        }
    }
}
