/*
 * Keeps the app's home-screen Bible widgets up to date by turning preference changes, widget
 * lifecycle broadcasts and button taps into WorkManager refresh jobs. Dirty widget kinds are
 * stored in a private preference file, which the refresh worker reads through beginRefresh and
 * clears through finishRefresh. A static lock-protected set of flags stops a refresh from being
 * queued twice or run twice, and limits catalog previews to one publication at a time with timed
 * retries. The rest of the code builds the PendingIntents for widget taps and saves per-widget
 * settings, keyed by widget id.
 */
package com.ixvitor.bible.bible.widget;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.sync.BibleModuleSyncLock;
import com.ixvitor.bible.bible.ui.BibleActivity;
import com.ixvitor.bible.bible.ui.BibleServices;
import com.ixvitor.bible.i18n.AppText;
import com.ixvitor.bible.security.InternalIntentToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** Android lifecycle, PendingIntents, preferences, and WorkManager orchestration for Bible widgets. */
public final class BibleAndroidWidgets {
 /**
  * Intent extra names shared with the activity that reads the tap from openIntent.
  */
 public static final String ACTION_EXTRA="bible_widget_action"; public static final String KEY_EXTRA="bible_widget_key"; public static final String MODULE_EXTRA="bible_widget_module"; public static final String KIND_EXTRA="bible_widget_kind";
 /**
  * PREFS holds per-widget settings, the pending and rendering kind sets, and the time of the last
  * full preview publication.
  */
 private static final String REFRESH="com.ixvitor.bible.REFRESH_HOME_WIDGET"; private static final String TOGGLE_WINDOWS="com.ixvitor.bible.TOGGLE_WIDGET_WINDOWS"; private static final String WORK="bible-launcher-widget-refresh"; private static final String PERIODIC="bible-launcher-widget-periodic"; private static final String PREFS="bible-launcher-widgets-v1";
 private static boolean initialized;
 /**
  * refreshRunning guards the worker's critical section, and refreshQueued stops a second one-time
  * job while one is already waiting.
  */
 private static boolean refreshRunning;
 private static boolean refreshQueued;
 /**
  * previewsInFlight and previewRetryPending keep preview publication to a single attempt or
  * scheduled retry, and previewRetryAttempt picks the backoff delay.
  */
 private static boolean previewsInFlight;
 private static boolean previewRetryPending;
 private static int previewRetryAttempt;
 /**
  * Kinds whose preview was accepted in the current cycle, so a retry only republishes the kinds
  * that failed.
  */
 private static final Set<String> publishedPreviewKinds=new HashSet<>();
 private static final Handler previewHandler=new Handler(Looper.getMainLooper());
 /**
  * The listener is kept in a static field because SharedPreferences holds registered listeners
  * only weakly, so an unreferenced lambda could be collected and stop firing.
  */
 private static SharedPreferences.OnSharedPreferenceChangeListener preferenceListener; private static final List<SharedPreferences> observedPreferences=new ArrayList<>();
 private BibleAndroidWidgets(){}
 /**
  * Runs once per process and keeps only the application context, so the listener and handler never
  * hold an Activity.
  */
 public static synchronized void initialize(Context context){if(initialized)return;initialized=true;Context app=context.getApplicationContext();
  // The identity comparisons work because getSharedPreferences returns one cached instance per
  // file name. Each file dirties only the kinds it affects; for example, a usage change marks
  // reading_stats and reading_plan, and an appearance change falls through to refresh every kind.
  preferenceListener=(preferences,key)->{if(preferences==app.getSharedPreferences("bible-reading-positions-v1",Context.MODE_PRIVATE))requestRefresh(app,Collections.singleton("resume_reading"));else if(preferences==app.getSharedPreferences("bible-workspaces-v2",Context.MODE_PRIVATE))requestRefresh(app,Collections.singleton("windows"));else if(preferences==app.getSharedPreferences("bible-home-reading-stats-v1",Context.MODE_PRIVATE))requestRefresh(app,Collections.singleton("reading_stats"));else if(preferences==app.getSharedPreferences("bible-usage-v1",Context.MODE_PRIVATE))requestRefresh(app,new HashSet<>(Arrays.asList("reading_stats","reading_plan")));else requestRefresh(app);};
  for(String name:new String[]{"bible-appearance-v1","bible-reading-positions-v1","bible-workspaces-v2","bible-usage-v1","bible-home-reading-stats-v1"}){SharedPreferences preferences=app.getSharedPreferences(name,Context.MODE_PRIVATE);preferences.registerOnSharedPreferenceChangeListener(preferenceListener);observedPreferences.add(preferences);}
  // Periodic work is scheduled first, then an immediate refresh is queued, then previews are
  // published.
  schedule(app);requestRefresh(app);publishPreviews(app);}

