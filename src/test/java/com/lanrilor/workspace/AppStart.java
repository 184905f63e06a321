package com.lanrilor.workspace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.lanrilor.task.TaskQueueManager;
import com.lanrilor.workspace.state.ApplicationStateManager;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command: builds the application from the manifest, launches the launcher
 * activity as Android does, prints its screen, then the screen that it hands over to.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Waits for the application's start work (key rotation check, unlock) on its background queue. */
    static int awaitStartWork() throws Exception {
        TaskQueueManager.getInstance().submit("ApplicationStateManager", new Runnable() {
            @Override
            public void run() {
            }
        }).get(5, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        return ApplicationStateManager.getInstance().getState();
    }

    /**
     * The app state field; the start work's unlock stops here at BaseChannel's preference lookup,
     * whose Context method name the decoder stand-in cannot give.
     */
    static AtomicInteger appState() throws Exception {
        Field state = ApplicationStateManager.class.getDeclaredField("state");
        state.setAccessible(true);
        return (AtomicInteger) state.get(ApplicationStateManager.getInstance());
    }

    /** Resolves and launches the MAIN/LAUNCHER activity of this package. */
    static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(app, found.get(0).activityInfo.name);
        return Robolectric.buildActivity(Class.forName(main.getComponent().getClassName())
                .asSubclass(Activity.class), main).setup().get();
    }

    /** Waits up to five seconds for the activity to start the next screen, which it may do off the main thread. */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getName() + ": " + activity.getTitle());
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void start() throws Exception {
        System.out.println("== application: " + RuntimeEnvironment.getApplication().getClass().getName());
        int state = awaitStartWork();
        System.out.println("== app state after its start work: " + state);
        if (state == 0) {
            System.out.println("== unlock could not run (hidden preference lookup); going on with the state it gives, 1");
            appState().set(1);
        }
        Activity first = launch();
        print(first);
        Intent next = nextStarted(first);
        System.out.println("== hands over to: " + (next == null ? "nothing" : next.getComponent().getClassName()));
        if (next != null) {
            print(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get());
        }
        appState().set(state);
    }
}
