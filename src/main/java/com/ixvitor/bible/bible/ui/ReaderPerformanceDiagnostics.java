/*
 * Records a 60-second reader performance trace into a text file in the cache directory. start
 * resets the shared counters under LOCK, chains a Choreographer callback that measures gaps
 * between frames, and schedules sample every 125 ms on a single daemon thread. sample posts a
 * heartbeat ping to the main thread, copies the main thread's stack when the ping stalls, and
 * saves the report every second and once more at the end. timer, timed, measurement and event do
 * nothing outside a capture, and the session counter makes callbacks from an earlier capture stop
 * themselves.
 */
package com.ixvitor.bible.bible.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Choreographer;

import com.ixvitor.bible.BuildConfig;
import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Short reader-only performance trace.
 *
 * <p>The recording contains frame gaps, slow passages with their durations and child counts,
 * main-thread stacks while the UI is unresponsive, and measurement-cache behaviour.</p>
 */
final class ReaderPerformanceDiagnostics {
    /**
     * Capture length in uptime milliseconds, added to the start time to give until.
     */
    private static final long CAPTURE_DURATION = 60_000L;
    /**
     * The event log keeps at most this many entries and this many characters in total, dropping
     * the oldest entries first.
     */
    private static final int MAX_EVENTS = 220;
    private static final int MAX_EVENT_CHARS = 42_000;
    private static final int MAX_STACKS = 24;
    /**
     * A stack is taken once the main thread has gone this many ms without running the heartbeat
     * ping. At most one is taken per STACK_INTERVAL, and at most MAX_STACKS per capture.
     */
    private static final long STACK_THRESHOLD = 180L;
    private static final long STACK_INTERVAL = 500L;
    /**
     * Frame gaps longer than this many ms count as slow and are logged.
     */
    private static final long FRAME_THRESHOLD = 40L;
    private static final long SAVE_INTERVAL = 1_000L;
    private static final Object LOCK = new Object();
    private static final ArrayDeque<String> events = new ArrayDeque<>();
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * True while a heartbeat ping is queued on the main thread, so only one is pending however
     * long that thread is blocked.
     */
    private static final AtomicBoolean pingPending = new AtomicBoolean();
    /**
     * A single thread runs every sample and the save queued by show, so they never overlap one
     * another.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, AppText.get(R.string.ui_bible_reader_diagnostic_8af08a8));
        thread.setDaemon(true);
        return thread;
    });
    /**
     * End of the current capture in uptime ms. Zero means stopped, and active compares the clock
     * against it.
     */
    private static volatile long until;
    /**
     * Incremented by each start. Frame callbacks, samples and pings keep the value from their
     * start and stop acting once it differs.
     */
    private static volatile long session;
    /**
     * Uptime at which the main thread last ran a heartbeat ping.
     */
    private static volatile long heartbeat;
    private static volatile long started;
    private static volatile File destination;
    /**
     * Empty until the first capture in this process. show uses that to choose its status text and
     * to decide whether to read the saved file instead.
     */
    private static String header = "";
    private static int eventChars;
    private static long lastSave;
    private static long lastStack;
    private static long lastFrame;
    private static long maxFrameMs;
    private static long slowFrames;
    private static long frames;
    private static long measureCacheHits;
    private static long measureCacheMisses;
    private static int stacks;
    private static ScheduledFuture<?> sampler;

    private ReaderPerformanceDiagnostics() {
    }

    static boolean active() {
        return until > SystemClock.uptimeMillis();
    }

    /** Returns a start time while a capture is active, otherwise 0. */
    static long timer() {
        // Returning 0 outside a capture lets timed skip the measurement entirely.
        return active() ? SystemClock.elapsedRealtimeNanos() : 0L;
    }

    /** Records a timed passage that took at least 16 ms. */
    static void timed(String phase, long startNanos, int visibleChildren) {
        if (startNanos == 0L) return;
        // The duration truncates to whole ms, so 15.9 ms counts as 15 and is not logged, while 23
        // ms is. event still drops it if the capture has ended.
        long durationMs = (SystemClock.elapsedRealtimeNanos() - startNanos) / 1_000_000L;
        if (durationMs >= 16L) {
            event(phase + " durationMs=" + durationMs + " children=" + visibleChildren);
        }
    }

    static void measurement(boolean cacheHit) {
        if (!active()) return;
        synchronized (LOCK) {
            // Counted under LOCK because report reads these counters there.
            if (cacheHit) measureCacheHits++;
            else measureCacheMisses++;
        }
    }