 /**
  * Previews need API 35 and are republished at most every six hours. Cards load off the main
  * thread under the module sync lock, and a busy lock throws so the error path schedules a retry.
  * The timestamp is saved only when every kind was accepted, so a partial run is retried rather
  * than marked done.
  */
 private static synchronized void publishPreviews(Context context){if(previewsInFlight||previewRetryPending)return;if(Build.VERSION.SDK_INT<35)return;SharedPreferences preferences=context.getSharedPreferences(PREFS,Context.MODE_PRIVATE);long now=System.currentTimeMillis();if(now-preferences.getLong("card_previews_465",0L)<TimeUnit.HOURS.toMillis(6))return;previewsInFlight=true;BibleServices services=BibleServices.get(context);services.execute(()->{if(!BibleModuleSyncLock.tryAcquire())throw new IOException("Module transfer in progress");try{Map<String,BibleWidgetData.Card> cards=new LinkedHashMap<>();for(String kind:BibleWidgetData.KINDS)cards.put(kind,BibleWidgetData.load(services,kind,""));return cards;}finally{BibleModuleSyncLock.release();}},cards->{AppWidgetManager manager=AppWidgetManager.getInstance(context);boolean complete=true;for(Map.Entry<String,BibleWidgetData.Card> entry:cards.entrySet()){try{if(publishedPreviewKinds.contains(entry.getKey()))continue;boolean published=manager.setWidgetPreview(component(context,entry.getKey()),AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN,BibleWidgetRenderer.variant(context,0,entry.getValue(),new Settings("bible",""),2));if(published)publishedPreviewKinds.add(entry.getKey());complete&=published;}catch(RuntimeException e){Log.w("BibleWidgets",AppText.get(R.string.ui_preview_unavailable_36d31d4),e);complete=false;}}if(complete)preferences.edit().putLong("card_previews_465",now).apply();finishPreviewPublication(context,complete);},error->{Log.d("BibleWidgets","Preview publication deferred");finishPreviewPublication(context,false);});}

 /**
  * Backoff is indexed by attempt and capped at the last entry: attempts 0, 1, 2 and 3 or more wait
  * 30 s, 2 min, 10 min and 30 min. The pending flag is cleared under the class lock before
  * publishPreviews runs again, because publishPreviews returns early while the flag is set.
  */
 private static synchronized void finishPreviewPublication(Context context,boolean complete){previewsInFlight=false;if(complete){previewRetryAttempt=0;publishedPreviewKinds.clear();return;}if(previewRetryPending)return;previewRetryPending=true;long delay=new long[]{30_000L,120_000L,600_000L,1_800_000L}[Math.min(previewRetryAttempt++,3)];Context app=context.getApplicationContext();previewHandler.postDelayed(()->{synchronized(BibleAndroidWidgets.class){previewRetryPending=false;}publishPreviews(app);},delay);}

 /**
  * Collects bound ids across all provider classes; an empty result means no widget is placed.
  */
 public static List<Integer> ids(Context context){AppWidgetManager manager=AppWidgetManager.getInstance(context);List<Integer> out=new ArrayList<>();for(String kind:BibleWidgetData.KINDS)for(int id:manager.getAppWidgetIds(component(context,kind)))out.add(id);return out;}

