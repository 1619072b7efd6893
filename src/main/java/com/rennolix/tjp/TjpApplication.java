/*
 * Sets up FileDownloader with the application context once, when the app process starts.
 */
package com.rennolix.tjp;

import android.app.Application;

import com.liulishuo.filedownloader.FileDownloader;

public class TjpApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FileDownloader.setup(this);
    }
}
