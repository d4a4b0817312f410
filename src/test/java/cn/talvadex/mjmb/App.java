package cn.talvadex.mjmb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Test helper: drives the app's screens as a user and Android would. */
class App {
    /**
     * The test application is the app's Data class.
     */
    static Data app() {
        return (Data) RuntimeEnvironment.getApplication();
    }

    /** Lets the main looper run until the condition holds: replies arrive from other threads. */
    static void until(BooleanSupplier condition) {
        // At most 300 rounds of 20 ms, about six seconds, before giving up.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            // Idling runs what other threads have posted to the main thread, which is where
            // replies are handled.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last run and check after the loop, so a condition met during the final sleep still
        // passes; otherwise it fails with "timed out".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Waits until the reply to what the last step sent has been handled. */
    static void settle() {
        // A fixed 400 ms of running the main looper; a reply slower than that is not waited for.
        long end = System.currentTimeMillis() + 400;
        until(() -> System.currentTimeMillis() > end);
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> open(Intent intent) {
        try {
            Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup takes the activity through create, start and resume.
            return Robolectric.buildActivity(c, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the screen the activity started last. */
    static <T extends Activity> ActivityController<T> next(Activity from) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertTrue("nothing started", started != null);
        return open(started);
    }

    /** Hands a finished screen's result back to the screen that started it for a result. */
    static void back(Activity to, Activity from) {
        // The starting screen's request is matched by the intent it sent, which is the finished
        // screen's getIntent().
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Selects an item of a screen's bottom bar. */
    static void select(Activity a, int bar, int item) {
        ((android.support.design.widget.BottomNavigationView) a.findViewById(bar)).setSelectedItemId(item);
    }

    /** Presses a dialog's button. */
    static void press(android.app.AlertDialog dialog, int which) {
        // The dialog has to be showing for its button to exist.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry of the latest dialog's list and presses its OK. */
    static void choose(int position) {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog.getListView()).performItemClick(position);
        press(dialog, android.app.AlertDialog.BUTTON_POSITIVE);
    }

    /** Types into the latest dialog's text field and presses its OK. */
    static void enter(String text) {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) findType(dialog.getWindow().getDecorView(), EditText.class)).setText(text);
        press(dialog, android.app.AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Depth-first, returning the first match; null when there is none.
     */
    static View findType(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findType(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Lays a list out tall enough to show all its rows. */
    static void layout(View v) {
        // An exact 3000 by 30000 layout, so the list builds a view for every row and getChildAt
        // reaches each of them while the rows fit in that height.
        v.measure(View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 3000, 30000);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Clicks the view showing this text. */
    static void click(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        assertTrue("no " + text, v != null);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(View v, String text) {
        // Needs an exact text match, and a view that is hidden or inside a hidden parent is
        // skipped.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Runs a step that ends the process, and returns the code System.exit was given (-1: none). */
    @SuppressWarnings("removal")
    static int exitCode(Runnable step) {
        // Stays -1 until System.exit is called.
        int[] status = {-1};
        SecurityManager old = System.getSecurityManager();
        // Every other check is allowed; checkExit records the code and throws instead of ending
        // the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        try {
            step.run();
            // The exit may come later from work posted to the main looper, so this waits for it;
            // the SecurityException then surfaces through until.
            until(() -> status[0] != -1);
        } catch (SecurityException expected) {
            // System.exit was called
        } finally {
            // Restored in every case so later tests run with the earlier manager.
            System.setSecurityManager(old);
        }
        return status[0];
    }

    /** Starts the app from its launcher activity; it opens the login screen. */
    static ActivityController<MainActivity> start() {
        // MainActivity needs the application's work object, which appears some time after start.
        until(() -> app().work != null);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Logs in on the login screen MainActivity opened, as a user, and returns to MainActivity. */
    static MJLoginActivity login(ActivityController<MainActivity> main, String user, String password) {
        ActivityController<MJLoginActivity> login = next(main.get());
        // Paused and stopped, as Android does while the login screen is in front.
        main.pause().stop();
        MJLoginActivity l = login.get();
        type(l, R.id.editdb, "MJERP");
        type(l, R.id.edituser, user);
        type(l, R.id.editpass, password);
        click(l, "登录");
        // Either a success, which finishes the login screen, or a failure, which shows a toast.
        until(() -> l.isFinishing() || org.robolectric.shadows.ShadowToast.getLatestToast() != null);
        if (l.isFinishing()) {
            // Same order as Android: restart, then the result, then resume.
            main.restart();
            back(main.get(), l);
            main.resume();
        }
        return l;
    }
}
