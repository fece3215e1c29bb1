/*
 * Stand-in for the system's part of running the app, which Robolectric only records: started and
 * stopped services go to one real PlaybackService and one LockService (onStartCommand in order,
 * onDestroy when stopped), bindService reaches that PlaybackService, the activities the app starts
 * are built, AsyncTask work, the main looper and display frames run as time passes, permissions
 * are granted and MediaPlayer takes any audio file. Also registers the media store stand-in
 * (MediaStoreProvider). The start command (StartApp) and the tests use it.
 */
package com.dallavan.host;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.dallavan.musicplayer.service.LockService;
import com.dallavan.musicplayer.service.PlaybackService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

    /** How far settle() lets the clock run for frames and short delays (the splash waits 200 ms). */
    private static final long MOMENT_MS = 500;
    private static final int DEFAULT_DURATION_MS = 180000;
    private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    private static Application app;
    private static MediaStoreProvider media;
    private static ServiceController<PlaybackService> playback;
    private static ServiceController<LockService> lock;
    private static int startId;
    /** Robolectric records each bindService among the started services too: binds not yet matched. */
    private static int unmatchedBinds;
    private static final List<ServiceConnection> bound = new ArrayList<>();
    /** PlaybackService was stopped: it ends once nothing is bound to it. */
    private static boolean playbackStopped;
    /** AsyncTask work, run by settle() on the main thread, in order. */
    private static final Queue<Runnable> background = new ConcurrentLinkedQueue<>();
    /** The activities nextActivity built, whose views settle lets move (drawFrame). */
    private static final List<Activity> built = new ArrayList<>();

    private Host() {
    }

    /**
     * Forgets the host's own state (also done by itself when a test brings a new application, so
     * call a Host method before building the first activity). Display frames then run only as the
     * clock moves (settle, idleFor), as on a device: by default Robolectric moves the clock on with
     * each frame, so one idle() would let a running animation (a marquee title: 13 s) play the
     * song on.
     */
    public static void reset() {
        app = RuntimeEnvironment.getApplication();
        media = null;
        playback = null;
        lock = null;
        startId = 0;
        unmatchedBinds = 0;
        bound.clear();
        playbackStopped = false;
        background.clear();
        built.clear();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ShadowChoreographer.setPaused(true);
    }

    private static Application app() {
        if (app != RuntimeEnvironment.getApplication()) reset();
        return app;
    }

    /** The media store stand-in, registered for the authority "media" on first use in a test. */
    public static MediaStoreProvider media() {
        app();
        if (media == null) media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        return media;
    }

    /** Grants every permission the manifest asks for. */
    public static void grantAll() {
        Application application = app();
        try {
            shadowOf(application).grantPermissions(application.getPackageManager().getPackageInfo(
                    application.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets MediaPlayer take any file, with its real length where it can be read (WAV header, MP3
     * bit rate), else 3 minutes. A missing file fails as on a device (FileNotFoundException).
     */
    public static void playAnyFile() {
        app();
        // Any source gets a length here, 3 minutes when none can be read. A device's MediaPlayer
        // fails on a file it cannot decode.
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(durationOf(source), 0));
    }

    /**
     * Runs what is due: the main looper, AsyncTask work, started and stopped services, again until
     * nothing new happens; the clock may run on up to half a second for display frames and short
     * delays.
     */
    public static void settle() {
        app();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long until = SystemClock.uptimeMillis() + MOMENT_MS;
        for (int round = 0; round < 10000; round++) {
            main.idle();
            drawFrame();
            if (runBackground() | deliverServices()) continue;
            long now = SystemClock.uptimeMillis();
            long next = main.getNextScheduledTaskTime().toMillis();
            long frame = ShadowChoreographer.getNextVsyncTime(); // a frame asked for, or past
            if (frame > now && (next == 0 || frame < next)) next = frame;
            if (next == 0 || next > until) return;
            main.idleFor(Math.max(0, next - now), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Builds the activity of that class the app started last (setup: created, started, resumed).
     * MainActivity binds to PlaybackService in onStart and Robolectric answers a bind with the
     * binder registered at that moment, so the service is created first, as a bind would.
     */
    public static <A extends Activity> A nextActivity(Class<A> cls) {
        ShadowApplication shadow = shadowOf(app());
        Intent intent;
        while ((intent = shadow.getNextStartedActivity()) != null) {
            if (intent.getComponent() != null
                    && cls.getName().equals(intent.getComponent().getClassName())) {
                playbackService();
                A activity = Robolectric.buildActivity(cls, intent).setup().get();
                built.add(activity);
                return activity;
            }
        }
        throw new AssertionError("the app started no " + cls.getSimpleName());
    }

    /**
     * What drawing a frame does for views that move by computeScroll (the drawer, the sliding
     * playing page, a pager's smooth scroll): Robolectric draws nothing, so settle runs it over
     * the activities built here.
     */
    private static void drawFrame() {
        for (Activity activity : built) {
            if (!activity.isDestroyed()) computeScroll(activity.getWindow().getDecorView());
        }
    }

    private static void computeScroll(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                computeScroll(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The running PlaybackService, or null. */
    public static PlaybackService playback() {
        app();
        return playback == null ? null : playback.get();
    }

    /** The running LockService, or null. */
    public static LockService lock() {
        app();
        return lock == null ? null : lock.get();
    }

    private static boolean runBackground() {
        boolean ran = false;
        Runnable task;
        while ((task = background.poll()) != null) {
            task.run();
            ran = true;
        }
        return ran;
    }

    private static boolean deliverServices() {
        ShadowApplication shadow = shadowOf(app);
        boolean any = false;
        List<ServiceConnection> connections = shadow.getBoundServiceConnections();
        for (ServiceConnection connection : connections) {
            if (!bound.contains(connection)) unmatchedBinds++;
        }
        bound.clear();
        bound.addAll(connections);
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            any = true;
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (name.equals(PlaybackService.class.getName())
                    && intent.getAction() == null && unmatchedBinds > 0) {
                unmatchedBinds--; // MainActivity's bind intent (it binds, then starts, with no action)
            } else if (name.equals(PlaybackService.class.getName())) {
                playbackService().onStartCommand(intent, 0, ++startId);
            } else if (name.equals(LockService.class.getName())) {
                if (lock == null) lock = Robolectric.buildService(LockService.class, intent).create();
                lock.get().onStartCommand(intent, 0, ++startId);
            }
        }
        playbackStopped |= playback != null && shadowOf(playback.get()).isStoppedBySelf();
        boolean stopLock = lock != null && shadowOf(lock.get()).isStoppedBySelf();
        while ((intent = shadow.getNextStoppedService()) != null) {
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            playbackStopped |= playback != null && name.equals(PlaybackService.class.getName());
            stopLock |= lock != null && name.equals(LockService.class.getName());
        }
        if (playbackStopped && shadow.getBoundServiceConnections().isEmpty()) {
            playback.destroy();
            playback = null;
            playbackStopped = false;
            any = true;
        }
        if (stopLock) {
            lock.destroy();
            lock = null;
            any = true;
        }
        return any;
    }

    /** The PlaybackService, created (and its binder registered for bindService) when not running. */
    private static PlaybackService playbackService() {
        if (playback == null) {
            Intent intent = new Intent(app, PlaybackService.class);
            playback = Robolectric.buildService(PlaybackService.class, intent).create();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, PlaybackService.class), playback.get().onBind(intent));
        }
        return playback.get();
    }

    private static int durationOf(DataSource source) {
        String name = ReflectionHelpers.getField(source, "dataSource");
        if (name.startsWith("content://")) {
            Cursor c = app.getContentResolver().query(Uri.parse(name), new String[]{"_data"},
                    null, null, null);
            name = c != null && c.moveToFirst() ? c.getString(0) : "";
            if (c != null) c.close();
        } else if (name.startsWith("file://")) {
            name = Uri.parse(name).getPath();
        }
        if (name == null || !name.startsWith("/")) return DEFAULT_DURATION_MS;
        File file = new File(name);
        if (!file.isFile()) throw Host.<RuntimeException>sneaky(new FileNotFoundException(name));
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] head = new byte[(int) Math.min(in.length(), 65536)];
            in.readFully(head);
            ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            if (head.length > 12 && "RIFF".equals(new String(head, 0, 4, "US-ASCII"))) {
                // WAV: walk the chunks for fmt's byte rate and data's size
                long byteRate = 0;
                for (int pos = 12; pos + 8 <= head.length; ) {
                    String id = new String(head, pos, 4, "US-ASCII");
                    long size = b.getInt(pos + 4) & 0xffffffffL;
                    if (id.equals("fmt ")) byteRate = b.getInt(pos + 16) & 0xffffffffL;
                    if (id.equals("data") && byteRate > 0) return (int) (size * 1000 / byteRate);
                    pos += 8 + (int) Math.min(size + (size & 1), head.length);
                }
            } else {
                // MP3: after any ID3v2 tag, the first frame header's bit rate, taken as constant
                int start = 0;
                if (head.length > 10 && "ID3".equals(new String(head, 0, 3, "US-ASCII"))) {
                    start = 10 + ((head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14
                            | (head[8] & 0x7f) << 7 | (head[9] & 0x7f));
                }
                for (int i = start; i + 2 < head.length; i++) {
                    int b1 = head[i + 1] & 0xff, b2 = head[i + 2] & 0xff;
                    int index = b2 >> 4;
                    if ((head[i] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0 || (b1 & 0x06) != 0x02
                            || (b1 & 0x18) == 0x08 || index == 0 || index == 15 || (b2 & 0x0c) == 0x0c) {
                        continue;
                    }
                    int kbps = ((b1 & 0x18) == 0x18 ? MPEG1_KBPS : MPEG2_KBPS)[index];
                    return (int) ((in.length() - i) * 8 / kbps);
                }
            }
        } catch (Exception e) {
            return DEFAULT_DURATION_MS;
        }
        return DEFAULT_DURATION_MS;
    }

    /** Throws a checked exception (MediaPlayer.setDataSource's FileNotFoundException) unchecked. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable t) throws T {
        throw (T) t;
    }
}
