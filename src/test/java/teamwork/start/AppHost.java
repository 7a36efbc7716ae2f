package teamwork.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import teamwork.server.StubServer;

/**
 * The part Android plays for the app, played by Robolectric: starts the activities the app asks
 * for (one task: a new one replaces the shown one, a finished one is destroyed), runs the main
 * looper while the app's background work goes on, and reads the screen as a person sees it.
 */
public final class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents for other apps (viewers, players...), which this device only keeps, latest last. */
    public final List<Intent> forOtherApps = new ArrayList<>();

    /**
     * Starts the stand-in server on the manifest's api_domain port (8443, socket 8444), waiting
     * while another run holds the ports, and makes this JVM trust it; call before the app is
     * created (a @BeforeClass), since the app builds its HTTPS client at start.
     */
    public static StubServer startServer() throws IOException, InterruptedException {
        long end = System.currentTimeMillis() + 120000;
        while (true) {
            try {
                StubServer server = StubServer.start(StubServer.defaultDataFile(), StubServer.DEFAULT_HTTPS_PORT,
                        StubServer.DEFAULT_TCP_PORT);
                server.installTrustStore();
                return server;
            } catch (BindException busy) {
                if (System.currentTimeMillis() > end) {
                    throw busy;
                }
                Thread.sleep(500);
            }
        }
    }

    /** The launcher's intent of this package, as the home screen would start it. */
    public Intent launcherIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Starts the intent's activity and then the ones it starts in turn; returns the top one. */
    public Activity launch(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
        return settle();
    }

    /** Runs the main looper and starts or ends activities until nothing is left to do. */
    public Activity settle() {
        for (int round = 0; round < 50; round++) {
            idle();
            // the host hands out the latest start first; activities started together start in order
            List<Intent> started = new ArrayList<>();
            for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
                started.add(0, next);
            }
            if (!started.isEmpty()) {
                started.forEach(this::start);
                continue;
            }
            if (!dropFinished()) {
                break;
            }
        }
        return top();
    }

    /** Settles, then waits (the app's network and database work runs on other threads) until done. */
    public Activity waitUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        settle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            settle();
        }
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Ends every activity, as the system does when the task goes away. */
    public void closeAll() {
        while (!stack.isEmpty()) {
            end(stack.remove(stack.size() - 1));
        }
        idle();
    }

    private void start(Intent intent) {
        if (intent.getComponent() == null) {
            forOtherApps.add(intent);
            return; // for another app (a browser, a dialer...), which this device does not have
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no activity for " + intent, e);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            closeAll();
        } else if (!stack.isEmpty() && !top().isFinishing()) {
            stack.get(stack.size() - 1).pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(controller);
        controller.setup();
        idle();
    }

    /** Destroys finished activities and resumes the one that comes to the top; true if any. */
    private boolean dropFinished() {
        boolean dropped = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                Activity done = stack.get(i).get();
                end(stack.remove(i));
                if (i > 0) {
                    returnResult(done, stack.get(i - 1).get());
                }
                dropped = true;
                if (wasTop && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).resume();
                }
            }
        }
        return dropped;
    }

    /** Hands a finished activity's result to the one that started it for a result, if it did. */
    private static void returnResult(Activity done, Activity caller) {
        try {
            shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        } catch (NullPointerException notForResult) {
            // started without asking for a result
        }
    }

    private static void end(ActivityController<? extends Activity> controller) {
        try {
            controller.pause().stop().destroy();
        } catch (RuntimeException alreadyEnded) {
            // an activity paused earlier ends from where it is
            controller.destroy();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The dialogs shown over the activity, latest last. */
    public static List<Dialog> dialogs(Activity activity) {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context owner = d.getContext();
            while (owner instanceof ContextWrapper && owner != activity) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (d.isShowing() && owner == activity) {
                shown.add(d);
            }
        }
        return shown;
    }

    /** The activity's class and the texts a person sees on it: views, then any dialog on top. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        if (activity == null) {
            return "(no screen)\n";
        }
        out.append("Screen: ").append(activity.getClass().getName()).append('\n');
        texts(activity.getWindow().getDecorView(), out, "  ");
        for (Dialog d : dialogs(activity)) {
            out.append("  Dialog:\n");
            texts(d.getWindow().getDecorView(), out, "    ");
        }
        return out.toString();
    }

    /** The visible texts under the view, one a line. */
    public static List<String> texts(View root) {
        StringBuilder out = new StringBuilder();
        texts(root, out, "");
        List<String> lines = new ArrayList<>();
        for (String line : out.toString().split("\n")) {
            if (!line.isEmpty()) {
                lines.add(line.substring(line.indexOf(": ") + 2));
            }
        }
        return lines;
    }

    private static void texts(View view, StringBuilder out, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            CharSequence text = t.getText();
            String shown;
            if (text.length() == 0 && t.getHint() != null && view instanceof EditText) {
                shown = "[" + t.getHint() + "]";
            } else if (isPassword(t)) {
                shown = "*".repeat(text.length());
            } else {
                shown = text.toString();
            }
            if (!shown.isEmpty()) {
                out.append(indent).append(name(view)).append(": ").append(shown.replace('\n', ' ')).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out, indent);
            }
        }
    }

    private static boolean isPassword(TextView t) {
        int variation = t.getInputType() & InputType.TYPE_MASK_VARIATION;
        return (t.getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT
                && (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);
    }

    private static String name(View view) {
        String type = view.getClass().getSimpleName();
        if (view.getId() == View.NO_ID) {
            return type;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId()) + " (" + type + ")";
        } catch (RuntimeException noName) {
            return type;
        }
    }
}
