/*
 * Base list adapter that binds a list of items to rows built from a single layout resource. For
 * each row the list asks for, getView passes the recycled convertView to ViewHolder.get and then
 * calls the subclass's convert with that holder and the row's item, so the subclass fills the
 * views.
 */
package listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import viewholder.ViewHolder;

import java.util.List;

public abstract class CommonAdapter<T> extends BaseAdapter {
	protected Context context;
	/** 数据集合 */
	protected List<T> items;
	/** View布局文件 */
	private int layoutId;
	protected LayoutInflater inflater;

	/** 初始化数据 */
	public CommonAdapter(Context context, int layoutId,
			List<T> items) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		// The list is kept by reference, so later changes to it show up in getCount and getItem.
		this.items = items;
		this.layoutId = layoutId;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public T getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = ViewHolder.get(context, convertView, parent, layoutId, position);
        convert(holder, getItem(position), position);
        return holder.getConvertView();
    }

    public abstract void convert(ViewHolder helper, T item, int position);
}
