/*
 * Runs the reader's focus mode and switches the screen to a saved workspace tab. Focus mode can
 * start only on the "bible" route with a reader screen present. Entering it may first ask for
 * notification-policy access, then pins the night mode, hides navigation and system bars, and
 * switches Do Not Disturb to alarms-only. Exiting undoes each of these steps in turn. The previous
 * interruption filter is kept both in a field and in the "bible-focus-v1" preferences, so it can
 * still be restored after the process is interrupted.
 */
package com.ixvitor.bible.bible.ui;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.i18n.AppText;
import com.ixvitor.bible.update.AppUpdatePrompt;

public final class BibleActivity extends AppCompatActivity {
    /**
     * Set while a reader screen is shown; every focus-mode entry path returns early when it is
     * null.
     */
    private ReaderScreen activeReaderScreen;
    private FrameLayout bottomNavHost;
    private FrameLayout collapsedNavButton;
    private FrameLayout content;
    private LinearLayout tabletNavigation;
    private WorkspaceStore workspaceStore;
    private AppUpdatePrompt updatePrompt;
    private boolean tabletLayout;
    private boolean bottomNavCollapsed;
    private boolean directReaderSession;
    private boolean suppressWorkspaceSnapshot;
    private String readerModuleId;
    private VerseRef readerPosition;
    /**
     * Current route name; focus mode is allowed only while it equals "bible".
     */
    private String route = "home";
    private boolean focusMode;
    private FocusRestrictions focusRestrictions;
    private FocusTransition focusTransition;
    private boolean focusInterruptionPromptShowing;
    private boolean focusPendingAfterInterruptionSettings;
    private boolean focusRequestedAfterBibleRoute;
    /**
     * Night mode forced during focus; MODE_NIGHT_UNSPECIFIED whenever focus mode is off.
     */
    private int focusPinnedNightMode = AppCompatDelegate.MODE_NIGHT_UNSPECIFIED;
    /**
     * Interruption filter to restore on exit; -1 means none recorded in this instance, so restore
     * falls back to the stored preference.
     */
    private int focusPreviousInterruptionFilter = -1;

    /**
     * Re-parents the collapsed button onto the content frame, bottom-end with 14/12 dp margins and
     * higher elevation than in the nav host. It does nothing if a host is null or the button is
     * already there. It must detach from the old parent first, because a View with a parent cannot
     * be added elsewhere.
     */
    private void moveCollapsedButtonToContent() {
        if (content == null || collapsedNavButton == null || collapsedNavButton.getParent() == content) return;
        if (collapsedNavButton.getParent() instanceof ViewGroup oldParent) oldParent.removeView(collapsedNavButton);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(BibleUi.dp(this, 48), BibleUi.dp(this, 48), Gravity.BOTTOM | Gravity.END);
        params.rightMargin = BibleUi.dp(this, 14);
        params.bottomMargin = BibleUi.dp(this, 12);
        content.addView(collapsedNavButton, params);
        collapsedNavButton.setElevation(BibleUi.dp(this, 8));
    }

    /**
     * isShown also requires every ancestor to be visible, so a button inside a hidden nav host
     * falls back to bottomNavHost, which may be null.
     */
    View readingAppearanceAnchor() {
        if (collapsedNavButton != null && collapsedNavButton.isShown()) return collapsedNavButton;
        return bottomNavHost;
    }

    /**
     * Mirror of moveCollapsedButtonToContent with the same size and margins but near-flat
     * elevation, since here it sits inside the nav bar.
     */
    private void moveCollapsedButtonToNavHost() {
        if (bottomNavHost == null || collapsedNavButton == null || collapsedNavButton.getParent() == bottomNavHost) return;
        if (collapsedNavButton.getParent() instanceof ViewGroup oldParent) oldParent.removeView(collapsedNavButton);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(BibleUi.dp(this, 48), BibleUi.dp(this, 48), Gravity.BOTTOM | Gravity.END);
        params.rightMargin = BibleUi.dp(this, 14);
        params.bottomMargin = BibleUi.dp(this, 12);
        bottomNavHost.addView(collapsedNavButton, params);
        collapsedNavButton.setElevation(BibleUi.dp(this, 1.2f));
    }

