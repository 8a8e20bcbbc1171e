package thumbnail;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import info.emm.weiyicloud.widget.WySurface;

import java.util.List;

/**
 * The thumbnail strip: every surface after the first (the main video), so adapter position p
 * shows surfaces.get(p + 1). The list is the caller's own; it notifies this adapter of changes.
 */
public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.Holder> {
    private final List<WySurface> surfaces;
    /**
     * WRAP_CONTENT until setItemSize is called.
     */
    private int itemWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int itemHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

    public ThumbnailAdapter(List<WySurface> surfaces) {
        this.surfaces = surfaces;
    }

    /**
     * Size of each thumbnail in pixels; bound rows take it on their next bind.
     */
    public void setItemSize(int width, int height) {
        itemWidth = width;
        itemHeight = height;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Cells are plain FrameLayouts; the surface is put in on bind, nothing is inflated.
        return new Holder(new FrameLayout(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        FrameLayout cell = (FrameLayout) holder.itemView;
        // Set on every bind, so a recycled cell takes the current item size.
        cell.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, itemHeight));
        WySurface surface = surfaces.get(position + 1);
        // Already in this cell: returning here keeps it from being detached and attached again.
        if (surface.getParent() == cell) {
            return;
        }
        cell.removeAllViews();
        // A surface has one parent: it leaves the main container or another cell first.
        ViewGroup parent = (ViewGroup) surface.getParent();
        if (parent != null) {
            parent.removeView(surface);
        }
        cell.addView(surface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Empties a recycled cell so its surface is free to move; the cell stays empty until it is
     * bound again.
     */
    @Override
    public void onViewRecycled(@NonNull Holder holder) {
        ((FrameLayout) holder.itemView).removeAllViews();
    }

    @Override
    public int getItemCount() {
        // max keeps an empty list at 0 rows, not -1; one surface alone gives no thumbnails.
        return Math.max(0, surfaces.size() - 1);
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(FrameLayout cell) {
            super(cell);
        }
    }
}
