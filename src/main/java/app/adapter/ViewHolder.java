/*
 * Row holder that stores itself as its view's tag, so create can return the holder already
 * attached to a given view, and caches child views by id in a SparseArray so repeated lookups skip
 * findViewById.
 */
package app.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class ViewHolder extends RecyclerView.ViewHolder {

    private View itemView;
    private SparseArray<View> views;
    private Context context;
    private int position, layoutRes;

    public ViewHolder(Context context, View itemView, ViewGroup parent, int position) {
        super(itemView);
        this.context = context;
        this.itemView = itemView;
        this.position = position;
        this.views = new SparseArray<>();
        this.itemView.setTag(this);
    }

    public static ViewHolder create(Context context, View itemView, ViewGroup parent, int layoutId, int position) {
        if (itemView == null) {
            // Inflating with the parent but without attaching gives the row the parent's layout
            // params while leaving attachment to RecyclerView.
            itemView = LayoutInflater.from(context).inflate(layoutId, parent, false);
            ViewHolder holder = new ViewHolder(context, itemView, parent, position);
            holder.layoutRes = layoutId;
            return holder;
        } else {
            // A non-null view must have come from this constructor, since its tag is cast back to
            // a holder; layoutRes keeps its earlier value here.
            ViewHolder existingHolder = (ViewHolder) itemView.getTag();
            existingHolder.position = position;
            return existingHolder;
        }
    }

    public View getItemView() {
        return itemView;
    }

    /**
     * Finds a view inside the item view by its id, caching the result.
     */
    public <T extends View> T findView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        return (T) view;
    }

    public void setPosition(int position) {
        this.position = position;
    }

}
