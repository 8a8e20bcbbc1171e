/*
 * Builds a fixed grid of emoji image views, lays them out by hand and reports which emoji was
 * tapped. The constructors fill the view with one ImageView per cell, using EmojiHelper's resource
 * ids in row-major order and tagging each view with its running index. onLayout walks the children
 * in that same order, so child index, tag and emoji index always agree. A tap hands the tag to the
 * listener set through setOnEmojiItemClickListener, if one is set.
 */
package info.emm.weiyicloud.vismed.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import emoji.EmojiHelper;

public class EmojiView  extends RelativeLayout implements View.OnClickListener{/** * The callback interface that is called when item in {@link EmojiView} is clicked. */
    public interface EmojiClickListener {
        void onEmojiSelected(int position);
    }
    /**
     * Cells per row. Their sum, 22, is how many resource ids populateEmojis reads, and the first
     * entry fixes the column spacing that every row in onLayout uses.
     */
    private static final int[] ROW_CELL_COUNTS = {7, 7, 4, 4};private Context context;private EmojiClickListener emojiClickListener;public EmojiView(Context context) {
        super(context);
        this.context = context;

        populateEmojis();
    }
    public EmojiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        populateEmojis();
    }
    private void populateEmojis() {
        int tmpi = 0;
        int emojiSize = dpToPx(24);
        for(int cellCount : ROW_CELL_COUNTS) {
            for(int ci=0;ci<cellCount;ci++) {
                ImageView emojiIv = new ImageView(context);
                // The tag holds the emoji index that onClick later unboxes and passes to the
                // listener.
                emojiIv.setTag(tmpi);
                emojiIv.setOnClickListener(this);
                // The resource id array must hold at least 22 entries, or this read goes past its
                // end.
                emojiIv.setImageResource(EmojiHelper.getInstance(context).getEmojiResIds()[tmpi++]);
                LayoutParams layoutParams = new LayoutParams(emojiSize, emojiSize);
                addView(emojiIv,layoutParams);
            }
        }
    }

    protected int dpToPx(float paramFloat)
    {
        float f = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 24dp at density 1.33
        // gives 31.92 + 0.5, which truncates to 32.
        return (int)(0.5F + f * paramFloat);
    }

    @Override
    public void onClick(View v) {
        if (emojiClickListener != null) {
            // The tag is always the Integer set in populateEmojis.
            emojiClickListener.onEmojiSelected((Integer) v.getTag());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int emojiSize = dpToPx(24);
        int emojiMarginH = dpToPx(16);
        int rowHeight = emojiSize + emojiMarginH;
        int emojiMarginW = dpToPx(20);
        int columnCount = ROW_CELL_COUNTS[0];
        // One emoji width is taken off as well as both margins, so the last column's right edge
        // lands exactly one margin from the right. At density 1 and width 360 this gives 360 - 40
        // - 24 = 296 and an offset of 296/6 ≈ 49.3, and column 6 then spans 316 to 340.
        int availableWidth = Math.max(0, getWidth() - emojiMarginW * 2 - emojiSize);
        // The max(1, ...) guard prevents division by zero if the first row has only one column.
        float offsetX = availableWidth / (float) Math.max(1, columnCount - 1);

        int childIndex = 0;
        for (int rowIndex = 0; rowIndex < ROW_CELL_COUNTS.length; rowIndex++) {
            int cellCount = ROW_CELL_COUNTS[rowIndex];
            for (int columnIndex = 0; columnIndex < cellCount; columnIndex++) {
                // This relies on the children being exactly those added by populateEmojis, in that
                // order. The rows of four reuse the same spacing, so they line up under the first
                // four columns.
                View child = getChildAt(childIndex++);
                int childL = emojiMarginW + Math.round(offsetX * columnIndex);
                // Rows stack every 40dp with no top margin above the first one.
                int childT = rowIndex * rowHeight;
                child.layout(childL, childT, childL + emojiSize, childT + emojiSize);
            }
        }
    }

    public void setOnEmojiItemClickListener(EmojiClickListener listener) {
        emojiClickListener = listener;
    }}
