/*
 * Opens a confirmation prompt when a row's delete button is tapped. It keeps the adapter and file
 * so that ConfirmDeleteListener can reach the fragment and delete that file.
 */
package info.emm.weiyicloud;

import android.view.View;

import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.model.FileBean;
import customdialog.CustomDialog;
import soltevex.DialogUtil;

@SuppressWarnings("ConstantConditions")
class DeleteClickListener implements View.OnClickListener
{
    final FileListAdapter adapter;
    final FileBean file;

    DeleteClickListener(FileListAdapter fileListAdapter, FileBean fileBean)
    {
        this.adapter = fileListAdapter;
        this.file    = fileBean;
    }

    @Override
    public void onClick(View view)
    {
        CustomDialog customDialog = DialogUtil.showEditPrompt(adapter.dialog.fragment.getActivity(), true,
                adapter.dialog.fragment.getString(R.string.delete_confirm), adapter.dialog.fragment.getString(R.string.delete), "");
        // The listener is registered through DialogUtil's static setListener right after the
        // prompt is built, and it gets the prompt so either button can dismiss it.
        DialogUtil.setListener(new ConfirmDeleteListener(this, customDialog));
    }
}
