/*
 * Callback that tells MultiItemAdapter how many view types exist, which type each item has, and
 * which layout each type uses.
 */
package listadapter;

public interface MultiItemTypeSupport<T> {
	/** 获取当前布局的类型种类 */
	int getViewTypeCount();

	/** 获取当前布局的类型*/
	int getItemViewType(int position, T t);

	/** 获取当前的布局文件*/
	int getLayoutId(int itemType);

}
