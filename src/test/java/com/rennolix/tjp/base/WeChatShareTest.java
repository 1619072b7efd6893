/*
 * Robolectric tests of the share screen's WeChat calls: web pages and images sent to chat or to
 * moments, thumbnails from a local file or a URL, rejected image sources, and opening WeChat
 * itself. Setup launches the activity and then installs a package under WeChat's name. Each sent
 * message is read back from the intent the SDK started.
 */
package com.rennolix.tjp.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.rennolix.tjp.R;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeChatShareTest {
    private BaseProjectShareFragmentActivity activity;

    @Before
    public void installWeChatAndStart() throws Exception {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        activity = Launcher.start();
        shadowOf(activity.getPackageManager()).installPackage(weChat);
        // As on a device, an image that can't be read decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
    }

    /** The message the SDK handed to WeChat for the app's id, read back from the intent it started. */
    private SendMessageToWX.Req sent() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The SDK puts a request string carrying the app id from resources in this extra, so
        // matching it confirms which id was used.
        assertEquals("weixin://sendreq?appid=" + activity.getString(R.string.wx_app_id),
                intent.getStringExtra("_mmessage_content"));
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Rebuilds the request from the intent extras, the reverse of how the SDK wrote them.
        req.fromBundle(intent.getExtras());
        return req;
    }

    private static int[] size(byte[] image) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        return new int[]{bitmap.getWidth(), bitmap.getHeight()};
    }

    @Test
    public void webPageToChatWithLocalThumbnailOrAppIcon() throws Exception {
        String path = Images.file(activity.getCacheDir(), Images.png(400, 300)).getPath();
        activity.sendWeChat("title", "des", "https://example.com/p", path, null);
        SendMessageToWX.Req req = sent();
        // 0 equals WXSceneSession, the chat scene.
        assertEquals(0, req.scene);
        assertEquals("title", req.message.title);
        assertEquals("des", req.message.description);
        assertEquals("https://example.com/p", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        // Matches extractThumbNail(path, 120, 150, true) on a 400 by 300 image: scale max(0.3,
        // 0.5) gives 200 by 150, then a centered crop 120 wide.
        assertArrayEquals(new int[]{120, 150}, size(req.message.thumbData));

        activity.sendWeChat("title", "des", "https://example.com/p", null, null);
        // No path and no URL still gives a 96 by 96 thumbnail.
        assertArrayEquals(new int[]{96, 96}, size(sent().message.thumbData));

        // An unreadable path, or a URL serving three bytes that are not an image, sends the page
        // with no thumbnail.
        activity.sendWeChat("title", "des", "https://example.com/p", path + ".missing", null);
        assertNull(sent().message.thumbData);
        HttpServer server = Images.serve(new byte[]{1, 2, 3});
        try {
            activity.sendWeChat("title", "des", "https://example.com/p", null, Images.url(server, "/pic.png"));
        } finally {
            server.stop(0);
        }
        // The server is stopped before this check, so the fetch must have finished inside
        // sendWeChat.
        assertNull(sent().message.thumbData);
    }

    @Test
    public void chatShareAfterMomentsGoesToTheChat() throws Exception {
        String path = Images.file(activity.getCacheDir(), Images.png(40, 30)).getPath();
        // Alternating calls check that the moments scene does not carry over to the next chat
        // share.
        activity.sendWeChatPyq("title", "des", "https://example.com/p", null, null);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent().scene);
        activity.sendWeChat("title", "des", "https://example.com/p", null, null);
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent().scene);
        activity.sendImageWeChatPyq(path, null);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent().scene);
        activity.sendImageWeChat(path, null);
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent().scene);
    }

    @Test
    public void imageFromFileToChatAndFromUrlToMoments() throws Exception {
        String path = Images.file(activity.getCacheDir(), Images.png(400, 300)).getPath();
        // When both are given, the sent image is the file's full 400 by 300 image.
        activity.sendImageWeChat(path, "http://127.0.0.1:9/unused.png");
        SendMessageToWX.Req req = sent();
        assertEquals(0, req.scene);
        assertArrayEquals(new int[]{400, 300}, size(((WXImageObject) req.message.mediaObject).imageData));
        assertArrayEquals(new int[]{120, 150}, size(req.message.thumbData));

        HttpServer server = Images.serve(Images.png(200, 100));
        try {
            // With no path, the image is fetched from the URL at its full 200 by 100 size.
            activity.sendImageWeChatPyq(null, Images.url(server, "/pic.png"));
        } finally {
            server.stop(0);
        }
        req = sent();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertArrayEquals(new int[]{200, 100}, size(((WXImageObject) req.message.mediaObject).imageData));
    }

    @Test
    public void imageWithNoSourceOrAnUnreadableOneIsNotSent() {
        // An empty path with no URL, then a missing file, each give the same error toast and start
        // nothing.
        activity.sendImageWeChat("", null);
        assertEquals("图片链接错误", ShadowToast.getTextOfLatestToast());
        // Reset so the second assertion sees a new toast, not the first one.
        ShadowToast.reset();
        activity.sendImageWeChat(activity.getCacheDir() + "/missing.png", null);
        assertEquals("图片链接错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void toWeChatStartsItsLauncher() {
        activity.toWeChat();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The launcher is expected as an explicit component in WeChat's package.
        assertEquals("com.tencent.mm/.ui.LauncherUI", intent.getComponent().flattenToShortString());
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
    }
}
