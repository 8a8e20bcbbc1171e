/*
 * Forwards a tap on the local user's video icon to the fragment's toggleLocalVideo, which shows or
 * hides the local preview.
 */
package info.emm.weiyicloud;

import android.view.View;

class LocalVideoClickListener implements View.OnClickListener {


    final VideoUserAdapter videoAdapter;

    LocalVideoClickListener(VideoUserAdapter videoAdapter) {
        this.videoAdapter = videoAdapter;
    }

    @Override
    public void onClick(View v) {
        videoAdapter.fragment.toggleLocalVideo();
    }
}
