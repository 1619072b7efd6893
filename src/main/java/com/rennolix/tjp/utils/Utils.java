package com.rennolix.tjp.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class Utils {
    /**
     * The bitmap as JPEG bytes, small enough for a WeChat thumbnail; needRecycle frees the bitmap.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
        // Recycling here is fine: the JPEG bytes are already in output.
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }

    /**
     * A width x height thumbnail of the image file: crop fills the size and cuts the overhang from
     * the middle; without it the whole image is scaled to fit inside. Null if the file can't be
     * read.
     */
    public static Bitmap extractThumbNail(String path, int width, int height, boolean crop) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Decodes no more pixels than the thumbnail needs.
        options.inSampleSize = Math.max(1, Math.min(options.outWidth / width, options.outHeight / height));
        options.inJustDecodeBounds = false;
        Bitmap source = BitmapFactory.decodeFile(path, options);
        if (source == null) {
            return null;
        }
        float scaleX = (float) width / source.getWidth();
        float scaleY = (float) height / source.getHeight();
        // For 200 x 150 into 120 x 150: crop takes max(0.6, 1) = 1 and keeps 200 x 150, while
        // fitting takes 0.6 and gives 120 x 90.
        float scale = crop ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        // Math.max(1, ...) keeps a very thin image from rounding to a zero side.
        Bitmap scaled = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
                Math.max(1, Math.round(source.getHeight() * scale)), true);
        // createScaledBitmap can hand back the source itself, which must then stay alive.
        if (scaled != source) {
            source.recycle();
        }
        if (!crop) {
            return scaled;
        }
        // The overhang is split evenly, e.g. 200 - 120 = 80 cuts 40 from each side.
        Bitmap thumb = Bitmap.createBitmap(scaled, (scaled.getWidth() - width) / 2,
                (scaled.getHeight() - height) / 2, width, height);
        if (thumb != scaled) {
            scaled.recycle();
        }
        return thumb;
    }
}
