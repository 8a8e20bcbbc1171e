/*
 * Extends CommonAdapter so that each row can use its own layout. The MultiItemTypeSupport supplies
 * three things: the number of view types, the type of each item, and the layout for each type.
 * getView chains them: it looks up the type for the position, maps that type to a layout id, then
 * builds and binds the row the same way the parent does.
 */
package listadapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import viewholder.ViewHolder;

import java.util.List;

public abstract class MultiItemAdapter<T> extends CommonAdapter<T> {

	protected MultiItemTypeSupport<T> multiItemSupport;

	public MultiItemAdapter(Context context, List<T> items,
            MultiItemTypeSupport<T> multiItemSupport) {
		// -1 is passed because no single layout applies here; the overriding getView picks a
		// layout for each position instead.
		super(context, -1, items);
		this.multiItemSupport = multiItemSupport;
		if (multiItemSupport == null) {
			throw new IllegalArgumentException(
					"the mMultiItemTypeSupport can not be null.");
		}
	}

	@Override
	public int getItemViewType(int position) {
		return multiItemSupport != null ? multiItemSupport.getItemViewType(position,items.get(position)) : super.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return multiItemSupport != null ? this.multiItemSupport.getViewTypeCount() : super.getViewTypeCount();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (multiItemSupport == null)
		{
			return super.getView(position, convertView, parent);
		}
		// The support's getItemViewType results are what getLayoutId receives, so every type it
		// returns needs a layout mapping.
		int layoutId = multiItemSupport.getLayoutId(getItemViewType(position));
		ViewHolder holder = ViewHolder.get(context, convertView,parent, layoutId, position);
		convert(holder, getItem(position), position);
		return holder.getConvertView();
	}

}
