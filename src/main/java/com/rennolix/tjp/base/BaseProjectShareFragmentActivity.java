/*
 * Shares web pages and images to WeChat chats or the timeline, copies share text, saves a
 * downloaded product image to the gallery, and decodes QR codes from local images for subclasses.
 * Each share builds a WXMediaMessage with an optional thumbnail and sends it through the API
 * object made in onCreate, taking the scene from mTargetScene at send time. A download runs
 * through a FileDownloader queue. Its listener shows a loading dialog and, on completion, hands
 * the file to fileDownloadCompleted, which publishes it through MediaStore on Android 10 and up or
 * through a media scan below that. QR decoding runs on an AsyncTask and returns to handleQrCode,
 * which either copies the decoded text or opens it in WebActivity.
 */
package com.rennolix.tjp.base;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.rennolix.tjp.R;
import com.rennolix.tjp.activity.web.WebActivity;
import com.rennolix.tjp.biyingniao.BynUtils;
import com.rennolix.tjp.utils.QRCodeParseUtils;
import com.rennolix.tjp.utils.Utils;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseProjectShareFragmentActivity extends BaseProjectFragmentActivity {
    /**
     * Request code 0x100 (256) marks the storage permission request, so onRequestPermissionsResult
     * can tell its answer apart; other codes go to the superclass.
     */
    public static final int REQ_PERMISSION_CODE = 0x100;
    /**
     * The scene of the next send; a timeline share sets it for its own send and resets it to the
     * chat after.
     */
    protected int mTargetScene = SendMessageToWX.Req.WXSceneSession;//0为聊天界面,1为朋友圈-朋友圈
    /**
     * Created once in onCreate; every share method sends through it.
     */
    private IWXAPI wxApi;//微信

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate runs, with the app id from resources; the false argument
        // turns off the SDK's signature check.
        wxApi = WXAPIFactory.createWXAPI(this, this.getResources().getString(R.string.wx_app_id), false);

        super.onCreate(savedInstanceState);
    }

    //跳转微信
    protected void toWeChat() {

        // Starts the launcher activity of the com.tencent.mm package directly, with NEW_TASK
        // putting it in its own task; if that package is missing, startActivity throws
        // ActivityNotFoundException.
        Intent intent = new Intent();
        ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(cmp);
        startActivity(intent);
    }

    //分享图片到微信好友
    protected void sendImageWeChat(String imagePath, String imgUrl) {
        // Both sources empty means there is nothing to send; when both are given, the local path
        // wins over the URL.
        if (TextUtils.isEmpty(imgUrl) && TextUtils.isEmpty(imagePath)) {
            showToast("图片链接错误");
            return;
        }
        Bitmap bmp = null;
        try {
            if (!TextUtils.isEmpty(imagePath)) {
                bmp = BitmapFactory.decodeFile(imagePath);
            } else if (!TextUtils.isEmpty(imgUrl)) {
                // The image is fetched synchronously on the calling thread; a bad URL or a read
                // error lands in the IOException catch, which only prints the trace and sends
                // nothing.
                URL url = new URL(imgUrl);
                try (InputStream in = url.openStream()) {
                    bmp = BitmapFactory.decodeStream(in);
                }
            }
            // Covers a file that can't be decoded and a stream that is not an image.
            if (bmp == null) {
                showToast("图片链接错误");
                return;
            }
            WXImageObject imageObject = new WXImageObject(bmp);

            WXMediaMessage msg = new WXMediaMessage();

            msg.mediaObject = imageObject;

            // The full bitmap goes into the image object, while a 120x150 filtered copy becomes
            // the thumbnail bytes.
            Bitmap bmp2 = Bitmap.createScaledBitmap(bmp, 120, 150, true);

            bmp.recycle();
            msg.thumbData = Utils.bmpToByteArray(bmp2, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("img");
            req.message = msg;
            // Read at send time, so the timeline wrappers take effect only because they set it
            // just before calling this method.
            req.scene = mTargetScene;
            wxApi.sendReq(req);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //分享图片到朋友圈
    protected void sendImageWeChatPyq(String imagePath, String imgUrl) {
        // Sets the scene for this send only; later plain sends go to the chat again.
        mTargetScene = SendMessageToWX.Req.WXSceneTimeline;
        sendImageWeChat(imagePath, imgUrl);
        mTargetScene = SendMessageToWX.Req.WXSceneSession;
    }

    //分享到微信朋友圈
    protected void sendWeChatPyq(String title, String des, String url, String imgPath, String imgUrl) {
        // Same one-send scene change as the image variant, around a normal webpage share.
        mTargetScene = SendMessageToWX.Req.WXSceneTimeline;
        sendWeChat(title, des, url, imgPath, imgUrl);
        mTargetScene = SendMessageToWX.Req.WXSceneSession;
    }

    //分享到微信
    protected void sendWeChat(String title, String des, String url, String imgPath, String imgUrl) {
        Bitmap bitmap = null;
        try {
            // The page share carries a title, a description and a link; thumbData stays null when
            // no bitmap could be made.
            WXWebpageObject webpageObject = new WXWebpageObject();
            webpageObject.webpageUrl = url;

            WXMediaMessage msg = new WXMediaMessage(webpageObject);
            msg.title = title;
            msg.description = des;
            if (!TextUtils.isEmpty(imgPath)) {
                // Thumbnail source order: local file, then remote URL, then the app icon as
                // fallback, so a thumbnail is always attempted; one that can't be read is left out.
                bitmap = Utils.extractThumbNail(imgPath, 120, 150, true);
            } else if (!TextUtils.isEmpty(imgUrl)) {
                // The decoded original is recycled right after scaling, since only the 120x150
                // copy is kept.
                URL iconUrl = new URL(imgUrl);
                try (InputStream in = iconUrl.openStream()) {
                    Bitmap bitma = BitmapFactory.decodeStream(in);
                    if (bitma != null) {
                        bitmap = Bitmap.createScaledBitmap(bitma, 120, 150, true);
                        bitma.recycle();
                    }
                }
            } else {
                // The icon is used at its resource size, without the 120x150 scaling the other two
                // sources get.
                bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.app_icon);
            }
            msg.thumbData = bitmap == null ? null : Utils.bmpToByteArray(bitmap, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            req.scene = mTargetScene;
            wxApi.sendReq(req);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a unique request id made of the type plus the current millisecond clock, such as
     * "img" followed by the millis; a null type yields the millis alone.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }


    /**
     * Copies the share text as it is; the toast appears only when copyRecommend reports success.
     */
    protected void copyLink(String shareInfo){
        if(BynUtils.copyRecommend(this,shareInfo)){
            showToast("复制成功");
        }
    }

    protected void copyLink(String shareInfo, String shareImages){
        // With a QR image path, the text copied is what the QR decodes to, found later on a
        // background task; shareInfo is not used in that branch.
        if(!TextUtils.isEmpty(shareImages)){//二维码存在
            parsePhoto(shareImages, true);
        }else {//二维码不存在
            if(BynUtils.copyRecommend(this,shareInfo)){
                showToast("复制成功");
            }
        }
    }

    /**
     * 下载采集的图片
     *
     * @param imgPath 图片地址
     * @param position 图片位置
     */
    protected void downloadGoodsImg(String imgPath, int position) {
        // From Android 10 (Q) the file goes to the app's own DCIM directory, which needs no
        // storage permission. Below that, the permission is requested and the public folder
        // prepared, without waiting for the user's answer.
        String path = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            path = getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath();
        } else {
            checkPublishPermission();
            imgFilePath();
            path = Environment.getExternalStorageDirectory() + "/tjp/img";
        }
        //单个文件下载
        final FileDownloadQueueSet queueSet = new FileDownloadQueueSet(downloadListener);
        final List<BaseDownloadTask> tasks = new ArrayList<>();
        String fileName = path + "/" + getFileName(imgPath) + getFileSuffix(imgPath);
        // The false flag makes fileName a file path, not a directory.
        tasks.add(FileDownloader.getImpl().create(imgPath)
                .setTag(0).setPath(fileName, false));
        // A failed task is retried once automatically before error is reported.
        queueSet.setAutoRetryTimes(1);
        queueSet.downloadTogether(tasks);
        // The position is set as the queue tag before start; completed passes the task's tag on as
        // the index.
        queueSet.setTag(position);
        queueSet.start();
    }

    /**
     * Shared by every download queue this activity starts. pending shows the loading dialog and
     * completed or error closes it, while progress, paused and warn leave the UI alone.
     */
    private FileDownloadListener downloadListener = new FileDownloadListener() {
        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            System.out.println("pending");
            showSweetDialogLoading("处理中...");
        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            int index = (int) task.getTag();
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            dismissInitSweetAlertDialog();
            // getPath is the full file name set in downloadGoodsImg.
            fileDownloadCompleted(task.getPath(), (int) task.getTag());
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            System.out.println("paused");
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            showToast("error=" + e.getMessage());
            dismissSweetAlertLoadingDialog();
        }

        @Override
        protected void warn(BaseDownloadTask task) {
            System.out.println("warn");
        }
    };

    /**
     * Makes the downloaded file visible in the gallery and shows a success toast. On Android 10+
     * it copies the file into a new MediaStore image row under DCIM; below that it asks the media
     * scanner to index the file where it already is.
     */
    public void fileDownloadCompleted(final String imgPath, int index) {
        //保存成功回调
        Context context = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The name comes from the local path, so a second timestamp is added:
            // ".../photo_111.jpg" becomes "photo_111_222". The row is typed image/jpeg whatever
            // the file's extension.
            String fileName = getFileName(imgPath);

            String relativePath = Environment.DIRECTORY_DCIM;
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            ContentResolver resolver = context.getContentResolver();
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            // Both streams close automatically; the copy runs in 1024-byte chunks until read
            // returns -1.
            try (OutputStream fos = resolver.openOutputStream(uri);
                 FileInputStream fis = new FileInputStream(new File(imgPath))) {
                byte[] buffer = new byte[1024];
                int count = 0;
                while ((count = fis.read(buffer)) != -1) {
                    fos.write(buffer, 0, count);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failed copy leaves no partial gallery entry and is not shown as success.
                resolver.delete(uri, null, null);
                showToast("error=" + e.getMessage());
                return;
            }
        } else {
            // Below Android 10 the file already sits in shared storage, so a scan broadcast is
            // enough to index it.
            Uri uri = Uri.fromFile(new File(imgPath));
            Intent getImageByalbum = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            context.sendBroadcast(getImageByalbum);
        }
        // Reached on both branches unless the Android 10+ copy failed.
        showToast("成功");
    }

    /**
     * 以URL中的文件名加时间戳作为文件名
     * @param url
     * @return
     */
    public String getFileName(String url) {
        // The text before the last dot of the last path segment becomes the base name; with no
        // dot, the whole segment.
        String filePath = "";
        if (url.contains("?")) {
            int last = url.lastIndexOf("?");
            String urlWithoutQuery = url.substring(0, last);
            int s = urlWithoutQuery.lastIndexOf("/");
            filePath = urlWithoutQuery.substring(s + 1);
            filePath = filePath.contains(".") ? filePath.substring(0, filePath.lastIndexOf(".")) : filePath;
        } else {
            int s = url.lastIndexOf("/");
            filePath = url.substring(s + 1);
            filePath = filePath.contains(".") ? filePath.substring(0, filePath.lastIndexOf(".")) : filePath;
        }
        // The millisecond suffix keeps repeat downloads of the same URL from sharing a name.
        filePath += "_" + System.currentTimeMillis();
        return filePath;
    }

    public String getFileSuffix(String url) {
        String expendName = "";
        try {
            if (url.contains("?")) {
                int last = url.lastIndexOf("?");
                String urlWithoutQuery = url.substring(0, last);
                // Only a dot in the last path segment starts the suffix.
                int s = urlWithoutQuery.lastIndexOf(".");
                expendName = s > urlWithoutQuery.lastIndexOf("/") ? urlWithoutQuery.substring(s + 1) : "";
            } else {
                int s = url.lastIndexOf(".");
                expendName = s > url.lastIndexOf("/") ? url.substring(s + 1) : "";
            }
            // An empty extension, as from a URL ending in "." or with no dot in its last segment,
            // falls back to png.
            if (TextUtils.isEmpty(expendName)) {
                expendName = "png";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "." + expendName;
    }

    /**
     * Creates Pictures/tjp/img on public storage when it is absent and returns the Pictures
     * directory path, not the subfolder.
     */
    public String imgFilePath() {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
        File file = new File(path + "/tjp/img");
        if (!file.exists() || !file.isDirectory()) {
            file.mkdirs();
        }
        return path;
    }

    /**
     * 检查存储读写所需要的权限
     */
    public boolean checkPublishPermission() {
        // Gathers the write and read storage permissions not yet granted. Any missing ones go into
        // one request and the method returns false at once; the answer arrives in
        // onRequestPermissionsResult.
        List<String> permissions = new ArrayList<>();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (permissions.size() != 0) {
            ActivityCompat.requestPermissions(this,
                    permissions.toArray(new String[1]),
                    REQ_PERMISSION_CODE);
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQ_PERMISSION_CODE: {
                // An empty result array, as from a cancelled request, counts as refused; on a
                // grant the picture folder is created.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    showToast("未全部授权，部分功能可能无法使用！");
                } else {
                    imgFilePath();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 解析二维码图片
     * @param path 本地图片地址
     * @param isCopyLink 是否复制链接，如果是，则，直接返回结果，如果否，返回结果不为空则打开内置浏览器，为空则弹出提示。
     */
    public void parsePhoto(String path, boolean isCopyLink) {
        // Decoding runs off the main thread; path is given to the constructor and also passed to
        // execute, but doInBackground reads the field.
        new QrCodeAsyncTask(this, path, isCopyLink).execute(path);
    }

    /**
     * Static, with a weak reference, so a pending decode does not hold the activity; if the
     * activity is gone by onPostExecute, the result is dropped. The activity must be a
     * BaseProjectShareFragmentActivity, since it is cast back to one.
     */
    static class QrCodeAsyncTask extends AsyncTask<String, Integer, String> {

        private String path;
        private boolean isCopyLink;
        private WeakReference<Activity> mWeakReference;

        public QrCodeAsyncTask(Activity activity, String path, boolean isCopyLink) {
            this.mWeakReference = new WeakReference<>(activity);
            this.path = path;
            this.isCopyLink = isCopyLink;
        }

        @Override
        protected String doInBackground(String... params) {
            return QRCodeParseUtils.syncDecodeQRCode(path);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            BaseProjectShareFragmentActivity activity = (BaseProjectShareFragmentActivity) mWeakReference.get();
            if (activity != null) {
                activity.handleQrCode(result, isCopyLink);
            }
        }
    }


    /**
     * In copy mode the decoded text goes straight to copyRecommend; otherwise empty text shows a
     * toast but still opens WebActivity with an empty value.
     */
    public void handleQrCode(String result, boolean isCopyLink) {
        if (isCopyLink) {
            if (BynUtils.copyRecommend(this, result)) {
                showToast("复制成功");
            }
        } else {
            if (TextUtils.isEmpty(result)) {
                showToast("该图片无法识别二维码");
                handleQrCodeResult("");
            } else {
                handleQrCodeResult(result);
            }
        }

    }

    public void handleQrCodeResult(String result) {
        // Passes the text under key "0" and an empty string under key "1" to jumpActivity, with
        // the flag true.
        Map<String, Object> map = new HashMap<>();
        map.put("0", result);
        map.put("1", "");
        jumpActivity(WebActivity.class, true, map);
    }
}
