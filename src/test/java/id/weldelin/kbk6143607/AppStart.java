/*
 * Drives the app under Robolectric from its launcher activity, following each activity it starts
 * and printing the visible texts of every screen, toast and dialog. run resolves the launch intent
 * and builds it with show, then loops for up to a minute: it advances the main looper, prints any
 * new toast or showing dialog, and moves on to the next started activity. The loop ends when the
 * current activity finishes without starting another, or when the minute runs out. texts walks a
 * view tree depth first to gather what is printed.
 */
package id.weldelin.kbk6143607;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as a phone would, here under Robolectric: the manifest's launcher activity, then
 * each screen it opens, printing what each shows (texts, toasts, dialogs) until the app ends.
 * Not one of the tests: run it with the README's start command, against a running backend.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        // The package manager resolves the manifest's launcher activity; show needs that intent's
        // component, so an app with no launcher entry fails here.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = show(intent);
        Toast lastToast = null;
        Dialog lastDialog = null;
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // idleFor runs main-looper tasks due within 200 ms of shadow time, while the real
            // sleep gives background threads, such as network calls, time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
            if (ShadowToast.getLatestToast() != lastToast) {
                lastToast = ShadowToast.getLatestToast();
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != lastDialog && dialog != null && dialog.isShowing()) {
                lastDialog = dialog;
                System.out.println("  dialog: " + texts(dialog.getWindow().getDecorView()));
            }
            // getNextStartedActivity removes the intent it returns, so each start is followed
            // once, and only the newest activity is watched afterwards.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                activity = show(next);
            } else if (activity.isFinishing()) {
                System.out.println("[" + activity.getClass().getSimpleName() + " closed: the app ends]");
                return;
            }
        }
    }

    private static Activity show(Intent intent) throws Exception {
        // The intent must name an explicit component; the class is loaded by that name and must
        // extend Activity.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        System.out.println("[" + screen.getSimpleName() + "] " + texts(activity.getWindow().getDecorView()));
        return activity;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A GONE or INVISIBLE view drops out with its whole subtree; a Button, being a TextView,
        // counts with its label.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
