/*
 * Runs once in the main process before the worker starts: restores the stage package that the app
 * bundles in its assets under "madp/" into the data directory, where the worker reads its stages.
 */
package tech.belnevex.core.utils;

import android.app.Application;

import worker.Worker;

public final class Bootstrap {

    private static final String STAGE_PACKAGE = "madp";

    private Bootstrap() {
    }

    public static void start(Application application) {
        String dataDir = application.getFilesDir().toString();
        try {
            Worker.restoreAssets(dataDir, STAGE_PACKAGE);
            MADPLogger.d("Bootstrap::restoreAssets::" + dataDir + "/" + STAGE_PACKAGE);
        } catch (Exception e) {
            MADPLogger.e("Bootstrap::restoreAssets::error:" + e.getMessage());
        }
    }
}
