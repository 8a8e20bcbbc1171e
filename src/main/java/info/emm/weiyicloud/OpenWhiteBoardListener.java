/*
 * Click handler for the dialog's whiteboard row. It reopens the whiteboard at the fragment's saved
 * page and total, with drawing following canModify, and then closes the dialog.
 */
package info.emm.weiyicloud;

import android.view.View;

@SuppressWarnings("ConstantConditions")
class OpenWhiteBoardListener implements View.OnClickListener
{
    final FileListDialog dialog;

    OpenWhiteBoardListener(FileListDialog fileListDialog)
    {
        this.dialog = fileListDialog;
    }

    @Override
    public void onClick(View view)
    {
        dialog.fragment.openWhiteBoard(dialog.fragment.currentPage, dialog.fragment.totalPage, WySdk.getInstance().canModify());
        dialog.dismiss();
    }
}