 public static void requestRefresh(Context context){requestRefresh(context,new HashSet<>(BibleWidgetData.KINDS));}
 /**
  * The requested kinds are saved as dirty before the queued check, so kinds that arrive while a
  * job is waiting are still merged into that job's pending set. The 800 ms delay coalesces bursts
  * of preference writes. If enqueueing throws, the flag is reset so a later request can try again.
  */
 static synchronized void requestRefresh(Context context,Set<String> kinds){Context app=context.getApplicationContext();if(ids(app).isEmpty()){refreshQueued=false;return;}restoreDirty(app,kinds);if(refreshQueued)return;refreshQueued=true;try{WorkManager.getInstance(app).enqueueUniqueWork(WORK,ExistingWorkPolicy.APPEND_OR_REPLACE,new OneTimeWorkRequest.Builder(BibleWidgetRefreshWorker.class).setInputData(new Data.Builder().putBoolean("dirty_refresh",true).build()).setInitialDelay(800,TimeUnit.MILLISECONDS).build());}catch(RuntimeException e){refreshQueued=false;throw e;}}

 /**
  * Returns null while another refresh runs. Leftover rendering_kinds from an interrupted run are
  * merged back in, and a periodic (non-dirty) run adds every kind. The set is moved from pending
  * to rendering so a crash mid-render does not lose it. Only a dirty run clears refreshQueued,
  * because a periodic run does not consume the queued one-time job.
  */
 static synchronized Set<String> beginRefresh(Context context,boolean dirtyRequest){if(refreshRunning)return null;refreshRunning=true;if(dirtyRequest)refreshQueued=false;SharedPreferences preferences=context.getSharedPreferences(PREFS,Context.MODE_PRIVATE);Set<String> pending=new HashSet<>(preferences.getStringSet("pending_kinds",Collections.emptySet()));pending.addAll(preferences.getStringSet("rendering_kinds",Collections.emptySet()));if(!dirtyRequest)pending.addAll(BibleWidgetData.KINDS);preferences.edit().remove("pending_kinds").putStringSet("rendering_kinds",pending).apply();return pending;}
 /**
  * Merges into any existing pending set instead of overwriting it, so dirty kinds from different
  * callers accumulate.
  */
 private static synchronized void restoreDirty(Context context,Set<String> kinds){SharedPreferences preferences=context.getSharedPreferences(PREFS,Context.MODE_PRIVATE);Set<String> pending=new HashSet<>(preferences.getStringSet("pending_kinds",Collections.emptySet()));pending.addAll(kinds);preferences.edit().putStringSet("pending_kinds",pending).apply();}
 /**
  * On failure the kinds rendered in this run go back to pending for the next run; either way the
  * running flag is released.
  */
 static synchronized void finishRefresh(Context context,Set<String> kinds,boolean success){if(!success)restoreDirty(context,kinds);context.getSharedPreferences(PREFS,Context.MODE_PRIVATE).edit().remove("rendering_kinds").apply();refreshRunning=false;}
 /**
  * With no widgets placed, both unique works are cancelled. KEEP leaves an existing 30-minute
  * periodic job and its timing untouched when this is called repeatedly.
  */
 private static void schedule(Context context){WorkManager manager=WorkManager.getInstance(context);if(ids(context).isEmpty()){refreshQueued=false;manager.cancelUniqueWork(PERIODIC);manager.cancelUniqueWork(WORK);return;}manager.enqueueUniquePeriodicWork(PERIODIC,ExistingPeriodicWorkPolicy.KEEP,new PeriodicWorkRequest.Builder(BibleWidgetRefreshWorker.class,30,TimeUnit.MINUTES).build());}
 public static ComponentName component(Context c,String kind){return new ComponentName(c,providerClass(kind));}
 /**
  * Each kind maps to its own provider subclass; an unknown kind throws, so callers must pass a
  * value from BibleWidgetData.KINDS.
  */
 private static Class<? extends Provider> providerClass(String kind){switch(kind){case "resume_reading":return ResumeProvider.class;case "daily_verse":return DailyVerseProvider.class;case "reading_plan":return PlanProvider.class;case "reading_stats":return StatsProvider.class;case "windows":return WindowsProvider.class;default:throw new IllegalArgumentException("Unknown Bible widget");}}
 /**
  * Reverse lookup from widget id to kind by matching the provider component; returns null for an
  * unknown id.
  */
 public static String kind(Context c,int id){AppWidgetProviderInfo info=AppWidgetManager.getInstance(c).getAppWidgetInfo(id);if(info==null)return null;for(String kind:BibleWidgetData.KINDS)if(component(c,kind).equals(info.provider))return kind;return null;}
 /**
  * Unknown kinds are ignored. Launchers without pin support get instructions instead. The preview
  * card is loaded in the background, and the result is dropped if the activity finished meanwhile,
  * so no Toast or pin request runs against a dead activity.
  */
 public static void pin(Activity activity,String kind){if(!BibleWidgetData.KINDS.contains(kind))return;AppWidgetManager m=AppWidgetManager.getInstance(activity);if(!m.isRequestPinAppWidgetSupported()){Toast.makeText(activity,AppText.get(R.string.ui_maintenez_une_zone_vide_de_lecran_android_ouvrez_widgets_p_a713957),Toast.LENGTH_LONG).show();return;}BibleServices.get(activity).execute(()->BibleWidgetData.load(BibleServices.get(activity),kind,""),card->{if(activity.isFinishing()||activity.isDestroyed())return;Bundle preview=new Bundle();preview.putParcelable(AppWidgetManager.EXTRA_APPWIDGET_PREVIEW,BibleWidgetRenderer.variant(activity,0,card,new Settings("bible",""),2));try{m.requestPinAppWidget(component(activity,kind),preview,null);}catch(RuntimeException e){Toast.makeText(activity,AppText.get(R.string.ui_ouvrez_widgets_dans_votre_ecran_android_puis_choisissez_bi_6be922f),Toast.LENGTH_LONG).show();}},error->Toast.makeText(activity,AppText.get(R.string.ui_le_widget_na_pas_pu_etre_prepare_reessayez_5ab07f6),Toast.LENGTH_LONG).show());}

