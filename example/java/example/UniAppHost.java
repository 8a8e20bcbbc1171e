/*
 * A parameterized Robolectric test that replays each calls file against the real VisPlugin while
 * playing both the uni-app runtime and the Android system around it. run opens the server, host
 * activity and module, feeds every line to line, and always closes. line either records a system
 * answer (pick, permission, scan), acts for the user or the page, or calls a plug-in method by
 * reflection. It then settles: step advances the main looper with real time and, on each pass,
 * builds started activities and services, finishes screens, answers permissions, launches
 * full-screen notifications and reports toasts, until nothing changes for the quiet time. The
 * screens stack (host at index 0), the queued answers and the printed list are the state these
 * methods share.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.alipay.android.phone.scancode.export.adapter.MPScan;
import com.brasalio.vis_mobile.VisPlugin;
import com.weiyi.vismed.VisPandoraEntryActivity;

import cn.jpush.android.service.JPushMessageReceiver;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;
import meetingserver.MeetingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The uni-app host's part (README "Start"). It plays the uni-app runtime and the Android system
 * around the real VisPlugin: starts the meeting-server stand-in, creates the host activity and the
 * module with one UniSDKInstance in both instance fields, makes each call of a calls file, prints
 * every callback payload and global event, builds each activity and service the plug-in starts to
 * resumed, answers activity results and permission requests as the system would, hands the
 * results to the module as the runtime does, and saves a PNG of each resumed screen under
 * target/screens/NAME/. Tests use the same class to join the plug-in.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UniAppHost {
    /**
     * Each step sleeps this long before advancing the looper, so a 1500 ms quiet window spans at
     * most about 75 steps.
     */
    private static final long STEP_MS = 20;

    /**
     * The name pattern makes each test case carry its calls file path.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> callsFiles() {
        // The calls property may name a directory or one file; a single file is used as given,
        // whatever its extension.
        File f = new File(System.getProperty("calls", "example/calls"));
        File[] files = f.isDirectory() ? f.listFiles((d, n) -> n.endsWith(".calls")) : new File[]{f};
        // Sorting by path gives a stable order, for example a.calls before b.calls.
        Arrays.sort(files);
        List<Object[]> list = new ArrayList<>();
        for (File file : files) list.add(new Object[]{file.getPath()});
        return list;
    }

    /**
     * Injected by the runner with the path from callsFiles for this run.
     */
    @ParameterizedRobolectricTestRunner.Parameter
    public String callsFile;

    /** One built activity: its controller, who started it and with which request code. */
    private static final class Screen {
        /**
         * Drives the lifecycle of this screen; pause, stop, restart, resume and destroy all go
         * through it.
         */
        final ActivityController<? extends Activity> controller;
        final Activity activity;
        /**
         * The screen that was on top when this one started, which is where its result goes; null
         * only for the host.
         */
        final Screen starter;
        final Intent intent;
        /**
         * A value of -1 means the screen was not started for a result, so finished hands nothing
         * back.
         */
        final int requestCode;
        /**
         * The last permission request already answered, so later steps do not answer the same
         * request again.
         */
        ShadowActivity.PermissionsRequest answered;
        /**
         * Set only when an opaque activity covered this screen, so finished restarts it before
         * resuming.
         */
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller, Screen starter, Intent intent, int requestCode) {
            this.controller = controller;
            this.activity = controller.get();
            this.starter = starter;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /**
     * Every printed callback, event, return and throw line; settle compares its size to notice
     * work done on other threads, hence the synchronized list.
     */
    public final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    /** Every payload in order, as {name, payload}. */
    public final List<Object[]> payloads = Collections.synchronizedList(new ArrayList<>());
    /** How long a line is played on after nothing more happens. */
    public long quietMs = 1500;
    public MeetingServer server;
    public VisPlugin plugin;
    public Activity host;
    public Application app;
    /**
     * A stack of built activities: index 0 is the host and is never finished here, and the last
     * entry is the top screen.
     */
    private final List<Screen> screens = new ArrayList<>();
    /**
     * One controller per service class, so a second start reuses the created service instead of
     * building another.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * An identity set, so each notification object is reported and launched once, however often
     * the manager still lists it.
     */
    private final Set<Notification> notified = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    /**
     * Download file path mapped to the length last reported, so reportFiles prints only new or
     * resized files.
     */
    private final Map<String, Long> savedFiles = new HashMap<>();
    /**
     * Captured when the test object is built, before the plug-in's SDK can install its own default
     * handler.
     */
    private final Thread.UncaughtExceptionHandler jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * The uni-app runtime's JS thread; call posts uiThread = false methods to it through js.
     */
    private HandlerThread jsThread;
    private Handler js;
    private File screensDir;
    /**
     * lineNo counts only non-comment lines and prefixes screenshot names; toasts is the toast
     * count already reported.
     */
    private int lineNo, toasts;
    /**
     * Start of the real-time interval that the next step adds to the looper's clock.
     */
    private long lastStep = System.currentTimeMillis();
    /**
     * The last saved screenshot; an identical new one is not written again.
     */
    private Bitmap lastShot;
    // the system's side, set by @ lines
    private final ArrayDeque<List<String>> picks = new ArrayDeque<>();
    /**
     * Keyed by the full permission name; a permission with no entry is granted.
     */
    private final Map<String, Boolean> permissionAnswers = new HashMap<>();

    @Test
    public void run() throws Exception {
        // For example, example/calls/join.calls gives the name join, which names the screens
        // folder.
        String name = new File(callsFile).getName().replaceFirst("\\.calls$", "");
        open(new File(System.getProperty("data", "stubs/meetingserver/meetings.json")), name);
        try {
            System.out.println("== " + callsFile + " (server " + server.baseUrl() + ")");
            // Lines run strictly in order; close runs in finally, so the server stops even when a
            // line throws.
            for (String line : Files.readAllLines(new File(callsFile).toPath(), StandardCharsets.UTF_8)) {
                line(line);
            }
        } finally {
            close();
        }
    }

    /** Starts the server with the data file, the host activity and the module. */
    public void open(File dataFile, String name) throws Exception {
        // Each run starts from an empty folder, so screenshots and the log are this run's only.
        screensDir = new File("target/screens/" + name);
        screensDir.mkdirs();
        for (File old : screensDir.listFiles()) old.delete();
        // Robolectric's log output goes to logcat.txt with autoflush, so the file is complete even
        // if the run fails.
        ShadowLog.stream = new PrintStream(new FileOutputStream(new File(screensDir, "logcat.txt")), true, "UTF-8");
        server = MeetingServer.start(dataFile);
        app = RuntimeEnvironment.getApplication();
        // a fresh process: no FileProvider roots kept from an earlier run in this JVM
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // the device: its id and its ringtone
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a1e2b7d4086");
        // Registers the default ringtone with a 30000 ms duration and no preparation delay, so a
        // MediaPlayer on that URI can be prepared and played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        // the system's MediaStore: files inserted into Downloads land in the public folder
        Robolectric.setupContentProvider(MediaStoreFiles.class, MediaStore.AUTHORITY);
        // Started before the module gets any call, since call posts uiThread = false methods to
        // this looper.
        jsThread = new HandlerThread("uni-app JS");
        jsThread.start();
        js = new Handler(jsThread.getLooper());
        // setup drives the host through create, start and resume, as a launched entry activity
        // would be.
        ActivityController<VisPandoraEntryActivity> hostController = Robolectric.buildActivity(VisPandoraEntryActivity.class).setup();
        host = hostController.get();
        // The host joins the stack with request code -1; step, deliver and answerPermissions treat
        // index 0 as the host and route its results through the module.
        screens.add(new Screen(hostController, null, host.getIntent(), -1));
        UniSDKInstance instance = new UniSDKInstance(host);
        instance.setGlobalEventListener((event, params) -> print("event", event, params));
        plugin = new VisPlugin();
        // Both instance fields get the same instance, so code reading either one sees the same
        // host and global event listener.
        plugin.mUniSDKInstance = instance;
        plugin.mWXSDKInstance = instance;
        // Lets the host's start-up work finish (200 ms quiet, 2 s at most) before the first line
        // runs.
        settle(200, 2000);
    }

    public void close() {
        // The module is destroyed while the server still answers; the JS thread quits safely, so
        // tasks already posted still run.
        plugin.onActivityDestroy();
        server.stop();
        jsThread.quitSafely();
    }

    /** One line of a calls file: a call, a line for the system's or user's side, or a comment. */
    public void line(String text) throws Exception {
        // Blank lines and lines starting with # neither count for lineNo nor settle.
        String line = text.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        // Placeholders are filled before the line is printed, so the log shows the real values,
        // such as the server's base URL and the current time in milliseconds for {now}.
        line = line.replace("{base}", server.baseUrl()).replace("{cache}", app.getCacheDir().getAbsolutePath())
                .replace("{now}", String.valueOf(System.currentTimeMillis()));
        lineNo++;
        // Splits into command and argument text: "joinMeeting {"id":1}" gives joinMeeting and
        // {"id":1}.
        String[] parts = line.split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1].trim() : "";
        System.out.println("> " + line);
        long quiet = quietMs;
        switch (parts[0]) {
            // Each @pick queues one answer for one later picker; "@pick none" queues an empty
            // list, which cancels that picker. Like @permission and @scan, it returns without
            // settling or taking a screenshot.
            case "@pick": picks.add(rest.equals("none") ? Collections.emptyList() : Arrays.asList(rest.split("\\s+"))); return;
            case "@permission": {
                String[] p = rest.split("\\s+");
                // "@permission CAMERA no" stores android.permission.CAMERA as declined; a name
                // with a dot is kept whole, and any second word but no grants.
                permissionAnswers.put(p[0].contains(".") ? p[0] : "android.permission." + p[0], !p[1].equals("no"));
                return;
            }
            // "@scan none" clears the code, so the scanner sees nothing.
            case "@scan": MPScan.codeInView = rest.equals("none") ? null : rest; return;
            case "@push": push(JSON.parseObject(rest)); break;
            case "@tap": tap(rest); break;
            case "@js": pageCalls(rest); break;
            // "@wait 2.5" plays on for 2500 ms of quiet; the limit below then becomes 30000 ms.
            case "@wait": quiet = (long) (Double.parseDouble(rest) * 1000); break;
            default: call(parts[0], rest);
        }
        // The limit is at least 30 s and stretches to a longer quiet time when one is asked for.
        settle(quiet, Math.max(quiet, 30000));
        // The label is the command without its @, for example tap for @tap.
        snapshot(parts[0].replace("@", ""));
    }

    /** Calls the module's @UniJSMethod NAME with the JSON arguments (an object, or an array of them). */
    public Object call(String name, String json) throws Exception {
        Method method = null;
        // When several annotated methods share the name, the last one listed is used.
        for (Method m : VisPlugin.class.getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(UniJSMethod.class)) method = m;
        }
        if (method == null) throw new IllegalArgumentException("no @UniJSMethod " + name);
        Object parsed = json.isEmpty() ? null : JSON.parse(json);
        // No text gives no arguments, a JSON array gives one argument per element, and anything
        // else is one argument: '[{"a":1},"x"]' gives two, '{"a":1}' gives one.
        List<Object> jsArgs = parsed instanceof JSONArray ? (JSONArray) parsed : parsed == null ? new ArrayList<>() : Collections.singletonList(parsed);
        Class<?>[] types = method.getParameterTypes();
        int callbacks = 0;
        // The callback count decides how callbacks are named in print and last.
        for (Class<?> t : types) if (t == UniJSCallback.class) callbacks++;
        Object[] args = new Object[types.length];
        int js = 0, cb = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == UniJSCallback.class) {
                // A lone callback is named after the method; several become NAME/1, NAME/2 in
                // parameter order.
                String cbName = callbacks == 1 ? name : name + "/" + (++cb);
                args[i] = (UniJSCallback) data -> print("callback", cbName, data);
            } else {
                // Other parameters take the JS arguments in order, converted by fastjson to the
                // parameter type; missing ones are null.
                args[i] = js < jsArgs.size() ? TypeUtils.castToJavaBean(jsArgs.get(js++), types[i]) : null;
            }
        }
        final Method m = method;
        // One-element arrays carry the result and exception out of the lambda, which may run on
        // the JS thread.
        Object[] result = new Object[1];
        Exception[] error = new Exception[1];
        Runnable invoke = () -> {
            try {
                result[0] = m.invoke(plugin, args);
            } catch (Exception e) {
                error[0] = e;
            }
        };
        // uiThread methods run right here, on the thread that owns the Robolectric main looper.
        if (method.getAnnotation(UniJSMethod.class).uiThread()) {
            invoke.run();
        } else {
            // the runtime runs uiThread = false methods on its JS thread
            CountDownLatch done = new CountDownLatch(1);
            this.js.post(() -> {
                invoke.run();
                done.countDown();
            });
            // Waiting through until keeps stepping the main looper, so a JS-thread method that
            // posts to the main thread and waits for it can still finish.
            until(() -> done.getCount() == 0, 60000);
        }
        // the JVM keeps its own handler: Bugly's, installed by the SDK's init, would end it on a background thread's exception
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
        if (error[0] != null) {
            // Reflection wraps the method's own exception, so its cause is what gets printed.
            Throwable cause = error[0].getCause() != null ? error[0].getCause() : error[0];
            print("threw", name, String.valueOf(cause));
            cause.printStackTrace(System.out);
        }
        // A non-void method's result is printed as a return line even when it is null.
        if (method.getReturnType() != void.class) print("return", name, result[0]);
        return result[0];
    }

    private void print(String kind, String name, Object payload) {
        // A threw payload is already text; every other payload is printed as fastjson JSON.
        String line = kind + " " + name + ": " + (kind.equals("threw") ? payload : JSON.toJSONString(payload));
        payloads.add(new Object[]{name, payload});
        printed.add(line);
        System.out.println(line);
    }

    /** The latest payload given to the callback or event NAME, or null. */
    public Object last(String name) {
        // Iterating a synchronized list needs its lock, since callbacks may add payloads from
        // other threads meanwhile.
        synchronized (payloads) {
            for (int i = payloads.size() - 1; i >= 0; i--) if (payloads.get(i)[0].equals(name)) return payloads.get(i)[1];
        }
        return null;
    }

    /** Runs the main looper (its clock following real time) and plays the system until cond holds. */
    public boolean until(BooleanSupplier cond, long maxMs) throws Exception {
        // A condition already true returns at once with no step; a timeout returns false instead
        // of throwing.
        long end = System.currentTimeMillis() + maxMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            step();
        }
        return true;
    }

    /** Plays on until nothing has happened for quietMs (at most maxMs). */
    public void settle(long quietMs, long maxMs) throws Exception {
        // The quiet window restarts whenever a step reports a change or a new line is printed;
        // with quiet 1500 and max 30000, a line stops 1.5 s after the last activity or after 30 s.
        long end = System.currentTimeMillis() + maxMs, last = System.currentTimeMillis();
        int seen = printed.size();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - last < quietMs) {
            if (step() || printed.size() != seen) {
                seen = printed.size();
                last = System.currentTimeMillis();
            }
        }
        // Files saved during the line are reported once the line has settled.
        reportFiles();
    }

    private boolean step() throws Exception {
        Thread.sleep(STEP_MS);
        long now = System.currentTimeMillis();
        // the main looper's clock follows real time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, Math.min(now - lastStep, 200))));
        lastStep = now;
        boolean changed = false;
        ShadowActivity.IntentForResult started;
        // Each start is handed to start, which treats the current top screen as the starter.
        while ((started = shadowOf(host).getNextStartedActivityForResult()) != null) {
            // Keeps the application's record of started activities in step with the one just
            // taken.
            shadowOf(app).getNextStartedActivity();
            start(started.intent, started.requestCode);
            changed = true;
        }
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            changed = true;
            // An intent without a component, or naming a class that is not loaded here, is dropped
            // but still counts as a change.
            String cls = service.getComponent() == null ? null : service.getComponent().getClassName();
            if (cls == null || !exists(cls)) continue;
            System.out.println("  service " + cls + " started");
            ServiceController<? extends Service> c = services.get(cls);
            if (c == null) {
                // Created once per class; later starts of the same class reuse this controller.
                c = Robolectric.buildService(Class.forName(cls).asSubclass(Service.class), service).create();
                services.put(cls, c);
            }
            c.withIntent(service).startCommand(0, services.size());
        }
        // Services stopped through stopService are destroyed and forgotten, so a later start
        // creates them anew.
        while ((service = shadowOf(app).getNextStoppedService()) != null) {
            changed |= stopService(service.getComponent() == null ? null : service.getComponent().getClassName());
        }
        // A copy of the keys, since stopService removes entries while looping.
        for (String cls : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(cls).get()).isStoppedBySelf()) changed |= stopService(cls);
        }
        // A copy, since finished removes screens; the host at index 0 is never finished here, and
        // each other screen is either finished or has its permission requests answered.
        for (Screen s : new ArrayList<>(screens)) {
            if (s != screens.get(0) && (s.activity.isFinishing() || s.activity.isDestroyed())) {
                finished(s);
                changed = true;
            } else {
                changed |= answerPermissions(s);
            }
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // add returns false for a notification already seen, so each one is printed only once.
            if (!notified.add(n)) continue;
            changed = true;
            System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            // an incoming call's full-screen intent is launched as on a locked device
            if (n.fullScreenIntent != null) {
                // Sending the full-screen intent records an activity start, which is then built
                // like any other start, with no request code.
                n.fullScreenIntent.send();
                shadowOf(app).getNextStartedActivity();
                start(shadowOf(host).getNextStartedActivityForResult().intent, -1);
            }
        }
        // Only the latest text is printed, so two toasts within one step show as one line.
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        return changed;
    }

    private boolean stopService(String cls) {
        // Unknown or null classes return false, so they do not count as a change.
        ServiceController<? extends Service> c = cls == null ? null : services.remove(cls);
        if (c == null) return false;
        System.out.println("  service " + cls + " stopped");
        c.destroy();
        return true;
    }

    /**
     * Classes absent from this classpath belong to other apps or the system, and their intents go
     * to system instead.
     */
    private static boolean exists(String cls) {
        try {
            Class.forName(cls);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private Screen topScreen() {
        return screens.get(screens.size() - 1);
    }

    /** The activity on top. */
    public Activity top() {
        return topScreen().activity;
    }

    /** An activity started by the top screen: built to resumed if it is the app's, else answered as the system. */
    private void start(Intent intent, int requestCode) throws Exception {
        // The starter is paused before the new activity is built, matching the order a real launch
        // uses.
        Screen starter = topScreen();
        String cls = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        if (cls == null || !exists(cls)) {
            system(starter, intent, requestCode);
            return;
        }
        System.out.println("  start " + cls + (requestCode >= 0 ? " for result " + requestCode : ""));
        starter.controller.pause();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), intent);
        Screen s = new Screen(c, starter, intent, requestCode);
        screens.add(s);
        try {
            // If setup throws, the screen is dropped and the starter resumed, so the stack looks
            // as it did before the start.
            c.setup();
        } catch (RuntimeException e) {
            System.out.println("  " + cls + " threw on start:");
            e.printStackTrace(System.out);
            screens.remove(s);
            starter.controller.resume();
            return;
        }
        // Only an opaque activity that is still running stops the one below; a translucent one
        // leaves it paused but visible.
        TypedArray a = s.activity.obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        if (!a.getBoolean(0, false) && !s.activity.isFinishing()) {
            starter.controller.stop();
            starter.stopped = true;
        }
        a.recycle();
        if (!s.activity.isFinishing()) {
            System.out.println("  " + cls + " resumed");
            // Runs the work posted during setup before the screenshot is taken.
            shadowOf(Looper.getMainLooper()).idle();
            snapshot("resumed");
        }
    }

    /** A finished activity: destroyed, its result handed to its starter, the screen below resumed. */
    private void finished(Screen s) throws Exception {
        // Only removing the top screen resumes another screen; a screen finishing underneath
        // leaves the top as it is.
        boolean wasTop = s == topScreen();
        screens.remove(s);
        // The result is read before destroy, from what the activity set with setResult.
        int code = shadowOf(s.activity).getResultCode();
        Intent data = shadowOf(s.activity).getResultIntent();
        // The lifecycle calls are skipped if the activity already destroyed itself.
        if (!s.activity.isDestroyed()) s.controller.pause().stop().destroy();
        System.out.println("  " + s.activity.getClass().getName() + " finished" + (s.requestCode >= 0 ? " with result " + code : ""));
        // The result goes back only when one was asked for and the starter is still on the stack.
        if (s.requestCode >= 0 && screens.contains(s.starter)) deliver(s.starter, s.intent, s.requestCode, code, data);
        if (wasTop) {
            Screen t = topScreen();
            // A stopped screen is restarted first, so it goes through restart and start before
            // resume.
            if (t.stopped) t.controller.restart();
            t.stopped = false;
            t.controller.resume();
        }
    }

    /** An activity result, to the host through the module (as the uni-app runtime does), else to the activity. */
    private void deliver(Screen to, Intent request, int requestCode, int code, Intent data) {
        // The host's results go to the module's onActivityResult, as the uni-app runtime would
        // pass them, not to the host activity.
        if (to == screens.get(0)) {
            plugin.onActivityResult(requestCode, code, data);
        } else {
            shadowOf(to.activity).receiveResult(request, code, data);
        }
    }

    /** The system's answers: the document and video pickers, the camera; anything else is only shown. */
    private void system(Screen starter, Intent intent, int requestCode) throws Exception {
        String action = intent.getAction();
        // Permission requests are answered per screen in answerPermissions, from the screen's last
        // requested permissions.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(action)) return; // answered in answerPermissions
        System.out.println("  system " + action + (intent.getType() != null ? " " + intent.getType() : ""));
        // A start not made for a result is only printed.
        if (requestCode < 0) return;
        // Any action not handled below, or a picker with no files, returns RESULT_CANCELED with no
        // data.
        int code = Activity.RESULT_CANCELED;
        Intent data = null;
        if (Intent.ACTION_OPEN_DOCUMENT.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
            // Each picker takes the next queued @pick; with none queued, nothing is picked.
            List<String> names = picks.isEmpty() ? Collections.emptyList() : picks.poll();
            List<Uri> uris = new ArrayList<>();
            // Each name becomes a file under the cache and a content URI from the FileProvider
            // whose authority is the package name plus .dc.fileprovider.
            for (String n : names) uris.add(FileProvider.getUriForFile(app, app.getPackageName() + ".dc.fileprovider", deviceFile(n)));
            System.out.println("    picked " + uris);
            if (!uris.isEmpty()) {
                code = Activity.RESULT_OK;
                data = new Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // One file is returned as the data URI; several go in a ClipData, labelled with
                // the request's MIME type, whose first item is the first file.
                if (uris.size() == 1) {
                    data.setData(uris.get(0));
                } else {
                    ClipData clip = new ClipData(null, new String[]{intent.getType()}, new ClipData.Item(uris.get(0)));
                    for (Uri u : uris.subList(1, uris.size())) clip.addItem(new ClipData.Item(u));
                    data.setClipData(clip);
                }
            }
        } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
            Bitmap picture = picture(1280, 960, "camera");
            Uri out = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            code = Activity.RESULT_OK;
            // With EXTRA_OUTPUT, a full 1280x960 JPEG is written through the content resolver;
            // without it, a 320x240 scaled copy is returned in the data extra.
            if (out != null) {
                try (OutputStream os = app.getContentResolver().openOutputStream(out)) {
                    picture.compress(Bitmap.CompressFormat.JPEG, 90, os);
                }
                System.out.println("    picture written to " + out);
            } else {
                data = new Intent().putExtra("data", Bitmap.createScaledBitmap(picture, 320, 240, true));
                System.out.println("    picture returned as thumbnail");
            }
        }
        deliver(starter, intent, requestCode, code, data);
    }

    /** A file on the device for the pickers: example/files/NAME, or made (a picture for .jpg/.png, else SIZE bytes). */
    private File deviceFile(String spec) throws Exception {
        // The spec is NAME or NAME:SIZE, for example notes.bin:100 for a 100-byte file.
        String[] p = spec.split(":");
        File dir = new File(app.getCacheDir(), "picked");
        dir.mkdirs();
        // Files are placed under cache/picked and overwritten each time, so a repeated name gets
        // fresh content.
        File f = new File(dir, p[0]);
        File given = new File("example/files", p[0]);
        // A file in example/files takes precedence over any generated content.
        if (given.isFile()) {
            Files.copy(given.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } else if (p[0].matches(".*\\.(jpe?g|png)")) {
            try (OutputStream os = new FileOutputStream(f)) {
                picture(1280, 720, p[0]).compress(p[0].endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, os);
            }
        } else {
            // Without a size, 4096 bytes are written; each byte is the low 8 bits of i*31 +
            // i/4096, so byte 9 is 279 & 0xFF = 23.
            byte[] bytes = new byte[p.length > 1 ? Integer.parseInt(p[1]) : 4096];
            for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31 + i / 4096);
            Files.write(f.toPath(), bytes);
        }
        return f;
    }

    /**
     * Draws a w by h picture with a circle and the label, the label starting at the centre, so
     * each generated image shows what made it.
     */
    private static Bitmap picture(int w, int h, String label) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.rgb(40, 90, 140));
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.rgb(240, 200, 80));
        c.drawCircle(w / 3f, h / 2f, h / 4f, p);
        p.setColor(Color.WHITE);
        p.setTextSize(h / 10f);
        c.drawText(label, w / 2f, h / 2f, p);
        return b;
    }

    /** Permission requests of a screen: granted or declined as the @permission lines say (granted by default). */
    private boolean answerPermissions(Screen s) {
        // Only the last request of a screen is seen, so two requests made between steps answer
        // only the latter.
        ShadowActivity.PermissionsRequest r = shadowOf(s.activity).getLastRequestedPermission();
        if (r == null || r == s.answered) return false;
        s.answered = r;
        int[] results = new int[r.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            boolean yes = permissionAnswers.getOrDefault(r.requestedPermissions[i], true);
            // A granted permission is also granted to the application, so later permission checks
            // succeed.
            if (yes) shadowOf(app).grantPermissions(r.requestedPermissions[i]);
            results[i] = yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            System.out.println("  permission " + r.requestedPermissions[i] + (yes ? " granted" : " declined"));
        }
        // As with activity results, the host's answers go through the module, and other screens
        // get them directly.
        if (s == screens.get(0)) {
            plugin.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
        } else {
            s.activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
        }
        return true;
    }

    /** A push message as the JPush client hands it to the app's receiver; nested objects of extra travel as JSON text. */
    private void push(JSONObject message) {
        // The broadcast carries the receive-message action, the app's package as target and
        // category, the message text, and the extra as JSON text.
        Intent intent = new Intent(JPushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(app.getPackageName()).addCategory(app.getPackageName())
                .putExtra(JPushMessageReceiver.EXTRA_MESSAGE, message.getString("message"))
                .putExtra(JPushMessageReceiver.EXTRA_EXTRA, flatten(message.getJSONObject("extra")).toJSONString());
        app.sendBroadcast(intent);
    }

    /**
     * Turns each nested object into its JSON text, keeping key order: {"a":{"b":1},"c":2} becomes
     * {"a":"{\"b\":1}","c":2}.
     */
    private static JSONObject flatten(JSONObject o) {
        JSONObject out = new JSONObject(true);
        for (Map.Entry<String, Object> e : o.entrySet()) {
            out.put(e.getKey(), e.getValue() instanceof JSONObject ? flatten((JSONObject) e.getValue()).toJSONString() : e.getValue());
        }
        return out;
    }

    /** The user taps the view with the id NAME (or android:id/NAME) in the topmost window that holds it. */
    private void tap(String name) {
        // The app's own ids are tried first and android ids second, so an app id hides an android
        // id of the same name.
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // Windows are searched from the last added, so a dialog above the activity is tapped
        // first; a view that is not shown is passed over.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View v = windows.get(i).findViewById(id);
            if (v != null && v.isShown()) {
                v.performClick();
                return;
            }
        }
        System.out.println("  nothing to tap: " + name);
    }

    /** The page in the top screen's WebView calls its bridge: "@js bridge.method argument". */
    private void pageCalls(String spec) throws Exception {
        // "@js board.ready hello" gives the bridge name board, the method ready and the argument
        // text hello.
        String[] p = spec.split("\\s+", 2);
        String[] bm = p[0].split("\\.");
        // The engine knows every WebView the screen made, in its window or not yet (a whiteboard
        // tile is shown only after the join its page's initCompleted starts).
        List<View> roots = new ArrayList<>();
        roots.add(top().getWindow().getDecorView());
        // Fields are read from the activity's own class up to, but not including, Activity; static
        // fields give null and are skipped.
        for (Class<?> c = top().getClass(); c != Activity.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                f.setAccessible(true);
                Object v = java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : f.get(top());
                // Views held as map values are searched the same way as views held in a
                // collection.
                if (v instanceof java.util.Map) v = ((java.util.Map<?, ?>) v).values();
                if (v instanceof View) roots.add((View) v);
                else if (v instanceof java.util.Collection) for (Object o : (java.util.Collection<?>) v) if (o instanceof View) roots.add((View) o);
            }
        }
        Object bridge = null;
        for (View root : roots) {
            for (WebView web : findAll(root, WebView.class, new ArrayList<>())) {
                // The first WebView whose bridge of that name is found wins.
                if (bridge == null) bridge = shadowOf(web).getJavascriptInterface(bm[0]);
            }
        }
        if (bridge == null) {
            System.out.println("  no page bridge " + bm[0]);
            return;
        }
        // Every public method of that name is invoked: one with no parameters gets nothing, the
        // others get the argument text, or an empty string when there is none.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(bm[1])) m.setAccessible(true);
            if (m.getName().equals(bm[1])) m.invoke(bridge, m.getParameterCount() == 0 ? new Object[0] : new Object[]{p.length > 1 ? p[1] : ""});
        }
    }

    /**
     * Depth-first search that includes v itself and appends matches to out in tree order.
     */
    private static <T extends View> List<T> findAll(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) findAll(((ViewGroup) v).getChildAt(i), type, out);
        }
        return out;
    }


    /** A PNG of the top screen, with the dialogs and overlays shown above it. */
    private void snapshot(String label) throws Exception {
        Activity a = top();
        View decor = a.getWindow().getDecorView();
        // A top screen that has no focus and was never laid out has nothing to draw.
        if (!a.hasWindowFocus() && decor.getWidth() == 0) return;
        Bitmap b = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.BLACK);
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // Windows added after the top activity's decor lie above it; if the decor is not listed,
        // drawing starts from the first window.
        int from = windows.indexOf(decor);
        for (int i = Math.max(0, from); i < windows.size(); i++) {
            View w = windows.get(i);
            if (!w.isShown() || w.getWidth() == 0) continue;
            Rect r = new Rect();
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
            // Each window is placed by its gravity and x, y offsets inside the screen, top-start
            // when no gravity is set.
            Gravity.apply(lp.gravity == 0 ? Gravity.TOP | Gravity.START : lp.gravity, w.getWidth(), w.getHeight(),
                    new Rect(0, 0, b.getWidth(), b.getHeight()), lp.x, lp.y, r);
            c.save();
            c.translate(r.left, r.top);
            // A window that dims what is behind it first darkens the layers drawn so far, by
            // dimAmount times 255 in alpha.
            if (lp.dimAmount > 0 && (lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) c.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            w.draw(c);
            c.restore();
        }
        // An unchanged screen is not saved again.
        if (lastShot != null && lastShot.sameAs(b)) return;
        lastShot = b;
        File f = new File(screensDir, String.format("%02d-%s-%s.png", lineNo, label, a.getClass().getSimpleName()));
        try (OutputStream os = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    /** Files that the system's MediaStore saved under the public Download folder since the last look. */
    private void reportFiles() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        List<File> files = new ArrayList<>();
        collect(dir, files);
        for (File f : files) {
            // put returns the length last seen; a new path or a changed length prints the file
            // again.
            Long before = savedFiles.put(f.getPath(), f.length());
            if (before == null || before != f.length()) {
                // The path is shown relative to the storage root, for example Download/report.pdf.
                System.out.println("  file " + dir.toPath().getParent().relativize(f.toPath()) + " (" + f.length() + " bytes)");
            }
        }
    }

    private static void collect(File dir, List<File> out) {
        // A missing or unreadable folder lists as null and adds nothing.
        File[] list = dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            if (f.isDirectory()) collect(f, out);
            else out.add(f);
        }
    }

    /** The system's MediaStore, for inserts and writes: each row is a file under the public folders. */
    public static class MediaStoreFiles extends ContentProvider {
        /**
         * Row URI text mapped to its file; the rows live only as long as this provider instance.
         */
        private final Map<String, File> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            String folder = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
            // RELATIVE_PATH names a public folder such as Download; without it, the row goes to
            // Download.
            File dir = Environment.getExternalStoragePublicDirectory(folder == null ? Environment.DIRECTORY_DOWNLOADS : folder);
            dir.mkdirs();
            // Row ids count up from 1 per provider, so the first insert into a URI returns that
            // URI with /1 appended.
            Uri row = Uri.withAppendedPath(uri, String.valueOf(rows.size() + 1));
            // The file is only named here; it is created when the row is first opened for writing.
            rows.put(row.toString(), new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
            return row;
        }

        @Override
        public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Only URIs returned by insert can be opened; any other URI throws
            // FileNotFoundException.
            File f = rows.get(uri.toString());
            if (f == null) throw new java.io.FileNotFoundException(uri.toString());
            // The mode string, such as w or rw, is turned into ParcelFileDescriptor flags.
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Queries find nothing, since only inserts and writes are played.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
