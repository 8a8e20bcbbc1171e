/*
 * File helpers for content URIs: reading a document's name and size into a CaseReportModel,
 * copying a URI's bytes into the app cache directory on the shared thread pool, and formatting
 * byte counts for display. copy returns at once. Its outcome reaches the caller only through
 * CopyListener, which is invoked on a pool thread after both streams are closed.
 */
package com.brasalio.vis_mobile.util;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.brasalio.vis_mobile.model.CaseReportModel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

public class FileUtils {
    public static CaseReportModel getFileRealNameFromUri(Context context, Uri fileUri) {

        // Returns null for a missing context or URI, or when DocumentFile cannot wrap the URI;
        // otherwise name may still be null and size 0 when the provider does not report them.
        if (context == null || fileUri == null) return null;

        DocumentFile documentFile = DocumentFile.fromSingleUri(context, fileUri);
        if (documentFile == null) {
            return null;
        }

        CaseReportModel caseReportModel = new CaseReportModel();
        caseReportModel.name = documentFile.getName();
        caseReportModel.size = documentFile.length();
        return caseReportModel;
    }


    public static void copy(Context context, Uri srcUri, String name, CopyListener copyListener) {
        ThreadPool.getPool().submit(() -> {
            BufferedInputStream bis = null;
            BufferedOutputStream bos = null;
            boolean success = false;
            try {
                InputStream inputStream = context.getContentResolver().openInputStream(srcUri);
                bis = new BufferedInputStream(inputStream);
                // The target is cacheDir/name, and an existing file of that name is truncated and
                // overwritten.
                File outFile = new File(context.getCacheDir().getAbsolutePath(), name);
                FileOutputStream fileOutputStream = new FileOutputStream(outFile);
                bos = new BufferedOutputStream(fileOutputStream);
                byte[] buffer = new byte[1024];
                int lenInt;
                while ((lenInt = bis.read(buffer)) != -1) {
                    bos.write(buffer, 0, lenInt);
                }
                bos.flush();
                // success is set only after the final flush, so any exception before this point
                // leads to onFail.
                success = true;
            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                try {
                    if (bis != null) bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (bos != null) bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // onSuccess is called only when the copy completed; otherwise onFail is called.
                // The callback runs on a pool thread.
                if (copyListener != null) {
                    if (success) {
                        copyListener.onSuccess();
                    } else {
                        copyListener.onFail();
                    }
                }
            }
        });
    }

    public static String formatFileSize(long size) {
        if (size <= 0) return "0 B";
        String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // digitGroups is floor(log base 1024 of size). For 1536 it is about 1.06, giving 1, so
        // 1536/1024 = 1.5 and the result is "1.5 KB"; 1023 gives 0 and "1,023 B".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        // Sizes of 1024^5 bytes or more stay in TB, so 2 × 1024^5 bytes prints as "2,048 TB".
        if (digitGroups >= units.length) {
            digitGroups = units.length - 1;
        }
        double sizeInUnit = size / Math.pow(1024, digitGroups);
        DecimalFormat df = new DecimalFormat("#,##0.##");
        return df.format(sizeInUnit) + " " + units[digitGroups];
    }


    public static void handleSingleDocument(Uri uri) {
    }

    /**
     * Callback for copy; when a listener is given, exactly one of these methods runs per copy.
     */
    public interface CopyListener {
        void onSuccess();

        void onFail();
    }

}
