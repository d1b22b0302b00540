package com.evdevik.android.taxi.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdevik.android.entity.Driver;
import com.evdevik.android.taxi.driver.user.MyOffDuty;
import com.evdevik.android.taxi.driver.user.MyOnDuty;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.concurrent.Callable;

import standin.Backend;
import standin.Dispatch;

/**
 * The host's part for tests and AppStart: starts the stand-ins, lets bindService reach a running
 * ServiceLocation (Robolectric creates no service by itself), starts ActivityMain, and waits for
 * the app's background work while running the main looper.
 */
public final class Host {

    /** The controller of the ActivityMain main() started last (a test pauses, resumes or recreates it). */
    public static ActivityController<ActivityMain> controller;

    private Host() {
    }

    /**
     * Starts the server stand-ins (once per run) and the app's service, and waits until the
     * service's dispatch client has connected (the dispatch stand-in then pushes to it) and the
     * app counts as in the foreground.
     */
    public static ServiceLocation start() {
        Backend.start();
        // Done before the service starts, so the new service logs in to chat through a new
        // manager.
        forgetChat();
        final Dispatch dispatch = Dispatch.start();
        // Counted before the service exists, so the wait below needs a connection made by this
        // service, not an earlier one.
        final int connections = dispatch.connections();
        DriverApp app = (DriverApp) RuntimeEnvironment.getApplication();
        ServiceLocation service = Robolectric.buildService(ServiceLocation.class).create().get();
        // Without this, ActivityMain's bindService never connects and mBound stays false.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceLocation.class),
                service.onBind(null));
        // Earlier tests' apps keep polling whether the app is in the foreground, and between tests
        // they find no process and write "background": wait until a poll has seen this test's.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dispatch.connections() > connections && !DriverApp.isBackgroundStatic;
            }
        });
        return service;
    }

    /** ActivityMain as the app opens it, with its service bound. */
    public static ActivityMain main() {
        start();
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        final ActivityMain activity = controller.get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.mBound;
            }
        });
        return activity;
    }

    /**
     * ActivityMain with this driver logged in, as the login screen leaves it (the driver is added
     * to the backend stand-in with the password "123456" if it isn't there), showing the off-duty
     * home.
     */
    public static ActivityMain loggedIn(String phone) {
        Backend backend = Backend.start();
        JSONObject json = backend.drivers.get(phone);
        // A driver added by an earlier call is reused, so the phone keeps the same driver id.
        if (json == null) {
            json = backend.addDriver(phone, "123456");
        }
        ActivityMain activity = main();
        Driver driver = new Driver(json);
        activity.setCurDriver(driver);
        // Saved as well as set, so a later main() opens on this driver's home.
        activity.saveDriverToLocal(driver);
        activity.replaceFragment(new MyOffDuty());
        waitForTop(activity, MyOffDuty.class);
        return activity;
    }

    /**
     * Each test has its own app, but OpenFireManager is a process-wide singleton: log the last
     * test's one out of the chat server and forget it.
     */
    private static void forgetChat() {
        OpenFireManager old = OpenFireManager.getInstance();
        if (old != null) {
            // Logged out before it is dropped, so the old manager does not stay logged in
            // alongside the new one.
            old.logoutOpenfire();
            try {
                // The field is found by name and must match OpenFireManager's. A failure stops the
                // test rather than letting two tests share chat state.
                java.lang.reflect.Field field = OpenFireManager.class.getDeclaredField("uniqueInstance");
                field.setAccessible(true);
                field.set(null, null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Waits until ServiceLocation has logged the activity's driver in to the chat server
     * (stubs/prosody) and returns the chat manager.
     */
    public static OpenFireManager chat(ActivityMain activity) {
        final OpenFireManager manager = OpenFireManager.getInstance(activity.mService);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return manager.isLoginOpenfire;
            }
        });
        return manager;
    }

    /** Opens a screen through the title bar's menu (菜单), as the driver does. */
    public static void openFromMenu(ActivityMain activity, String name) {
        activity.findViewById(R.id.btn_title_menu).performClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The name must match a menu item exactly; otherwise indexOf gives -1.
        menu.clickOnItem(Arrays.asList(menu.getItems()).indexOf(name));
    }

    /**
     * ActivityMain with this driver logged in and gone on duty as the driver goes: "go to work" on
     * the off-duty home, whose on-duty frame the dispatch stand-in answers, opens the on-duty home.
     */
    public static ActivityMain onDuty(String phone) {
        ActivityMain activity = loggedIn(phone);
        activity.findViewById(R.id.btn_go_to_work).performClick();
        waitForTop(activity, MyOnDuty.class);
        return activity;
    }

    /** Runs the main looper until the condition holds (at most thirty seconds). */
    public static void waitFor(Callable<Boolean> condition) {
        // Wall clock, because the Robolectric clock moves only when told to.
        long end = System.currentTimeMillis() + 30000;
        try {
            while (true) {
                // Runs the main-looper tasks now due, including ones posted by background threads,
                // before each check.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                // Gives background threads real time between rounds.
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            // Timeouts and failed assertions inside the condition pass through unchanged. Any
            // other exception becomes an AssertionError.
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The fragment shown on top of ActivityMain (Glide's own view-less fragment left out). */
    public static Fragment top(ActivityMain activity) {
        Fragment top = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // The last match wins: fragments are listed in the order they were added, so the last
            // one shown in main_content is the top. Entries can be null.
            if (f != null && f.isAdded() && !f.isHidden() && f.getId() == R.id.main_content) {
                top = f;
            }
        }
        return top;
    }

    /** Waits until a fragment of this class is on top of ActivityMain and returns it. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T waitForTop(final ActivityMain activity, final Class<T> type) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return type.isInstance(top(activity));
            }
        });
        // The cast holds because the wait above has just checked the type.
        return (T) top(activity);
    }

    /** The text of every shown TextView (buttons and fields included) under the view, in order. */
    public static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString().trim();
    }

    public static String text(Activity activity) {
        return text(activity.getWindow().getDecorView());
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts add nothing, so the result has no blank lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
