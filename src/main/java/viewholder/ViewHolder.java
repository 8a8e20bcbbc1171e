package viewholder;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row holder for list adapters: it is kept as the row view's tag, so a recycled row gives back its
 * holder, and it caches the row's child views by id. It is also a RecyclerView holder, so the
 * same convert code serves RecyclerView adapters.
 */
public class ViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> views = new SparseArray<>();

    private ViewHolder(View convertView) {
        super(convertView);
        // The tag ties the holder to its row; get() reads it back for a recycled row.
        convertView.setTag(this);
    }

    /**
     * Inflates layoutId into a new row when convertView is null, else returns convertView's holder.
     */
    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
        if (convertView == null) {
            // attachToRoot is false because the list adds the row itself; parent still supplies
            // the layout params.
            return new ViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
        }
        // convertView must have come from get(); any other tag throws a ClassCastException.
        return (ViewHolder) convertView.getTag();
    }

    public View getConvertView() {
        return itemView;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            // Each id is looked up once per row; later calls use the cached view.
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        return (T) view;
    }

    /**
     * Same as getView, sharing its cache.
     */
    public <T extends View> T findViewById(int viewId) {
        return getView(viewId);
    }
}
