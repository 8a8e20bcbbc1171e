/*
 * Answers the delete confirmation prompt that DeleteClickListener opens. Both buttons close the
 * prompt, and only confirm asks RoomActivity to delete the row's file.
 */
package info.emm.weiyicloud;

import android.view.View;
import android.widget.EditText;

import customdialog.CustomDialog;
import soltevex.DialogUtil;

@SuppressWarnings("ConstantConditions")
class ConfirmDeleteListener implements DialogUtil.DialogListener
{
    final DeleteClickListener listener;
    final CustomDialog confirmDialog;

    ConfirmDeleteListener(DeleteClickListener deleteClickListener, CustomDialog customDialog)
    {
        this.listener       = deleteClickListener;
        this.confirmDialog  = customDialog;
    }

    @Override
    public void onCancel(View view, EditText editText)
    {
        confirmDialog.dismiss();
    }

    @Override
    public void onConfirm(View view, EditText editText)
    {
        confirmDialog.dismiss();
        ((RoomActivity)listener.adapter.dialog.fragment.getActivity()).deleteFile(listener.file);
        // A non-zero openMode means a document, not the whiteboard, is on screen, so the fragment
        // is sent back to the whiteboard at its saved page and total.
        if (listener.adapter.dialog.fragment.openMode != 0)
        {
            listener.adapter.dialog.fragment.openWhiteBoard(listener.adapter.dialog.fragment.currentPage, listener.adapter.dialog.fragment.totalPage, WySdk.getInstance().canModify());
        }
    }
}