 /**
  * Missing keys default to the "bible" theme, no plan and collapsed windows.
  */
 public static Settings settings(Context c,int id){SharedPreferences p=c.getSharedPreferences(PREFS,Context.MODE_PRIVATE);return new Settings(p.getString("theme_"+id,"bible"),p.getString("plan_"+id,""),p.getBoolean("expanded_"+id,false));}
 /**
  * commit is used so the caller learns synchronously whether the write succeeded; a null plan is
  * stored as an empty string.
  */
 public static boolean saveSettings(Context c,int id,String theme,String plan){return c.getSharedPreferences(PREFS,Context.MODE_PRIVATE).edit().putString("theme_"+id,theme).putString("plan_"+id,plan==null?"":plan).commit();}
 public static void configured(Context c){schedule(c);requestRefresh(c);}
 /**
  * Removes all three per-widget keys for each deleted id in one apply.
  */
 private static void deleteSettings(Context c,int[] ids){SharedPreferences.Editor e=c.getSharedPreferences(PREFS,Context.MODE_PRIVATE).edit();for(int id:ids)e.remove("theme_"+id).remove("plan_"+id).remove("expanded_"+id);e.apply();}
 /**
  * The data URI carries the widget id, target and reference because PendingIntent matching ignores
  * extras. Without it, two widgets with the same request code and target shape could overwrite
  * each other's intent under FLAG_UPDATE_CURRENT. The intent is signed only after all extras and
  * data are set.
  */
 public static PendingIntent openIntent(Context c,int id,String kind,BibleWidgetData.Target target){Intent i=new Intent(c,BibleActivity.class).setAction("com.ixvitor.bible.OPEN_HOME_WIDGET").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra(ACTION_EXTRA,target.action).putExtra(KEY_EXTRA,target.key).putExtra(KIND_EXTRA,kind);Uri.Builder builder=new Uri.Builder().scheme("bible-widget").authority("open").appendPath(Integer.toString(id)).appendPath(target.action).appendPath(target.key);if(target.moduleId!=null){i.putExtra(MODULE_EXTRA,target.moduleId);builder.appendPath(target.moduleId);}if(target.ref!=null){i.putExtra("bible_widget_numbering",target.ref.getNumbering().name()).putExtra("bible_widget_book",target.ref.getBookNumber()).putExtra("bible_widget_chapter",target.ref.getChapter()).putExtra("bible_widget_verse",target.ref.getVerse());builder.appendPath(target.ref.getNumbering().name()).appendPath(Integer.toString(target.ref.getBookNumber())).appendPath(Integer.toString(target.ref.getChapter())).appendPath(Integer.toString(target.ref.getVerse()));}i.setData(builder.build());InternalIntentToken.sign(c,i);return PendingIntent.getActivity(c,id,i,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);}
 /**
  * The per-id data URI and request code keep each widget's configure intent distinct.
  */
 static PendingIntent configureIntent(Context c,int id){return PendingIntent.getActivity(c,id,new Intent(c,BibleWidgetConfigureActivity.class).setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setData(Uri.parse("bible-widget://configure/"+id)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,id),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);}
 /**
  * Addressed explicitly to the windows provider, which checks the id's kind before flipping the
  * expanded flag.
  */
 static PendingIntent toggleWindowsIntent(Context c,int id){return PendingIntent.getBroadcast(c,id,new Intent(TOGGLE_WINDOWS).setComponent(component(c,"windows")).setData(Uri.parse("bible-widget://toggle-windows/"+id)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,id),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);}
 /**
  * Routed to the provider of the given kind, whose onReceive turns it into a full refresh.
  */
 static PendingIntent refreshIntent(Context c,int id,String kind){return PendingIntent.getBroadcast(c,id,new Intent(REFRESH).setComponent(component(c,kind)).setData(Uri.parse("bible-widget://refresh/"+id)),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);}
 /**
  * Immutable per-widget rendering options; the two-argument form leaves windows collapsed.
  */
 public static final class Settings{public final String theme,plan;public final boolean expandedWindows;public Settings(String t,String p){this(t,p,false);}public Settings(String t,String p,boolean expanded){theme=t;plan=p;expandedWindows=expanded;}}
 public abstract static class Provider extends AppWidgetProvider{
  /**
   * super handles the standard widget actions first. The toggle only acts on a valid id that still
   * belongs to the windows provider, flips expanded_<id>, then refreshes. Package replacement and
   * time, timezone or locale changes go through configured to reschedule and refresh.
   */
  @Override public void onReceive(Context c,Intent i){super.onReceive(c,i);if(REFRESH.equals(i.getAction()))requestRefresh(c);if(TOGGLE_WINDOWS.equals(i.getAction())){int id=i.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);if(id!=AppWidgetManager.INVALID_APPWIDGET_ID&&"windows".equals(kind(c,id))){SharedPreferences preferences=c.getSharedPreferences(PREFS,Context.MODE_PRIVATE);preferences.edit().putBoolean("expanded_"+id,!preferences.getBoolean("expanded_"+id,false)).apply();requestRefresh(c);}}if(Intent.ACTION_MY_PACKAGE_REPLACED.equals(i.getAction())||Intent.ACTION_TIME_CHANGED.equals(i.getAction())||Intent.ACTION_TIMEZONE_CHANGED.equals(i.getAction())||Intent.ACTION_LOCALE_CHANGED.equals(i.getAction()))configured(c);}
  /**
   * Enable, disable and delete call schedule, which cancels all work once the last widget is gone;
   * delete first drops that widget's saved settings.
   */
  @Override public void onUpdate(Context c,AppWidgetManager m,int[] ids){schedule(c);requestRefresh(c);} @Override public void onAppWidgetOptionsChanged(Context c,AppWidgetManager m,int id,Bundle o){requestRefresh(c);} @Override public void onEnabled(Context c){schedule(c);} @Override public void onDisabled(Context c){schedule(c);} @Override public void onDeleted(Context c,int[] ids){deleteSettings(c,ids);schedule(c);}
 }
 /**
  * One empty subclass per kind gives each widget type its own component name, which component and
  * kind rely on.
  */
 public static final class ResumeProvider extends Provider{} public static final class DailyVerseProvider extends Provider{} public static final class PlanProvider extends Provider{} public static final class StatsProvider extends Provider{} public static final class WindowsProvider extends Provider{}
}
