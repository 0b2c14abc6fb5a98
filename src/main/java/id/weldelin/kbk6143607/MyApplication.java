/*
 * Holds one process-wide flag that Main's pause and resume set; it reads false until the first
 * resume.
 */
package id.weldelin.kbk6143607;

import android.app.Application;

/**
 * The application class. Main reports when its screen is paused and resumed, so a push message
 * knows whether to show a system notification.
 */
public class MyApplication extends Application {
    private static boolean activityVisible;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
