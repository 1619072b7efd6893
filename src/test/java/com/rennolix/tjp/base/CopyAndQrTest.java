/*
 * Robolectric tests of the share screen's copy and QR paths: copying share text to the clipboard,
 * preferring a QR image's decoded text when a path is given, and opening a decoded address in
 * WebActivity. Each test starts the launcher activity and writes QR or plain PNG files to its
 * cache directory. Background decode work runs synchronously, and the main looper is then drained
 * so the results arrive.
 */
package com.rennolix.tjp.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.rennolix.tjp.activity.web.WebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CopyAndQrTest {
    private BaseProjectShareFragmentActivity activity;

    @Before
    public void start() throws Exception {
        // Runs AsyncTask background work on the calling thread, so only the result posted to the
        // main looper is left for finishDecode to deliver.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Launcher.start();
    }

    private String qrImage(String text) throws Exception {
        // A 200 by 200 module matrix; each true cell becomes a black pixel and the rest white, so
        // the PNG decodes back to the same text.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        return Images.file(activity.getCacheDir(), Images.png(bitmap)).getPath();
    }

    /** Delivers the decode task's result, its background work having run in place. */
    private static void finishDecode() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Fails with a NullPointerException when no clip has been set yet.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void copyLinkCopiesTheShareText() {
        activity.copyLink("share text");
        assertEquals("share text", clipboard());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyLinkWithQrImageCopiesItsTextOnlyElseTheShareText() throws Exception {
        activity.copyLink("share text", qrImage("https://example.com/qr"));
        finishDecode();
        assertEquals("https://example.com/qr", clipboard());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());

        // An empty image path falls back to the share text and copies at once, with no decode
        // step.
        activity.copyLink("other text", "");
        assertEquals("other text", clipboard());

        // A solid red PNG has no QR code, so the test expects the earlier clip to stay and no new
        // toast.
        int toasts = ShadowToast.shownToastCount();
        activity.copyLink("third text", Images.file(activity.getCacheDir(), Images.png(200, 200)).getPath());
        finishDecode();
        assertEquals("other text", clipboard());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void qrImageOpensItsAddressInWebActivity() throws Exception {
        activity.parsePhoto(qrImage("https://example.com/qr"), false);
        finishDecode();
        // Reads the intent the activity started rather than a running WebActivity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://example.com/qr", intent.getStringExtra("0"));
    }

    @Test
    public void imageWithoutQrCodeWarnsAndOpensAnEmptyAddress() throws Exception {
        activity.parsePhoto(Images.file(activity.getCacheDir(), Images.png(200, 200)).getPath(), false);
        finishDecode();
        assertEquals("该图片无法识别二维码", ShadowToast.getTextOfLatestToast());
        // Even after the warning, a WebActivity is still started, with an empty address.
        assertEquals("", shadowOf(activity).getNextStartedActivity().getStringExtra("0"));
    }

    @Test
    public void webActivityLoadsTheAddress() {
        Intent intent = new Intent(activity, WebActivity.class).putExtra("0", "https://example.com/qr").putExtra("1", "");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // WebActivity makes the WebView its whole content, so it is the first child of the content
        // frame.
        WebView webView = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.com/qr", shadowOf(webView).getLastLoadedUrl());
    }
}