    boolean isFocusMode() { return focusMode; }

    /**
     * Entry point: when notification-policy access is missing, activation is deferred to the
     * prompt's buttons.
     */
    public void enterFocusMode() {
        if (focusMode || !"bible".equals(route) || activeReaderScreen == null) return;
        if (!hasFocusInterruptionAccess()) {
            promptForFocusInterruptionAccess();
            return;
        }
        activateFocusMode();
    }

    private boolean hasFocusInterruptionAccess() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        return manager != null && manager.isNotificationPolicyAccessGranted();
    }

    /**
     * The flag blocks stacked dialogs when entry is requested again before this one is dismissed;
     * the dismiss listener clears it.
     */
    private void promptForFocusInterruptionAccess() {
        if (focusInterruptionPromptShowing) return;
        focusInterruptionPromptShowing = true;
        BibleDialog dialog = new BibleDialog.Builder(this)
                .setTitle(AppText.get(R.string.ui_mode_focus_et_notifications_5e86be1))
                .setMessage(AppText.get(R.string.ui_pour_eviter_que_les_notifications_interrompent_votre_lectu_fa2ba66))
                .setPositiveButton(AppText.get(R.string.ui_ouvrir_les_reglages_ca731ac), (dialogInterface, which) -> {
                    // Marked before launching settings so that returning can resume focus; if no
                    // settings screen can be started, the flag is cleared and focus starts at once
                    // without silence.
                    focusPendingAfterInterruptionSettings = true;
                    try {
                        startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
                    } catch (Exception ignored) {
                        focusPendingAfterInterruptionSettings = false;
                        feedback(AppText.get(R.string.ui_ouvrez_les_reglages_android_pour_autoriser_ne_pas_deranger_d15feb0));
                        activateFocusMode();
                    }
                })
                .setNegativeButton(AppText.get(R.string.ui_continuer_sans_58bf122), (dialogInterface, which) -> activateFocusMode())
                .create();
        dialog.setOnDismissListener(dialogInterface -> focusInterruptionPromptShowing = false);
        dialog.show();
    }

    /**
     * Repeats the entry guards because it is also reached from dialog callbacks, when the route or
     * reader may have changed.
     */
    private void activateFocusMode() {
        if (focusMode || !"bible".equals(route) || activeReaderScreen == null) return;
        pinCurrentNightModeForFocus();
        // A transition still running from an earlier toggle is cancelled before a new one is built
        // over the same content frame.
        if (focusTransition != null) focusTransition.cancel();
        focusTransition = new FocusTransition(this, content);
        // The anchor is prepared before the reader switches mode and revealed in a posted task,
        // which runs after the current layout work; the task checks focusMode again in case focus
        // was exited in between.
        activeReaderScreen.prepareFocusAnchor();
        focusMode = true;
        if (updatePrompt != null) updatePrompt.pause();
        focusRequestedAfterBibleRoute = false;
        activeReaderScreen.setFocusMode(true, false);
        content.post(() -> { if (focusMode && activeReaderScreen != null) activeReaderScreen.revealFocusAnchor(); });
        // On tablets the side navigation is hidden at once. On phones the collapsed button is
        // hidden with all its transforms reset, so a later reveal starts from a neutral state.
        if (tabletLayout) {
            hideTabletNavigation(false);
        } else {
            if (collapsedNavButton != null) {
                collapsedNavButton.animate().cancel();
                collapsedNavButton.setVisibility(View.GONE);
                collapsedNavButton.setAlpha(1f);
                collapsedNavButton.setScaleX(1f);
                collapsedNavButton.setScaleY(1f);
                collapsedNavButton.setRotation(0f);
                collapsedNavButton.setTranslationX(0f);
                collapsedNavButton.setTranslationY(0f);
            }
            if (bottomNavHost != null) {
                bottomNavHost.animate().cancel();
                bottomNavHost.setVisibility(View.GONE);
                bottomNavHost.setTranslationY(0f);
                bottomNavHost.setAlpha(1f);
            }
        }
        applyFocusSystemUi(true);
        applyFocusSilence();
        // The completion callback clears the field, so a finished transition is not cancelled
        // later by exitFocusMode.
        if (focusTransition != null) focusTransition.play(() -> focusTransition = null);
        updateRouteBackCallback();
    }

    /**
     * Fixes the local night mode to whatever is showing now, for example MODE_NIGHT_YES when the
     * UI is dark. This keeps the theme steady during focus; exitFocusMode puts back
     * configuredNightMode().
     */
    private void pinCurrentNightModeForFocus() {
        focusPinnedNightMode = BibleUi.dark(this) ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO;
        getDelegate().setLocalNightMode(focusPinnedNightMode);
    }

    /**
     * The transition is cancelled even when focus is already off, so a stale animation cannot keep
     * running.
     */
    private void exitFocusMode(boolean animated) {
        if (focusTransition != null) {
            focusTransition.cancel();
            focusTransition = null;
        }
        if (!focusMode) return;
        focusMode = false;
        restoreFocusSilence();
        focusPinnedNightMode = AppCompatDelegate.MODE_NIGHT_UNSPECIFIED;
        // The configured mode must replace the pinned one and applyDayNight must run before the
        // bars are restyled, because applyFocusSystemUi reads BibleUi.dark for bar icon contrast.
        getDelegate().setLocalNightMode(configuredNightMode());
        getDelegate().applyDayNight();
        applyFocusSystemUi(false);
        if (activeReaderScreen != null && "bible".equals(route)) activeReaderScreen.setFocusMode(false, animated);
        // On tablets the side navigation comes back and the bottom nav host stays hidden.
        if (tabletLayout) {
            bottomNavCollapsed = false;
            showTabletNavigation(animated);
            if (bottomNavHost != null) bottomNavHost.setVisibility(View.GONE);
        } else {
            if (bottomNavHost != null) {
                bottomNavHost.animate().cancel();
                collapsedNavButton.animate().cancel();
                // On a phone still on the bible route, the bottom bar stays hidden and collapsed.
                // The floating button moves onto the content frame; when animated it starts
                // transparent, at 0.58 scale, rotated -145 degrees and shifted 24 dp left, then
                // overshoots back to rest in 380 ms.
                if ("bible".equals(route)) {
                    bottomNavHost.setVisibility(View.GONE);
                    bottomNavHost.setAlpha(1f);
                    bottomNavHost.setTranslationY(0f);
                    bottomNavCollapsed = true;
                    moveCollapsedButtonToContent();
                    if (animated) {
                        collapsedNavButton.setVisibility(View.VISIBLE);
                        collapsedNavButton.setAlpha(0f);
                        collapsedNavButton.setScaleX(0.58f);
                        collapsedNavButton.setScaleY(0.58f);
                        collapsedNavButton.setRotation(-145f);
                        collapsedNavButton.setTranslationX(-BibleUi.dp(this, 24));
                        collapsedNavButton.setTranslationY(0f);
                        collapsedNavButton.animate().alpha(1f).scaleX(1f).scaleY(1f).rotation(0f).translationX(0f).setDuration(380).setInterpolator(new OvershootInterpolator(1.05f)).start();
                    } else {
                        collapsedNavButton.setVisibility(View.VISIBLE);
                        collapsedNavButton.setAlpha(1f);
                        collapsedNavButton.setScaleX(1f);
                        collapsedNavButton.setScaleY(1f);
                        collapsedNavButton.setRotation(0f);
                        collapsedNavButton.setTranslationX(0f);
                        collapsedNavButton.setTranslationY(0f);
                    }
                } else {
                    // Elsewhere the bar is shown only for main tabs; when animated it fades in
                    // from 14 dp lower over 240 ms and is expanded.
                    bottomNavHost.setVisibility(isMainTab(route) ? View.VISIBLE : View.GONE);
                    bottomNavHost.setAlpha(animated ? 0f : 1f);
                    bottomNavHost.setTranslationY(animated ? BibleUi.dp(this, 14) : 0f);
                    if (animated) bottomNavHost.animate().alpha(1f).translationY(0f).setDuration(240).setInterpolator(new DecelerateInterpolator()).start();
                    setBottomNavCollapsed(false, animated);
                }
            }
        }
        updateRouteBackCallback();
        // Resumed only while the activity is alive; activateFocusMode paused it.
        if (updatePrompt != null && !isFinishing() && !isDestroyed()) updatePrompt.resume();
    }

    /**
     * The end action hides the view only if focus mode is still on, because the 210 ms fade may
     * outlast an exit. Alpha and translation are reset either way, so the next show starts clean.
     */
    private void hideTabletNavigation(boolean animated) {
        if (tabletNavigation == null) return;
        tabletNavigation.animate().cancel();
        if (!animated) {
            tabletNavigation.setVisibility(View.GONE);
            tabletNavigation.setAlpha(1f);
            tabletNavigation.setTranslationX(0f);
            return;
        }
        tabletNavigation.animate().alpha(0f).translationX(-BibleUi.dp(this, 12)).setDuration(210).setInterpolator(new DecelerateInterpolator()).withEndAction(() -> {
            if (focusMode) tabletNavigation.setVisibility(View.GONE);
            tabletNavigation.setAlpha(1f);
            tabletNavigation.setTranslationX(0f);
        }).start();
    }

    /**
     * Visibility is set before the fade because the view may be GONE from a hide; the fade starts
     * 10 dp left at zero alpha.
     */
    private void showTabletNavigation(boolean animated) {
        if (tabletNavigation == null) return;
        tabletNavigation.animate().cancel();
        tabletNavigation.setVisibility(View.VISIBLE);
        if (!animated) {
            tabletNavigation.setAlpha(1f);
            tabletNavigation.setTranslationX(0f);
            return;
        }
        tabletNavigation.setAlpha(0f);
        tabletNavigation.setTranslationX(-BibleUi.dp(this, 10));
        tabletNavigation.animate().alpha(1f).translationX(0f).setDuration(270).setInterpolator(new DecelerateInterpolator(1.25f)).start();
    }

    /**
     * Hiding uses swipe-to-reveal transient bars. Showing restores both bars and picks light bar
     * icons when the theme is not dark.
     */
    private void applyFocusSystemUi(boolean hide) {
        if (focusRestrictions != null) focusRestrictions.applyWindowFocus(hide);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (hide) {
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
        } else {
            controller.show(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
            boolean lightBars = !BibleUi.dark(this);
            controller.setAppearanceLightStatusBars(lightBars);
            controller.setAppearanceLightNavigationBars(lightBars);
        }
    }

    /**
     * Switches Do Not Disturb to alarms-only and records what to restore. It leaves things alone
     * when the current filter already counts as silent and either the SDK is below 35 or a record
     * is pending. With a pending record the stored previous filter is kept, so a repeat entry does
     * not store alarms-only as the value to restore.
     */
    private void applyFocusSilence() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null || !manager.isNotificationPolicyAccessGranted()) return;
        int current = manager.getCurrentInterruptionFilter();
        SharedPreferences prefs = getSharedPreferences("bible-focus-v1", MODE_PRIVATE);
        boolean pending = prefs.getBoolean("silence_active", false);
        if (FocusSilencePolicy.alreadySilent(current) && (Build.VERSION.SDK_INT < 35 || pending)) return;
        int restoreTo = pending ? prefs.getInt("previous_filter", current) : current;
        try {
            // commit writes synchronously before the filter changes, so the restore record exists
            // even if the process dies right after. Example: from INTERRUPTION_FILTER_ALL with no
            // record, it stores active=true and previous=ALL, then sets ALARMS.
            prefs.edit().putBoolean("silence_active", true).putInt("previous_filter", restoreTo).commit();
            manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
            focusPreviousInterruptionFilter = restoreTo;
        } catch (SecurityException ignored) {
            // If the system refuses the change, the restore record is wiped so exit does not try
            // to restore a filter that was never changed.
            getSharedPreferences("bible-focus-v1", MODE_PRIVATE).edit().clear().apply();
            Toast.makeText(this, AppText.get(R.string.ui_android_na_pas_autorise_le_silence_des_notifications_5d7c785), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a custom confirm dialog: keep reading just dismisses it, while the quiet button
     * dismisses and exits focus with animation.
     */
    private void confirmExitFocusMode() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout column = BibleUi.column(this);
        column.setPadding(BibleUi.dp(this, 24), BibleUi.dp(this, 24), BibleUi.dp(this, 24), BibleUi.dp(this, 20));
        column.setBackground(BibleUi.rounded(this, 0xFFFDFDFF, 28));
        FrameLayout symbol = new FrameLayout(this);
        symbol.setBackground(BibleUi.rounded(this, 0xFFE4DDFF, 20));
        symbol.addView(new BibleIconView(this, "focus", BibleUi.accent(this)), new FrameLayout.LayoutParams(BibleUi.dp(this, 26), BibleUi.dp(this, 26), Gravity.CENTER));
        LinearLayout.LayoutParams symbolParams = new LinearLayout.LayoutParams(BibleUi.dp(this, 52), BibleUi.dp(this, 52)); symbolParams.gravity = Gravity.CENTER_HORIZONTAL; symbolParams.bottomMargin = BibleUi.dp(this, 16);
        column.addView(symbol, symbolParams);
        TextView title = BibleUi.text(this, AppText.get(R.string.ui_quitter_le_mode_focus_b4f749e), 23, 0xFF111111);
        title.setTypeface(BibleUi.serif(this, 500)); title.setGravity(Gravity.CENTER); column.addView(title, new LinearLayout.LayoutParams(-1, -2));
        TextView body = BibleUi.text(this, AppText.get(R.string.ui_retrouvez_les_commandes_et_les_menus_de_lecture_ou_prolong_67ca14c), 13, 0xFF70758D);
        body.setGravity(Gravity.CENTER); body.setPadding(0, BibleUi.dp(this, 10), 0, BibleUi.dp(this, 22)); column.addView(body, new LinearLayout.LayoutParams(-1, -2));
        column.addView(BibleUi.button(this, AppText.get(R.string.ui_continuer_ma_lecture_5735642), dialog::dismiss), new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams exitParams = new LinearLayout.LayoutParams(-1, -2); exitParams.topMargin = BibleUi.dp(this, 10);
        column.addView(BibleUi.quietButton(this, AppText.get(R.string.ui_quitter_le_mode_focus_095f5b0), () -> { dialog.dismiss(); exitFocusMode(true); }), exitParams);
        ScrollView scroll = new ScrollView(this); scroll.addView(column); dialog.setContentView(scroll); dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow(); if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); dialog.show();
        if (window != null) {
            // Height is the column's measured height at the sheet width, capped at the screen
            // height less 48 dp and never below 1. For example, if 48 dp is 144 px on a 2000 px
            // screen, the cap is 1856, so a 900 px column gets a 900 px window. Measurement needs
            // the window, so it happens after show.
            int screenHeight = getResources().getDisplayMetrics().heightPixels; int margin = BibleUi.dp(this, 48); int width = BibleUi.sheetWidth(this, 380, 420);
            int desired = screenHeight - margin; column.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            window.setLayout(width, Math.min(Math.max(1, desired), column.getMeasuredHeight()));
        }
    }

    /**
     * The filter is only touched when a record is pending and access is still granted. On SDK 35+
     * it goes straight to ALL; below that, FocusSilencePolicy.restoreTarget picks a target from
     * the current filter and the fallback, and -1 means leave it unchanged. The record and field
     * are always cleared afterwards, even if the filter change is refused.
     */
    private void restoreFocusSilence() {
        SharedPreferences prefs = getSharedPreferences("bible-focus-v1", MODE_PRIVATE);
        // Fallback order: the in-memory filter from this instance, then the stored one, then ALL.
        boolean pending = prefs.getBoolean("silence_active", false); int fallback = focusPreviousInterruptionFilter >= 0 ? focusPreviousInterruptionFilter : prefs.getInt("previous_filter", NotificationManager.INTERRUPTION_FILTER_ALL);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (pending && manager != null && manager.isNotificationPolicyAccessGranted()) {
            try {
                if (Build.VERSION.SDK_INT >= 35) manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                else {
                    int target = FocusSilencePolicy.restoreTarget(manager.getCurrentInterruptionFilter(), fallback);
                    if (target != -1) manager.setInterruptionFilter(target);
                }
            } catch (SecurityException ignored) { }
        }
        prefs.edit().clear().apply(); focusPreviousInterruptionFilter = -1;
    }

    /**
     * Restores only when a record survived, for example after the process ended while focus
     * silence was active.
     */
    private void restoreInterruptedFocusSilence() {
        if (!getSharedPreferences("bible-focus-v1", MODE_PRIVATE).getBoolean("silence_active", false)) return;
        restoreFocusSilence();
    }

    /**
     * Makes the tab current, restores its saved state and derives the route to show. The kind
     * overrides the saved route where the two disagree. For example, a "lexicon" tab saved on
     * "article" stays there, but one saved on "bible" goes to "lexicon". A "search" tab always
     * opens "bible_search".
     */
    private void displayWorkspaceTab(WorkspaceStore.Tab tab) {
        if (tab == null) return;
        // A direct reader session is released before the tab's state replaces the reader context.
        if (directReaderSession) releaseDirectReaderContext();
        workspaceStore.selectTab(tab.id); restore(tab.state);
        // When the restored state holds a reader position and module, the tab title is refreshed
        // from them.
        if (readerPosition != null && readerModuleId != null) updateActiveWorkspaceTabTitle(
                moduleAbbreviation(readerModuleId), null, readerPosition.getChapter());
        // With no saved route the default is "study" for study tabs, "article" for commentary tabs
        // and "bible" otherwise.
        String targetRoute = tab.state != null && tab.state.getRoute() != null ? tab.state.getRoute()
                : "study".equals(tab.kind) ? "study" : "commentary".equals(tab.kind) ? "article" : "bible";
        if ("bible".equals(tab.kind) && !"bible".equals(targetRoute)) targetRoute = "bible";
        if ("search".equals(tab.kind)) targetRoute = "bible_search";
        if ("devotions".equals(tab.kind)) targetRoute = "devotions";
        if ("study".equals(tab.kind) && !"study".equals(targetRoute)) targetRoute = "study";
        if ("commentary".equals(tab.kind) && !"article".equals(targetRoute)) targetRoute = "article";
        if ("lexicon".equals(tab.kind) && !"article".equals(targetRoute) && !"lexicon".equals(targetRoute)) targetRoute = "lexicon";
        if ("maps".equals(tab.kind) && !"maps".equals(targetRoute) && !"article".equals(targetRoute)) targetRoute = "maps";
        // The flag is raised only around showRoute; one explicit snapshot is saved after the route
        // is in place.
        suppressWorkspaceSnapshot = true;
        showRoute(targetRoute, "article".equals(targetRoute)); suppressWorkspaceSnapshot = false;
        saveActiveWorkspaceSnapshot();
    }

}
