// Stand-in for the host app's WeChat share module (com.eg.android.vis_share.wxShare.WxShareUtils,
// not served): no WeChat and no network. It records what it was asked to share, in order, in
// `shared` (kind, url, title, content, image size).
package com.eg.android.vis_share.wxShare;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WxShareUtils {
    public static class Share {
        public final String kind, url, title, content;
        public final int imageWidth, imageHeight;

        Share(String kind, String url, String title, String content, Bitmap image) {
            this.kind = kind;
            this.url = url;
            this.title = title;
            this.content = content;
            this.imageWidth = image == null ? 0 : image.getWidth();
            this.imageHeight = image == null ? 0 : image.getHeight();
        }

        @Override
        public String toString() {
            return kind + " url=" + url + " title=" + title + " content=" + content + " image=" + imageWidth + "x" + imageHeight;
        }
    }

    public static final List<Share> shared = Collections.synchronizedList(new ArrayList<Share>());

    public static void shareWeb(Context context, String url, String title, String content, Bitmap thumb) {
        record(new Share("web", url, title, content, thumb));
    }

    public static void shareImg(Context context, Bitmap image) {
        record(new Share("image", null, null, null, image));
    }

    private static void record(Share share) {
        shared.add(share);
        Log.i("WxShareUtils", "share " + share);
    }
}
