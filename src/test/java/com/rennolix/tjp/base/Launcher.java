/*
 * Finds the activity the manifest marks as launcher, checks that it extends
 * BaseProjectShareFragmentActivity, and builds it with Robolectric through create, start and
 * resume, so tests use whatever class the manifest names.
 */
package com.rennolix.tjp.base;

import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the device does: the launcher intent of its manifest. */
final class Launcher {
    static BaseProjectShareFragmentActivity start() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends BaseProjectShareFragmentActivity> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(BaseProjectShareFragmentActivity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
