/*
 * The start command, not a test: it starts the app under Robolectric from the launcher activity
 * that the manifest names, with the drone stand-in (DroneStandIn) on 127.0.0.1 and the sign-in
 * stand-in (SignInStandIn) running and the app pointed at both. Each activity opens in the
 * orientation that its manifest entry asks for, and a finished activity's result goes to the
 * activity below it when that one started it for a result. After each change of screen and
 * each command it prints what the screen shows (the visible views with their texts and bounds)
 * and, where the host's native graphics load (x86_64 Linux), writes target/screen.png. It reads
 * commands from standard input until quit: tap X Y, type TEXT (into the focused field, which a
 * tap focuses), open CLASS (starts an activity of the manifest, as a device's am start does),
 * back, quit.
 * Run it with the README's start command: mvn -q test-compile exec:exec@start
 */
package standin;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    static final String HOST = "127.0.0.1";
    static final String ARCH = System.getProperty("os.arch");
    /** nativeruntime-dist-compat has its native graphics for x86_64 Linux only. */
    static final boolean PNG = System.getProperty("os.name").startsWith("Linux")
            && ("amd64".equals(ARCH) || "x86_64".equals(ARCH));

    static {
        // Before the app loads: its drone address, and Robolectric's graphics mode.
        System.setProperty("mdrone.drone.host", HOST);
        if (PNG) System.setProperty("robolectric.graphicsMode", "NATIVE");
    }

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** For each activity started for a result: its request, and the activity that made it. */
    private final Map<Activity, ShadowActivity.IntentForResult> requests = new HashMap<>();
    private final Map<Activity, Activity> requesters = new HashMap<>();
    private final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    private long clock = System.nanoTime();
    private int toasts = 0;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DroneStandIn drone = new DroneStandIn(HOST, Files.createTempDirectory("drone-sd").toFile());
        drone.start();
        SignInStandIn signIn = new SignInStandIn().start();
        System.setProperty("mdrone.server", signIn.getBaseUrl());
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) commands.add(line);
            } catch (Exception ignored) {
            }
            commands.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        System.out.println("commands: tap X Y, type TEXT, open CLASS, back, quit");
        try {
            open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            show();
            while (!stack.isEmpty()) {
                String cmd = commands.poll(50, TimeUnit.MILLISECONDS);
                step();
                if (cmd == null) {
                    if (follow()) show();
                    continue;
                }
                String[] w = cmd.trim().split("\\s+");
                if (w[0].equals("quit")) break;
                if (w[0].equals("tap") && w.length == 3) {
                    tap(Float.parseFloat(w[1]), Float.parseFloat(w[2]));
                } else if (w[0].equals("type") && w.length > 1) {
                    View focus = top().getWindow().getDecorView().findFocus();
                    if (focus instanceof EditText) ((EditText) focus).append(cmd.trim().substring(4).trim());
                    else System.out.println("(no text field has the focus)");
                } else if (w[0].equals("open") && w.length == 2) {
                    Intent intent = new Intent().setClassName(app, w[1]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (app.getPackageManager().resolveActivity(intent, 0) != null) app.startActivity(intent);
                    else System.out.println("(not an activity of the manifest: " + w[1] + ")");
                } else if (w[0].equals("back")) {
                    top().onBackPressed();
                } else {
                    System.out.println("commands: tap X Y, type TEXT, open CLASS, back, quit");
                    continue;
                }
                for (long end = System.nanoTime() + 500_000_000L; System.nanoTime() < end; ) {
                    Thread.sleep(20);
                    step();
                }
                follow();
                show();
            }
            if (stack.isEmpty()) System.out.println("== the app has closed");
        } finally {
            drone.stop();
            signIn.stop();
        }
    }

    /** Runs the main looper with Robolectric's clock following real time. */
    private void step() {
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
        clock = now;
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Sets the screen to the orientation that the manifest asks for the activity. */
    private void orient(ComponentName activity) throws Exception {
        int asked = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(activity, 0).screenOrientation;
        if (ActivityInfo.isFixedOrientationLandscape(asked)) RuntimeEnvironment.setQualifiers("+land");
        else if (ActivityInfo.isFixedOrientationPortrait(asked)) RuntimeEnvironment.setQualifiers("+port");
    }

    private void open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> prev = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (prev != null) prev.pause();
        orient(intent.getComponent());
        ActivityController<? extends Activity> next = Robolectric.buildActivity(cls, intent).setup();
        next.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        stack.add(next);
        if (prev != null) prev.stop();
    }

    /** Starts the activities the app asked for and closes those that finished; true if the screen changed. */
    private boolean follow() throws Exception {
        boolean changed = false;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            // Every start is also recorded with its request code (-1 for startActivity): take it off too.
            ShadowActivity.IntentForResult request = shadowOf(top()).getNextStartedActivityForResult();
            if (next.getComponent() == null) {
                System.out.println("(opens outside the app: " + next + ")");
                continue;
            }
            Activity by = top();
            open(next);
            if (request.requestCode >= 0) {
                requests.put(top(), request);
                requesters.put(top(), by);
            }
            changed = true;
        }
        for (int i = stack.size() - 2; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) stack.remove(i).destroy();
        }
        while (!stack.isEmpty() && top().isFinishing()) {
            ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
            done.pause();
            if (!stack.isEmpty()) {
                ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                orient(below.get().getComponentName());
                below.restart();
                ShadowActivity.IntentForResult request = requests.remove(done.get());
                if (request != null && requesters.remove(done.get()) == below.get()) {
                    shadowOf(below.get()).receiveResult(request.intent,
                            shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
                }
                below.resume();
            }
            done.stop().destroy();
            changed = true;
        }
        if (changed) step();
        return changed;
    }

    private void tap(float x, float y) {
        View root = top().getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void show() {
        if (stack.isEmpty()) return;
        View root = top().getWindow().getDecorView();
        System.out.println("== " + top().getClass().getName() + " " + root.getWidth() + "x" + root.getHeight());
        print(root, root.getWidth(), root.getHeight());
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
        if (!PNG) return;
        try {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target", "screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("png " + file.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("(no PNG: " + e + ")");
        }
    }

    /** One line per visible view that shows something: its class, id, bounds on screen and text. */
    private void print(View v, int w, int h) {
        int[] p = new int[2];
        v.getLocationOnScreen(p);
        if (v.getVisibility() != View.VISIBLE || v.getWidth() <= 0 || v.getHeight() <= 0
                || p[0] >= w || p[1] >= h || p[0] + v.getWidth() <= 0 || p[1] + v.getHeight() <= 0) return;
        boolean group = v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0;
        if (v != v.getRootView() && (!(v instanceof ViewGroup) || v.getBackground() != null)) {
            String id = v.getId() > 0 && v.getId() >>> 24 == 0x7f ? " @" + v.getResources().getResourceEntryName(v.getId()) : "";
            String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
            System.out.println(v.getClass().getSimpleName() + id + " [" + p[0] + "," + p[1] + " "
                    + v.getWidth() + "x" + v.getHeight() + "]" + text);
        }
        if (group) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), w, h);
        }
    }
}
