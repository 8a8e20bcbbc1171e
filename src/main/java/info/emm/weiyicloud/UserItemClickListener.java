/*
 * Opens the fragment's per-user action dialog when a row of the user list is tapped, passing the
 * row's user.
 */
package info.emm.weiyicloud;

import android.view.View;

import info.emm.weiyicloud.user.RemoteUser;

class UserItemClickListener implements View.OnClickListener {

    final VideoUserAdapter videoAdapter;
    final RemoteUser user;

    UserItemClickListener(VideoUserAdapter videoAdapter, RemoteUser user) {
        this.videoAdapter = videoAdapter;
        this.user = user;
    }


    @Override
    public void onClick(View v) {
        videoAdapter.fragment.showUserDialog(user);
    }
}
