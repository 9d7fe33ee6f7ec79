/*
 * Tracks whether the first-run preparation must block the app and how far it has got, persisting
 * "started" and "complete" flags so an interrupted preparation resumes blocking on the next
 * launch. Workers report through progress, fail and complete, each a no-op once the state is ready
 * or when no preparation is required. Each change replaces an immutable State and posts it to
 * every observer on the main thread.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/** Current-installation preparation state for the blocking first-run preloader. */
final class FirstRunPreparation {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<Consumer<State>> listeners = new LinkedHashSet<>();
    private final SharedPreferences preferences;
    private final boolean required;
    private volatile State state;

    FirstRunPreparation(Context context, boolean nativeLibrariesAvailable, boolean startedSynchronously) {
        preferences = context.getSharedPreferences("bible-first-preparation-v1", Context.MODE_PRIVATE);
        // Blocking needs native libraries, no completed run, and either a synchronous start now or
        // an earlier start; e.g. a later launch with "started" set but no "complete" blocks again.
        // commit() writes the flag synchronously before work begins.
        required = nativeLibrariesAvailable && !preferences.getBoolean("complete", false)
                && (startedSynchronously || preferences.getBoolean("started", false));
        if (required) preferences.edit().putBoolean("started", true).commit();
        state = new State(!required, required ? 0 : 100, AppText.get(R.string.ui_preparation_des_modules_16a1dd9), null);
    }

    State state() { return state; }
    boolean blocking() { return !state.ready; }

    Runnable observe(Consumer<State> listener) {
        synchronized (listeners) { listeners.add(listener); }
        // Delivery is posted, and deliver rechecks membership, so a listener unsubscribed before
        // the post runs gets nothing.
        main.post(() -> deliver(listener));
        return () -> { synchronized (listeners) { listeners.remove(listener); } };
    }

    void progress(String label, int percent) {
        if (!required || state.ready) return;
        State old = state;
        // Percent stays in 0..99 until complete reports 100, and never goes backwards without an
        // error: old 40, new 30 stays 40, 120 becomes 99.
        int clamped = Math.max(0, Math.min(99, percent));
        // After a failure the next progress report clears the error and may move the bar back
        // down.
        if (old.error == null) clamped = Math.max(old.percent, clamped);
        if (old.error == null && old.percent == clamped && old.label.equals(label)) return;
        update(new State(false, clamped, label, null));
    }

    void fail(String message) {
        if (!required || state.ready) return;
        update(new State(false, state.percent, state.label, message));
    }

    void complete() {
        if (!required || state.ready) return;
        // Completion counts only once the flag is durably committed; a failed write turns into an
        // error state.
        if (!preferences.edit().putBoolean("complete", true).commit()) {
            fail(AppText.get(R.string.ui_impossible_denregistrer_la_preparation_liberez_de_lespace__32ccdd7));
            return;
        }
        update(new State(true, 100, AppText.get(R.string.ui_votre_bible_est_prete_ee8b84e), null));
    }

    private void update(State next) {
        state = next;
        main.post(() -> {
            List<Consumer<State>> snapshot;
            synchronized (listeners) { snapshot = new ArrayList<>(listeners); }
            // Listeners receive the field's value at run time, which is the latest state even if
            // several updates were posted.
            for (Consumer<State> listener : snapshot) listener.accept(state);
        });
    }

    private void deliver(Consumer<State> listener) {
        synchronized (listeners) { if (!listeners.contains(listener)) return; }
        listener.accept(state);
    }

    static final class State {
        final boolean ready; final int percent; final String label; final String error;
        State(boolean ready, int percent, String label, String error) {
            this.ready = ready; this.percent = percent; this.label = label; this.error = error;
        }
    }
}
