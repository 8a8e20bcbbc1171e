package com.brasalio.vis_mobile.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.brasalio.vis_mobile.model.CaseReportModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A picked file is named, sized and copied into the cache, as the plug-in's file picker does. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Test
    public void pickedFileIsNamedSizedAndCopiedIntoTheCache() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File picked = new File(context.getCacheDir(), "picked/report.pdf");
        picked.getParentFile().mkdirs();
        byte[] content = new byte[3000];
        for (int i = 0; i < content.length; i++) content[i] = (byte) i;
        Files.write(picked.toPath(), content);
        Uri uri = FileProvider.getUriForFile(context, "com.brasalio.vis_mobile.dc.fileprovider", picked);

        CaseReportModel model = FileUtils.getFileRealNameFromUri(context, uri);
        assertEquals("report.pdf", model.name);
        assertEquals(3000L, model.size);
        assertEquals("2.93 KB", FileUtils.formatFileSize(model.size));

        CountDownLatch done = new CountDownLatch(1);
        FileUtils.copy(context, uri, model.name, new FileUtils.CopyListener() {
            @Override public void onSuccess() { done.countDown(); }
            @Override public void onFail() { }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        File copy = new File(context.getCacheDir(), "report.pdf");
        assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
    }
}
