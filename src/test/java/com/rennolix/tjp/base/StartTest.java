/*
 * Checks that the launcher activity reaches the resumed stage, that the running application class
 * is TjpApplication, and that its onCreate has given FileDownloader the application context.
 */
package com.rennolix.tjp.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.liulishuo.filedownloader.util.FileDownloadHelper;
import com.rennolix.tjp.TjpApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherResumesWithTheDownloaderSetUp() throws Exception {
        BaseProjectShareFragmentActivity activity = Launcher.start();
        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));
        assertSame(TjpApplication.class, RuntimeEnvironment.getApplication().getClass());
        // The same instance, not just an equal context, shows that setup received the application
        // itself.
        assertSame(RuntimeEnvironment.getApplication(), FileDownloadHelper.getAppContext());
    }
}
