/*
 * RecyclerView adapter base that keeps a list of items, inflates one layout resource for every row
 * and leaves filling a row to subclasses through bindItem. Binding runs in a fixed order: the
 * holder's position is stored, the row may be animated, then bindItem receives the item. Click
 * handlers are attached once per created holder. Every mutator changes the list and then calls
 * notifyDataSetChanged, so all rows are rebound after each change.
 */
package app.adapter;

import android.animation.Animator;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<T> extends RecyclerView.Adapter<ViewHolder> {

    /**
     * Highest layout position already animated; starting at -1 lets row 0 animate on its first
     * bind.
     */
    private int lastAnimatedPosition = -1;
    private boolean animateItems = true;
    private Interpolator interpolator = new LinearInterpolator();
    private int animationDuration = 300;
    private ItemAnimator itemAnimator = new DefaultAnimator();
    private ItemClickListener listener;
    private String logTag = "CommonAdapter";
    protected Context context;
    protected LayoutInflater inflater;
    /**
     * Rows are read from this list; the three-argument constructor replaces it with the caller's
     * list itself, so mutators here also change that list.
     */
    protected List<T> items = new ArrayList<>();
    protected int layoutRes;


    public BaseListAdapter(Context context, int layoutRes) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.layoutRes = layoutRes;
    }

    public BaseListAdapter(Context context, int layoutRes, List<T> models) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.layoutRes = layoutRes;
        this.items = models;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing a null view makes create inflate a fresh row from layoutRes; the -1 position is
        // replaced by setPosition when the row is bound.
        final ViewHolder viewHolder = ViewHolder.create(context, null, parent, layoutRes, -1);
        bindClickListeners(parent, viewHolder, viewType);
        return viewHolder;
    }


    public T getItem(int position) {
        // Positions at or past the end give null instead of an exception.
        if (position >= items.size()) return null;
        return items.get(position);
    }

    public void init() {
    }

    public void clear() {
        if (items != null && items.size() > 0) {
            items.clear();
            notifyDataSetChanged();
        }
    }

    public void insert(int position, T item) {
        items.add(position, item);
        notifyDataSetChanged();
    }

    protected void setupAnimator(Animator animator, int position) {
        animator.setDuration(animationDuration).start();
        animator.setInterpolator(interpolator);
    }

    protected void bindClickListeners(final ViewGroup parent, final ViewHolder holder, int viewType) {
        // Subclasses can return false for a view type so that its rows get no handlers.
        if (!isClickable(viewType)) return;
        holder.getItemView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is read at tap time rather than captured at bind time, so a row
                    // moved since binding still reports its current item; NO_POSITION drops the
                    // tap.
                    int position = getItemPosition(holder);
                    if (position == RecyclerView.NO_POSITION) return;
                    listener.onItemClick(parent, v, items.get(position), position);
                }
            }
        });
        holder.getItemView().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    int position = getItemPosition(holder);
                    if (position == RecyclerView.NO_POSITION) return false;
                    // The listener's return value decides whether the long press is consumed; with
                    // no listener it is not.
                    return listener.onItemLongClick(parent, v, items.get(position), position);
                }
                return false;
            }
        });
    }

    public void animateItem(RecyclerView.ViewHolder holder) {
        if (animateItems)
            if (holder.getLayoutPosition() > lastAnimatedPosition) {
                Animator[] animators = this.itemAnimator.animate(holder.itemView);
                for (Animator animator: animators) {
                    setupAnimator(animator, holder.getLayoutPosition());
                    Log.d("animline", "" + lastAnimatedPosition);
                }
                lastAnimatedPosition = holder.getLayoutPosition();
            }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.setPosition(position);
        animateItem(holder);
        bindItem(holder, items.get(position), position);
    }

    public abstract void bindItem(ViewHolder holder, T item, int position);

    public void add(T item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void addAll(List<T> items) {
        // Replaces rather than appends: existing rows are dropped before the new ones are added.
        if (this.items.size() > 0)
            this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    protected int getItemPosition(RecyclerView.ViewHolder holder) {
        return holder.getAdapterPosition();
    }

    public void disableAnimation() {
        animateItems = false;
    }

    protected boolean isClickable(int viewType) {
        return true;
    }

    public boolean contains(T model) {
        return this.items.contains(model);
    }

    public List<T> getItems() {
        return items;
    }

    public void remove(T model) {
        items.remove(model);
        notifyDataSetChanged();
    }

    public int getSize() {
        return items.size();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
