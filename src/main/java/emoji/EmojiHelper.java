package emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.SparseArray;

import info.emm.weiyicloud.meeting.R;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The chat emoji table: each emoji is a text code such as "[smile]" sent in messages, shown as its
 * drawable. The table order is the order of the emoji panel.
 */
public class EmojiHelper {
    /**
     * CODES and RES_IDS are parallel: index i of each is one emoji, so both need the same length
     * and order.
     */
    private static final String[] CODES = {"[smile]", "[laugh]", "[wink]", "[cry]", "[angry]", "[love]",
            "[cool]", "[sad]", "[shock]", "[sleep]", "[think]", "[ok]", "[yes]", "[no]", "[clap]",
            "[thanks]", "[bye]", "[heart]", "[star]", "[sun]", "[flower]", "[cake]"};
    private static final int[] RES_IDS = {R.drawable.emoji_smile, R.drawable.emoji_laugh, R.drawable.emoji_wink,
            R.drawable.emoji_cry, R.drawable.emoji_angry, R.drawable.emoji_love, R.drawable.emoji_cool,
            R.drawable.emoji_sad, R.drawable.emoji_shock, R.drawable.emoji_sleep, R.drawable.emoji_think,
            R.drawable.emoji_ok, R.drawable.emoji_yes, R.drawable.emoji_no, R.drawable.emoji_clap,
            R.drawable.emoji_thanks, R.drawable.emoji_bye, R.drawable.emoji_heart, R.drawable.emoji_star,
            R.drawable.emoji_sun, R.drawable.emoji_flower, R.drawable.emoji_cake};
    private static EmojiHelper instance;
    private final Context context;
    /**
     * Insertion-ordered, so iterating gives panel order.
     */
    private final HashMap<String, Integer> emojiMap = new LinkedHashMap<>();
    private final SparseArray<String> emojiTexts = new SparseArray<>();

    private EmojiHelper(Context context) {
        this.context = context;
        for (int i = 0; i < CODES.length; i++) {
            emojiMap.put(CODES[i], RES_IDS[i]);
            emojiTexts.put(RES_IDS[i], CODES[i]);
        }
    }

    public static synchronized EmojiHelper getInstance(Context context) {
        if (instance == null) {
            // Application context, so the singleton keeps no activity alive.
            instance = new EmojiHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Text code to drawable resource id.
     */
    public HashMap<String, Integer> getEmojiMap() {
        return emojiMap;
    }

    /**
     * Drawable resource id to text code.
     */
    public SparseArray<String> getEmojiTexts() {
        return emojiTexts;
    }

    /**
     * The keys of getEmojiTexts, in panel order.
     */
    public int[] getEmojiKeys() {
        // The same array as getEmojiResIds, and the internal one, so callers must not change it.
        return RES_IDS;
    }

    /**
     * The drawables, in panel order.
     */
    public int[] getEmojiResIds() {
        return RES_IDS;
    }

    /**
     * The text with each emoji code shown as its drawable, at 22 dp.
     */
    public CharSequence toEmojiText(String text) {
        SpannableString spannable = new SpannableString(text);
        // Rounded to the nearest pixel: density 2.625 gives 57.75, so 58 px.
        int size = (int) (22 * context.getResources().getDisplayMetrics().density + 0.5f);
        for (Map.Entry<String, Integer> entry : emojiMap.entrySet()) {
            String code = entry.getKey();
            // The search resumes after each match, so every repeat of a code gets a span and
            // matches of one code never overlap.
            for (int start = text.indexOf(code); start >= 0; start = text.indexOf(code, start + code.length())) {
                // A separate drawable per match, so each span has its own bounds.
                Drawable drawable = context.getResources().getDrawable(entry.getValue(), null);
                drawable.setBounds(0, 0, size, size);
                spannable.setSpan(new ImageSpan(drawable), start, start + code.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }
}
