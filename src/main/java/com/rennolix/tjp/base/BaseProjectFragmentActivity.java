/*
 * Gives screens shared helpers: short toasts, one progress dialog that can't be cancelled, and
 * jumps to another activity that carry a map of extras. The dialog is created by the first show
 * call and kept in a field, so the dismiss methods do nothing before that first show.
 */
package com.rennolix.tjp.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.Toast;

import java.io.Serializable;
import java.util.Map;

public abstract class BaseProjectFragmentActivity extends Activity {
    private ProgressDialog loadingDialog;//加载框

    protected void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    protected void showSweetDialogLoading(String msg) {
        // Created once and reused, so repeated calls change the message of the same dialog.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.setMessage(msg);
        loadingDialog.show();
    }

    protected void dismissSweetAlertLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    protected void dismissInitSweetAlertDialog() {
        dismissSweetAlertLoadingDialog();
    }

    /**
     * Starts cls with each map entry as an extra under its own key; isFinish closes this screen
     * after the jump.
     */
    protected void jumpActivity(Class<?> cls, boolean isFinish, Map<String, Object> map) {
        Intent intent = new Intent(this, cls);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // Each value must be Serializable; any other type throws ClassCastException at this
            // cast.
            intent.putExtra(entry.getKey(), (Serializable) entry.getValue());
        }
        startActivity(intent);
        if (isFinish) {
            finish();
        }
    }
}
