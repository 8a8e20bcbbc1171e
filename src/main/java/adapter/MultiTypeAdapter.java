package adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import listadapter.MultiItemTypeSupport;
import viewholder.ViewHolder;

import java.util.List;

/**
 * RecyclerView adapter whose rows use different layouts, as chosen by a MultiItemTypeSupport: the
 * view type of a row is the support's item type, and its layout is getLayoutId(viewType).
 */
public abstract class MultiTypeAdapter<T> extends RecyclerView.Adapter<ViewHolder> {

    protected Context context;
    protected List<T> items;
    protected MultiItemTypeSupport<T> multiItemSupport;

    public MultiTypeAdapter(Context context, List<T> items, MultiItemTypeSupport<T> multiItemSupport) {
        this.context = context;
        this.items = items;
        this.multiItemSupport = multiItemSupport;
    }

    public abstract void convert(ViewHolder holder, T item, int position);

    @Override
    public int getItemViewType(int position) {
        return multiItemSupport.getItemViewType(position, items.get(position));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return ViewHolder.get(context, null, parent, multiItemSupport.getLayoutId(viewType), -1);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        convert(holder, items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
}
