/*
 * Robolectric tests of the share screen's image saving: a FileDownloader fetch over loopback HTTP
 * that lands in the app's DCIM directory and in MediaStore, a 404 reported by toast, file names
 * built from URLs, a media scanner broadcast on older SDKs, and the storage permission request.
 * The download helper starts the library's service by hand and pumps the main looper until a toast
 * appears, which is the signal that a download finished or failed.
 */
package com.rennolix.tjp.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /** Runs FileDownloader's service as Android would, then the callbacks until a toast ends it. */
    private static void download(BaseProjectShareFragmentActivity activity, String url) throws Exception {
        activity.downloadGoodsImg(url, 3);
        // Robolectric only records started services, so the service is built from the recorded
        // intent and started here, letting FileDownloader connect.
        Robolectric.buildService(FileDownloadService.SharedMainProcessService.class,
                shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // The transfer runs on real threads, so this waits up to 200 rounds of 50 ms, about 10
        // seconds, and stops at the first toast.
        for (int i = 0; i < 200 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(50);
            // Advances the paused main looper so callbacks posted from downloader threads run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void goodsImageLandsInDcimAndMediaStoreAndA404IsReported() throws Exception {
        BaseProjectShareFragmentActivity activity = Launcher.start();
        byte[] image = Images.png(50, 40);
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // Captures the bytes written to the inserted image item with id 1 under the external
        // images uri, for comparison.
        shadowOf(activity.getContentResolver()).registerOutputStream(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), gallery);
        HttpServer server = Images.serve(image);
        try {
            // The query must not reach the saved name, which is expected as pic_ plus digits and
            // .png.
            download(activity, Images.url(server, "/b/pic.png?x=1"));
            assertEquals("成功", ShadowToast.getTextOfLatestToast());
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertFalse(dialog.isShowing());
            File[] saved = activity.getExternalFilesDir(Environment.DIRECTORY_DCIM).listFiles();
            assertEquals(1, saved.length);
            assertTrue(saved[0].getName(), saved[0].getName().matches("pic_\\d+\\.png"));
            assertArrayEquals(image, Files.readAllBytes(saved[0].toPath()));
            ContentValues entry = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
            assertEquals(Environment.DIRECTORY_DCIM, entry.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertArrayEquals(image, gallery.toByteArray());

            // Zeroing the toast count makes the wait loop run until the 404 result instead of
            // stopping on the earlier toast.
            ShadowToast.reset();
            download(activity, Images.url(server, "/none.png"));
            // Failure is reported by a toast starting with error=, and the dialog still closes.
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("error="));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void fileNameCutsTheQueryAndSuffixFallsBackToPng() throws Exception {
        BaseProjectShareFragmentActivity activity = Launcher.start();
        // Only the last path segment counts: dots in a directory or in the query are ignored, and
        // an underscore and digits follow the stem.
        assertTrue(activity.getFileName("http://h/a.b/pic.jpg?u=c.d").matches("pic_\\d+"));
        assertEquals(".jpg", activity.getFileSuffix("http://h/pic.jpg?u=c"));
        // A trailing dot, no dot, or a dot only in the host, a directory or the query each give
        // the .png default.
        assertEquals(".png", activity.getFileSuffix("http://h/pic."));
        assertTrue(activity.getFileName("http://h/pic").matches("pic_\\d+"));
        assertTrue(activity.getFileName("http://h/pic?u=c.d").matches("pic_\\d+"));
        assertEquals(".png", activity.getFileSuffix("http://h.com/pic"));
        assertEquals(".png", activity.getFileSuffix("http://h/a.b/pic?u=c"));
    }

    @Test
    public void belowQTheMediaScannerGetsTheSavedFile() throws Exception {
        BaseProjectShareFragmentActivity activity = Launcher.start();
        int sdk = Build.VERSION.SDK_INT;
        // Forces SDK_INT to 28 so the pre-Q path runs; the finally block restores it for later
        // tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            activity.fileDownloadCompleted("/sdcard/tjp/img/pic_1.png", 3);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Intent scan = shadowOf(activity).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file:///sdcard/tjp/img/pic_1.png", scan.getDataString());
    }

    @Test
    public void storagePermissionIsAskedForAndAnswered() throws Exception {
        BaseProjectShareFragmentActivity activity = Launcher.start();
        // Nothing is granted at start, so the check returns false and requests both storage
        // permissions.
        assertFalse(activity.checkPublishPermission());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(BaseProjectShareFragmentActivity.REQ_PERMISSION_CODE, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("未全部授权，部分功能可能无法使用！", ShadowToast.getTextOfLatestToast());
        // Granting both creates tjp/img under the public Pictures directory.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "tjp/img").isDirectory());
    }
}
