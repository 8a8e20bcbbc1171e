/*
 * Binds each FileBean row of the file list dialog: an icon chosen by file type, the file name, a
 * watch button that opens the file in the white-pad fragment, and a delete button shown only to
 * users who can modify. Opening a file also moves the room ViewPager to item 1 and closes the
 * dialog.
 */
package info.emm.weiyicloud;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapter.BaseListAdapter;
import app.adapter.ViewHolder;
import info.emm.commonlib.widget.ZoomButton;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.model.FileBean;

class FileListAdapter extends BaseListAdapter<FileBean>
{
    final FileListDialog dialog;

    FileListAdapter(FileListDialog fileListDialog, Context context, int n)
    {
        super(context, n);
        this.dialog = fileListDialog;
    }

    private void openFileFromList(FileBean fileBean, View view)
    {
        // Opens the file at its stored tempIndex with from 0, and drawing rights follow canModify.
        dialog.fragment.openFile(fileBean, WySdk.getInstance().canModify(), 0);
        ((RoomActivity)dialog.fragment.getActivity()).roomViewPager.setCurrentItem(1, true);
        dialog.dismiss();
    }

    @Override
    public void bindItem(ViewHolder viewHolder, FileBean fileBean, int n)
    {
        TextView fileName       = (TextView) viewHolder.findView(R.id.file_name);
        ImageView fileType      = (ImageView) viewHolder.findView(R.id.file_type);
        ZoomButton watch        = (ZoomButton) viewHolder.findView(R.id.file_watch);
        ZoomButton delete       = (ZoomButton) viewHolder.findView(R.id.file_delete);

        fileType.setImageResource(dialog.fragment.fileIconRes(fileBean));
        delete.setVisibility(WySdk.getInstance().canModify() ? View.VISIBLE : View.GONE);
        fileName.setText(fileBean.getFilename());
        watch.setOnClickListener(view->this.openFileFromList(fileBean, view));
        // A new listener per bind ties the delete button to this row's FileBean.
        delete.setOnClickListener(new DeleteClickListener(this, fileBean));
    }
}
