package testsupport;

import android.os.Looper;

import info.emm.weiyicloud.WySdk;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import meetingserver.MeetingServer;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: the meeting-server stand-in started with a data file, the SDK pointed at it as the
 * plug-in does (WySdk.init(context, baseUrl)), and bounded waits that run the main looper.
 */
public final class Meetings {
    /** The stand-in's own data file. */
    public static final String DEFAULT_DATA = "stubs/meetingserver/meetings.json";
    public static final long TIMEOUT_MS = 10_000;

    private Meetings() {
    }

    /** Starts the server with data: a test resource name (src/test/resources) or a file path. */
    public static MeetingServer start(String data) throws IOException {
        URL resource = Meetings.class.getClassLoader().getResource(data);
        // A resource inside a jar has no usable file path, so only a "file" URL is used; otherwise
        // data is taken as a path.
        File file = resource != null && "file".equals(resource.getProtocol()) ? new File(resource.getPath()) : new File(data);
        return MeetingServer.start(file);
    }

    /**
     * Starts the server with data and inits the SDK against it; end with {@link #end}. The SDK's
     * first init installs Bugly's crash handler, which ends the test JVM on any uncaught exception
     * of a background thread; the JVM's own handler (print the exception) is kept instead.
     */
    public static MeetingServer startWithSdk(String data) throws IOException {
        MeetingServer server = start(data);
        // The handler is saved before init and put back after it, undoing the one init installs.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        WySdk.getInstance().init(RuntimeEnvironment.getApplication(), server.baseUrl());
        Thread.setDefaultUncaughtExceptionHandler(handler);
        return server;
    }

    /** Leaves the meeting (streams, room session, client) and stops the server. */
    public static void end(MeetingServer server) {
        end(server, java.util.Collections.emptyList());
    }

    /**
     * Leaves the meeting (streams, room session, client), then the peers leave (after, so that no
     * leave event reaches a released room session), and stops the server.
     */
    public static void end(MeetingServer server, Iterable<Peer> peers) {
        // The SDK leaves even when server is null; only stopping needs the server.
        WySdk.getInstance().exitMeeting();
        for (Peer peer : peers) {
            peer.leave();
        }
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Runs the main looper until done holds; fails after TIMEOUT_MS naming what was awaited. The
     * looper's clock moves with the real time waited, so delayed posts (layout frames, retries)
     * run when they would.
     */
    public static void await(String what, BooleanSupplier done) {
        long start = System.currentTimeMillis();
        long ran = start;
        while (true) {
            long now = System.currentTimeMillis();
            // The first pass idles 0 ms. Each later pass moves the looper clock by the real time
            // since the last one, e.g. the 10 ms sleep plus any work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - ran));
            ran = now;
            // done is checked after idling and before the timeout, so a condition met on the last
            // pass still passes.
            if (done.getAsBoolean()) {
                return;
            }
            if (now - start > TIMEOUT_MS) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep();
        }
    }

    /** Runs the main looper (and its clock) for ms: for checking that something does not happen. */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Each pass moves the clock 10 ms and takes at least 10 ms of real time, so the clock
            // moves by at most ms + 10.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep();
        }
    }

    private static void sleep() {
        try {
            // The 10 ms between passes keeps the loop from spinning while background threads work.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
    }
}