    static void event(String value) {
        if (!active()) return;
        synchronized (LOCK) {
            // Each entry is prefixed with its offset from the capture start, for example "1250ms
            // frame-gapMs=52".
            String prefixed = (SystemClock.uptimeMillis() - started) + "ms " + value;
            events.addLast(prefixed);
            eventChars += prefixed.length();
            // Trims from the front until both caps hold, so one long stack entry can evict several
            // short ones.
            while (events.size() > MAX_EVENTS || eventChars > MAX_EVENT_CHARS) {
                eventChars -= events.removeFirst().length();
            }
        }
    }

    private static void start(BibleActivity activity) {
        // Stopping first cancels any earlier sampler. The new session number then makes the old
        // frame chain and any queued ping of the old capture ignore themselves.
        stop();
        long capture = ++session;
        synchronized (LOCK) {
            events.clear();
            eventChars = 0;
            lastSave = lastStack = lastFrame = maxFrameMs = slowFrames = frames = 0L;
            stacks = 0;
            measureCacheHits = measureCacheMisses = 0L;
        }
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The header holds the device manufacturer and model, the Android release and API level,
        // and the display size and density; report always writes it first.
        header = AppText.get(R.string.ui_diagnostic_defilement_bible_df18ba1)
                + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")\n"
                + Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE
                + " API " + Build.VERSION.SDK_INT
                + "\n" + AppText.get(R.string.ui_viewport_f07fb2e) + metrics.widthPixels + "x"
                + metrics.heightPixels + " density=" + metrics.density
                + "\nCapture locale 60 s ; aucun texte de verset, note ou compte.\n";
        // The same cache file name that show reads back when no capture has run in this process.
        destination = new File(activity.getCacheDir(), "bible-reader-performance.txt");
        started = SystemClock.uptimeMillis();
        heartbeat = started;
        until = started + CAPTURE_DURATION;
        pingPending.set(false);
        event("capture-start");

        Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
            @Override public void doFrame(long frameTimeNanos) {
                // A callback from an older session, or one arriving after the end, returns without
                // reposting, which ends its chain.
                if (session != capture || !active()) return;
                synchronized (LOCK) {
                    // The first frame only seeds lastFrame. Later frames measure the gap, so
                    // timestamps 16 ms apart count as normal and 52 ms apart as a slow frame.
                    if (lastFrame != 0L) {
                        long gap = (frameTimeNanos - lastFrame) / 1_000_000L;
                        frames++;
                        maxFrameMs = Math.max(maxFrameMs, gap);
                        if (gap > FRAME_THRESHOLD) {
                            slowFrames++;
                            event("frame-gapMs=" + gap);
                        }
                    }
                    lastFrame = frameTimeNanos;
                }
                // Reposts itself, because a frame callback fires only once.
                Choreographer.getInstance().postFrameCallback(this);
            }
        };
        Choreographer.getInstance().postFrameCallback(frameCallback);
        // Runs at once, then 125 ms after each sample finishes.
        sampler = worker.scheduleWithFixedDelay(() -> sample(capture), 0L, 125L, TimeUnit.MILLISECONDS);
        activity.feedback(AppText.get(R.string.ui_capture_demarree_pour_60_secondes_faites_defiler_jusquau_b_b56e388));
    }

    private static void sample(long capture) {
        if (capture != session) return;
        long now = SystemClock.uptimeMillis();
        // Once the capture has ended, the sampler cancels itself and writes a final report. The
        // session is rechecked under LOCK so a sample of an old capture cannot clear a newer
        // capture's sampler.
        if (!active()) {
            ScheduledFuture<?> current;
            synchronized (LOCK) {
                if (capture != session) return;
                current = sampler;
                sampler = null;
            }
            if (current != null) current.cancel(false);
            save();
            return;
        }
        // heartbeat lags while the main thread cannot run the posted ping. After a 300 ms block
        // this reaches at least 180, so a stack is taken, and no other is taken for 500 ms.
        long unresponsive = now - heartbeat;
        if (unresponsive >= STACK_THRESHOLD
                && now - lastStack >= STACK_INTERVAL && stacks < MAX_STACKS) {
            lastStack = now;
            stacks++;
            StringBuilder stack = new StringBuilder("ui-unresponsiveMs=")
                    .append(unresponsive);
            // This local frames is the main thread's stack and shadows the frame counter. Only its
            // top 22 elements are kept, to bound the entry size.
            StackTraceElement[] frames = Looper.getMainLooper().getThread().getStackTrace();
            for (int i = 0; i < Math.min(22, frames.length); i++) stack.append("\n  ").append(frames[i]);
            // Rechecked because copying the stack takes time and a new capture may have started
            // meanwhile.
            if (capture != session) return;
            event(stack.toString());
        }
        // A new ping is posted only after the last one has run, so heartbeat marks the last time
        // the main thread reached its queue.
        if (pingPending.compareAndSet(false, true)) main.post(() -> {
            if (capture != session) return;
            heartbeat = SystemClock.uptimeMillis();
            pingPending.set(false);
        });
        // Rewrites the report about once per second while recording.
        if (now - lastSave >= SAVE_INTERVAL) {
            lastSave = now;
            save();
        }
    }

    private static String report() {
        synchronized (LOCK) {
            // Built under LOCK so the counters and events form one consistent snapshot.
            StringBuilder output = new StringBuilder(header)
                    .append("frames=").append(frames)
                    .append(" gaps>").append(FRAME_THRESHOLD).append("ms=").append(slowFrames)
                    .append(" maxFrameMs=").append(maxFrameMs).append("\n")
                    .append("rowMeasureCache hits=").append(measureCacheHits)
                    .append(" misses=").append(measureCacheMisses).append("\n");
            for (String line : events) output.append(line).append('\n');
            return output.toString();
        }
    }

    private static void save() {
        File output = destination;
        if (output == null) return;
        try {
            byte[] contents = report().getBytes(java.nio.charset.StandardCharsets.UTF_8);
            // Cut to 64 KiB, the same limit show uses before reading a saved file back.
            if (contents.length > 64 * 1024) {
                contents = java.util.Arrays.copyOf(contents, 64 * 1024);
            }
            // Overwrites the file with the full current report each time.
            Files.write(output.toPath(), contents);
        } catch (IOException error) {
            Log.w("BibleReaderDiagnostic", "Could not save capture", error);
        }
    }

    private static void stop() {
        // Zeroing until makes active false at once, so recording calls stop immediately.
        // cancel(false) lets a sample that is already running finish.
        until = 0L;
        ScheduledFuture<?> current = sampler;
        if (current != null) current.cancel(false);
        sampler = null;
    }

    /**
     * Menu entry that opens the diagnostic dialog.
     */
    static BibleActionSheet.Action action(BibleActivity activity) {
        return new BibleActionSheet.Action("tune", AppText.get(R.string.ui_diagnostic_du_defilement_5fa95fb),
                AppText.get(R.string.ui_capturer_le_ralentissement_pendant_60_secondes_f9d275f),
                0xFFCCF3F2, () -> show(activity));
    }

    /**
     * The message tells whether a capture is running, available or absent in this process. The
     * positive button starts or restarts a capture, and the neutral button copies the report.
     */
    static void show(BibleActivity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        new BibleDialog.Builder(activity).setTitle(AppText.get(R.string.ui_diagnostic_du_defilement_5fa95fb))
                .setMessage(AppText.get(R.string.ui_demarrez_la_capture_puis_faites_defiler_jusquau_ralentisse_25b23ee) + AppText.get(R.string.ui_seuls_les_gestes_positions_en_pixels_durees_et_traces_tech_36f514d)
                        + AppText.get(active() ? R.string.ui_capture_en_cours_c48e6ec : header.isEmpty()
                        ? R.string.ui_aucune_capture_dans_cette_session_86a2960
                        : R.string.ui_capture_disponible_c77e3be))
                .setPositiveButton(AppText.get(active() ? R.string.ui_recommencer_a15c72a : R.string.ui_demarrer_60_s_74d45e4),
                        (dialog, which) -> start(activity))
                .setNeutralButton(AppText.get(R.string.ui_copier_le_rapport_8620a0b), (dialog, which) -> {
                    String value = report();
                    // With no capture in this process, the report from an earlier run is read from
                    // the cache file, but only if it is a regular file of at most 64 KiB.
                    if (header.isEmpty()) {
                        File output = new File(activity.getCacheDir(), "bible-reader-performance.txt");
                        try {
                            if (output.isFile() && output.length() <= 64 * 1024) {
                                value = new String(Files.readAllBytes(output.toPath()),
                                        java.nio.charset.StandardCharsets.UTF_8);
                            }
                        } catch (IOException ignored) {
                            // Keep the in-memory report when the saved capture cannot be read.
                        }
                    }
                    // Text that does not start with that app text is not copied, and the user is
                    // asked to start a capture first.
                    if (!value.startsWith(AppText.get(R.string.ui_diagnostic_defilement_5384219))) {
                        activity.feedback(AppText.get(R.string.ui_demarrez_dabord_une_capture_550c9e7));
                        return;
                    }
                    // Copying ends the capture and queues a final save on the worker thread. The
                    // copied text is the report taken before stopping.
                    stop();
                    worker.execute(ReaderPerformanceDiagnostics::save);
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(
                            android.content.Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(ClipData.newPlainText(
                                AppText.get(R.string.ui_diagnostic_defilement_bible_17a0959), value));
                        activity.feedback(AppText.get(R.string.ui_rapport_copie_collez_le_dans_la_conversation_47f68e3));
                    }
                })
                .setNegativeButton(AppText.get(R.string.ui_fermer_5ab4ec6), null).show();
    }
}
