/*
 * Copies text to the system clipboard as a plain-text clip with no label, and reports whether
 * anything was copied.
 */
package com.rennolix.tjp.biyingniao;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

public class BynUtils {
    /**
     * 复制到剪贴板
     *
     * @return false when there is no text to copy
     */
    public static boolean copyRecommend(Context context, String text) {
        // Null and empty text both return early and leave the clipboard untouched.
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        return true;
    }
}
