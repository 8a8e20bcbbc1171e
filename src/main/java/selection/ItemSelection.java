package selection;

import info.emm.weiyicloud.meeting.R;

import listadapter.MultiItemTypeSupport;

/**
 * Single row type for the small selection popups (colour and size pickers): every item uses
 * the popup row layout, whose ImageView item_pop_image shows the choice.
 */
public class ItemSelection<T> implements MultiItemTypeSupport<T> {

    @Override
    public int getViewTypeCount() {
        // Only one view type, so getItemViewType must stay below this count and always returns 0.
        return 1;
    }

    @Override
    public int getItemViewType(int position, T t) {
        return 0;
    }

    @Override
    public int getLayoutId(int itemType) {
        return R.layout.item_pop_selection;
    }
}
