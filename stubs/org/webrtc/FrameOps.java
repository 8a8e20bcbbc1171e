/*
 * Part of the org.webrtc stand-in: the pixel work the stock build does in native code (libyuv),
 * written in Java: nearest-neighbour crop and scale of I420 and NV21 images, and I420 to ARGB.
 */
package org.webrtc;

import java.nio.ByteBuffer;

final class FrameOps {
    private FrameOps() {
    }

    /**
     * Each output sample copies one source sample, whereas WebRTC's JavaI420Buffer crop-and-scale
     * goes through libyuv with box filtering, so downscaled pictures can differ in detail.
     */
    static JavaI420Buffer scaleI420(VideoFrame.I420Buffer src, int cropX, int cropY, int cropWidth, int cropHeight,
                                    int scaleWidth, int scaleHeight) {
        JavaI420Buffer dst = JavaI420Buffer.allocate(scaleWidth, scaleHeight);
        int cw = (scaleWidth + 1) / 2;
        int ch = (scaleHeight + 1) / 2;
        plane(src.getDataY(), src.getStrideY(), cropX, cropY, cropWidth, cropHeight,
                dst.getDataY(), dst.getStrideY(), scaleWidth, scaleHeight);
        plane(src.getDataU(), src.getStrideU(), cropX / 2, cropY / 2, (cropWidth + 1) / 2, (cropHeight + 1) / 2,
                dst.getDataU(), dst.getStrideU(), cw, ch);
        plane(src.getDataV(), src.getStrideV(), cropX / 2, cropY / 2, (cropWidth + 1) / 2, (cropHeight + 1) / 2,
                dst.getDataV(), dst.getStrideV(), cw, ch);
        return dst;
    }

    private static void plane(ByteBuffer src, int srcStride, int x0, int y0, int w, int h,
                              ByteBuffer dst, int dstStride, int dw, int dh) {
        int[] xs = columns(x0, w, dw);
        byte[] row = new byte[dw];
        for (int j = 0; j < dh; j++) {
            int base = (y0 + (int) ((long) j * h / dh)) * srcStride;
            for (int i = 0; i < dw; i++) {
                row[i] = src.get(base + xs[i]);
            }
            dst.position(j * dstStride);
            dst.put(row);
        }
        dst.position(0);
    }

    private static int[] columns(int x0, int w, int dw) {
        int[] xs = new int[dw];
        for (int i = 0; i < dw; i++) {
            xs[i] = x0 + (int) ((long) i * w / dw);
        }
        return xs;
    }

    /** NV21: a full Y plane, then one V,U byte pair per 2x2 block (row stride = even width). */
    static JavaI420Buffer scaleNv21(byte[] data, int width, int height, int cropX, int cropY, int cropWidth,
                                    int cropHeight, int scaleWidth, int scaleHeight) {
        JavaI420Buffer dst = JavaI420Buffer.allocate(scaleWidth, scaleHeight);
        ByteBuffer y = dst.getDataY();
        ByteBuffer u = dst.getDataU();
        ByteBuffer v = dst.getDataV();
        int[] xs = columns(cropX, cropWidth, scaleWidth);
        for (int j = 0; j < scaleHeight; j++) {
            int base = (cropY + (int) ((long) j * cropHeight / scaleHeight)) * width;
            for (int i = 0; i < scaleWidth; i++) {
                y.put(j * dst.getStrideY() + i, data[base + xs[i]]);
            }
        }
        int chromaStride = (width + 1) / 2 * 2;
        int cw = (scaleWidth + 1) / 2;
        int ch = (scaleHeight + 1) / 2;
        int[] cxs = columns(cropX / 2, (cropWidth + 1) / 2, cw);
        for (int j = 0; j < ch; j++) {
            int base = width * height + (cropY / 2 + (int) ((long) j * ((cropHeight + 1) / 2) / ch)) * chromaStride;
            for (int i = 0; i < cw; i++) {
                int at = base + cxs[i] * 2;
                v.put(j * dst.getStrideV() + i, data[at]);
                u.put(j * dst.getStrideU() + i, data[at + 1]);
            }
        }
        return dst;
    }

    /**
     * Converts an I420 image to ARGB pixels of outWidth x outHeight (BT.601, studio range).
     * mosaic holds count areas of four fractions each (x, y, width, height of the image); those
     * areas are pixelated.
     */
    static int[] toArgb(VideoFrame.I420Buffer b, int outWidth, int outHeight, float[] mosaic, int count) {
        int[] out = new int[outWidth * outHeight];
        ByteBuffer yp = b.getDataY();
        ByteBuffer up = b.getDataU();
        ByteBuffer vp = b.getDataV();
        int[] xs = columns(0, b.getWidth(), outWidth);
        for (int j = 0; j < outHeight; j++) {
            int sy = (int) ((long) j * b.getHeight() / outHeight);
            for (int i = 0; i < outWidth; i++) {
                int sx = xs[i];
                int c = (yp.get(sy * b.getStrideY() + sx) & 0xff) - 16;
                int d = (up.get(sy / 2 * b.getStrideU() + sx / 2) & 0xff) - 128;
                int e = (vp.get(sy / 2 * b.getStrideV() + sx / 2) & 0xff) - 128;
                int r = clamp((298 * c + 409 * e + 128) >> 8);
                int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
                int bl = clamp((298 * c + 516 * d + 128) >> 8);
                out[j * outWidth + i] = 0xff000000 | (r << 16) | (g << 8) | bl;
            }
        }
        int block = Math.max(4, outWidth / 40);
        for (int a = 0; a < count && a * 4 + 3 < mosaic.length; a++) {
            int x0 = clampTo(Math.round(mosaic[a * 4] * outWidth), outWidth);
            int y0 = clampTo(Math.round(mosaic[a * 4 + 1] * outHeight), outHeight);
            int x1 = clampTo(x0 + Math.round(mosaic[a * 4 + 2] * outWidth), outWidth);
            int y1 = clampTo(y0 + Math.round(mosaic[a * 4 + 3] * outHeight), outHeight);
            for (int j = y0; j < y1; j++) {
                for (int i = x0; i < x1; i++) {
                    out[j * outWidth + i] = out[(y0 + (j - y0) / block * block) * outWidth + x0 + (i - x0) / block * block];
                }
            }
        }
        return out;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    private static int clampTo(int v, int max) {
        return v < 0 ? 0 : (v > max ? max : v);
    }
}
