/*
 * Refreshes home-screen widgets as a WorkManager job. It claims a set of widget kinds through
 * beginRefresh, loads one card per widget on the repository executor while holding the module sync
 * lock, then renders and publishes those cards on the main thread. Loading may take at most two
 * minutes and publishing twenty seconds. pending always points at the stage in progress, so
 * onStopped and the finally block can cancel it, and finishRefresh always receives the kinds along
 * with whether every widget rendered.
 */
package com.ixvitor.bible.bible.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixvitor.bible.bible.sync.BibleModuleSyncLock;
import com.ixvitor.bible.bible.ui.BibleServices;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Reloads widget cards in the background and republishes them on the main thread. */
public final class BibleWidgetRefreshWorker extends Worker {
  /**
   * Volatile because onStopped reads it from a thread other than the one running doWork.
   */
  private volatile FutureTask<?> pending;

  public BibleWidgetRefreshWorker(Context context, WorkerParameters parameters) {
    super(context, parameters);
  }

  @Override public Result doWork() {
    Context app = getApplicationContext();
    Set<String> kinds = BibleAndroidWidgets.beginRefresh(app, getInputData().getBoolean("dirty_refresh", false));
    // A null set means no refresh could be claimed right now, so the job asks to run again later.
    if (kinds == null) return Result.retry();
    // With no widgets or no claimed kinds there is nothing to render, so the claim is released as
    // complete.
    if (BibleAndroidWidgets.ids(app).isEmpty() || kinds.isEmpty()) {
      BibleAndroidWidgets.finishRefresh(app, kinds, true);
      return Result.success();
    }
    boolean complete = false;
    try {
      BibleServices services = BibleServices.get(app);
      FutureTask<Map<Integer, BibleWidgetData.Card>> loader = new FutureTask<>(() -> {
        // When module sync holds the lock, the load gives up at once. The BusyException then
        // arrives wrapped in an ExecutionException and leads to a retry.
        if (!BibleModuleSyncLock.tryAcquire()) throw new BusyException();
        try {
          // Reuse one load per kind/plan pair; publication remains per widget.
          Map<Integer, BibleWidgetData.Card> loaded = new HashMap<>();
          Map<String, BibleWidgetData.Card> cache = new HashMap<>();
          for (int id : BibleAndroidWidgets.ids(app)) {
            // A stopped worker returns the partial map. The stop checks after get() mean it is
            // never published.
            if (isStopped()) return loaded;
            String itemKind = BibleAndroidWidgets.kind(app, id);
            if (itemKind == null || !kinds.contains(itemKind)) continue;
            BibleAndroidWidgets.Settings settings = BibleAndroidWidgets.settings(app, id);
            // For example, two reading_plan widgets following the same plan share one load, while
            // a third on another plan loads separately.
            String key = itemKind + "|" + settings.plan;
            BibleWidgetData.Card card = cache.get(key);
            if (card == null) {
              card = BibleWidgetData.load(services, itemKind, settings.plan);
              cache.put(key, card);
            }
            loaded.put(id, card);
          }
          return loaded;
        } finally {
          BibleModuleSyncLock.release();
        }
      });
      pending = loader;
      services.repositoryExecutor().execute(loader);
      Map<Integer, BibleWidgetData.Card> cards;
      try {
        // A timeout raises TimeoutException, which the outer catch treats like any other failure.
        cards = loader.get(2, TimeUnit.MINUTES);
      } catch (java.util.concurrent.ExecutionException failure) {
        if (isStopped()) return Result.success();
        if (failure.getCause() instanceof BusyException) return Result.retry();
        // Other load failures reach the outer catch and count toward the attempt limit there.
        throw failure;
      }
      if (isStopped()) return Result.success();
      FutureTask<Boolean> publisher = new FutureTask<>(() -> {
        if (isStopped()) return false;
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        boolean renderedAll = true;
        for (Map.Entry<Integer, BibleWidgetData.Card> entry : cards.entrySet()) {
          int id = entry.getKey();
          // Skips widgets deleted between loading and publishing.
          if (BibleAndroidWidgets.kind(app, id) == null) continue;
          try {
            manager.updateAppWidget(id, BibleWidgetRenderer.render(app, id, entry.getValue(), BibleAndroidWidgets.settings(app, id)));
          } catch (RuntimeException error) {
            renderedAll = false;
            Log.w("BibleWidgets", "Unable to publish widget " + id, error);
            try {
              manager.updateAppWidget(id, BibleWidgetRenderer.fallback(app, id, entry.getValue(), BibleAndroidWidgets.settings(app, id)));
            } catch (RuntimeException inner) {
              Log.w("BibleWidgets", "Widget fallback unavailable " + id, inner);
            }
          }
        }
        return renderedAll;
      });
      pending = publisher;
      new Handler(Looper.getMainLooper()).post(publisher);
      complete = publisher.get(20, TimeUnit.SECONDS);
      // getRunAttemptCount starts at 0, so attempts 0 and 1 retry and the third incomplete run
      // fails. That makes at most three runs.
      return complete
        ? Result.success()
        : getRunAttemptCount() < 2 ? Result.retry() : Result.failure();
    } catch (Exception error) {
      if (isStopped()) return Result.success();
      if (error.getCause() instanceof BusyException) return Result.retry();
      Log.w("BibleWidgets", "Widget refresh delayed", error);
      return getRunAttemptCount() < 2 ? Result.retry() : Result.failure();
    } finally {
      FutureTask<?> task = pending;
      // cancel(false) does not interrupt a running task. It only keeps a task that has not started
      // from running.
      if (task != null && !task.isDone()) task.cancel(false);
      pending = null;
      BibleAndroidWidgets.finishRefresh(app, kinds, complete);
    }
  }

  @Override public void onStopped() {
    FutureTask<?> task = pending;
    // Cancels the current stage without interrupting it. A load that is already running still
    // finishes and releases the lock.
    if (task != null) task.cancel(false);
  }

  /**
   * A checked IOException subtype, so the loading Callable can throw it and the handlers can
   * recognise it by the exception's cause.
   */
  private static final class BusyException extends IOException {}
}
