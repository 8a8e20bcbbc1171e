package info.emm.weiyicloud.vismed;

import androidx.recyclerview.widget.RecyclerView;

import info.emm.weiyicloud.meeting.R;

/**
 * Puts the cursor into the first field of the row just added, once layout has placed it.
 */
class ScrollToNewItemRunnable implements Runnable {
    final AddRtmpDeviceClickListener listener;
    final int position;

    ScrollToNewItemRunnable(AddRtmpDeviceClickListener listener, int position) {
        this.listener = listener;
        this.position = position;
    }

    @Override
    public void run() {
        // This is null if the row is not laid out or is off screen, and focusing is then skipped.
        RecyclerView.ViewHolder holder = listener.recyclerView.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            // Focus goes to the number field, whose blur later triggers the lookup.
            holder.itemView.findViewById(R.id.vis_rtmp_camera_number).requestFocus();
        }
    }
}
