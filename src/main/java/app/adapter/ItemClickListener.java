/*
 * Receives tapped items with their view, parent and position; long-click returns whether consumed.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;

public interface ItemClickListener<T> {
    void onItemClick(ViewGroup parent, View view, T item, int position);

    boolean onItemLongClick(ViewGroup parent, View view, T item, int position);
}
