/*
 * Builds the file list dialog for the white-pad fragment. It has a header whose back button closes
 * the dialog, a whiteboard row that reopens the plain whiteboard, and a RecyclerView of files.
 * convert creates a fresh FileListAdapter and stores it on the fragment, which is where the
 * fragment's JS bridge looks up files by id.
 */
package info.emm.weiyicloud;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import info.emm.commonlib.widget.ZoomImageButton;
import info.emm.weiyicloud.meeting.R;
import customdialog.CustomDialog;
import customdialog.DialogHolder;

class FileListDialog extends CustomDialog
{
    final WhitePaidFragment fragment;

    FileListDialog(WhitePaidFragment whitePaidFragment, Context context, int n)
    {
        super(context, n);
        this.fragment    = whitePaidFragment;
    }

    private void onBackClicked(View view)
    {
        this.dismiss();
    }

    @Override
    public void convert(DialogHolder viewHolder)
    {
        View fileWhiteBoard = null;
        ZoomImageButton back = (ZoomImageButton) viewHolder.getView(R.id.commom_head_left_image);
        TextView textView = (TextView) viewHolder.getView(R.id.commom_head_title);
        fileWhiteBoard = viewHolder.getView(R.id.item_white_paid);
        fileWhiteBoard.setVisibility(View.VISIBLE);
        fileWhiteBoard.setOnClickListener(new OpenWhiteBoardListener(this));
        textView.setText(R.string.file_list);
        back.setOnClickListener(view->this.onBackClicked(view));

        RecyclerView recyclerView           = (RecyclerView) viewHolder.getView(R.id.user_rv);
        // Each convert call replaces the fragment's adapter, and no items are added here, so the
        // list stays empty until something fills fragment.fileAdapter.
        fragment.fileAdapter                = new FileListAdapter(this, fragment.getActivity(), R.layout.item_file);
        LinearLayoutManager layoutManager   = new LinearLayoutManager(fragment.getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(fragment.fileAdapter);
    }
}
