/*
 * Runs the configuration screen for one home-screen widget: it reads the widget id from the
 * launching intent, looks up the widget's kind and stored settings, and lets the user stage a
 * theme and, for the reading_plan kind only, a plan. Each change goes into the theme and plan
 * fields and triggers an asynchronous preview render, where a generation counter drops results
 * that arrive after a newer request. Saving writes the staged values, notifies the widget code and
 * returns RESULT_OK with the id. Any other exit leaves the RESULT_CANCELED set at creation.
 */
package com.ixvitor.bible.bible.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Lifecycle;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.ui.AppearanceTheme;
import com.ixvitor.bible.bible.ui.BibleChoiceSheet;
import com.ixvitor.bible.bible.ui.BibleServices;
import com.ixvitor.bible.bible.ui.BibleUi;
import com.ixvitor.bible.i18n.AppLanguage;
import com.ixvitor.bible.i18n.AppText;

import java.util.ArrayList;
import java.util.List;

public final class BibleWidgetConfigureActivity extends AppCompatActivity {
  /**
   * Indexes must line up with themeLabels(), because the index picked in the sheet is turned back
   * into a key through this array.
   */
  private static final String[] THEME_KEYS = {"bible", "LIGHT", "DARK", "SYSTEM"};
  private int widgetId;
  private String kind;
  private String theme;
  private String plan;
  private FrameLayout preview;
  private TextView themeLabel;
  private TextView planLabel;
  private Button save;
  /**
   * Raised by each reloadPreview call, so only the most recently requested preview is applied.
   */
  private long generation;
  /**
   * Stays empty until the background plan load succeeds. Until then choosePlan offers only the
   * "most recent plan" entry.
   */
  private List<BibleWidgetData.Plan> plans = new ArrayList<>();
  private final Handler themeHandler = new Handler(Looper.getMainLooper());
  /**
   * Re-applies the appearance once a minute while the screen is resumed and the solar mode is on.
   * It ends its own chain by returning without reposting when either condition fails.
   */
  private final Runnable themeTick = new Runnable() {
    @Override public void run() {
      if (isFinishing() || isDestroyed() || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) return;
      if (!AppearanceTheme.isSolar(BibleWidgetConfigureActivity.this)) return;
      AppearanceTheme.apply(BibleWidgetConfigureActivity.this);
      themeHandler.postDelayed(this, 60_000L);
    }
  };

  private static String[] themeLabels() {
    return new String[]{
      AppText.get(R.string.ui_suivre_bible_5a6c7b3),
      AppText.get(R.string.ui_clair_1c50949),
      AppText.get(R.string.ui_sombre_b1fa84a),
      AppText.get(R.string.ui_systeme_62d0952)
    };
  }

  @Override protected void onResume() {
    super.onResume();
    AppearanceTheme.apply(this);
    // Clearing first keeps a single tick chain when onResume runs again without an onPause in
    // between.
    themeHandler.removeCallbacks(themeTick);
    if (AppearanceTheme.isSolar(this)) themeHandler.post(themeTick);
  }

  @Override protected void onPause() {
    themeHandler.removeCallbacks(themeTick);
    super.onPause();
  }

  @Override protected void onDestroy() {
    themeHandler.removeCallbacks(themeTick);
    super.onDestroy();
  }

  @Override protected void attachBaseContext(Context base) {
    // The language is bound before the base context is attached, so every resource lookup in this
    // activity resolves in the chosen language.
    AppLanguage.bind(base);
    super.attachBaseContext(AppLanguage.localizedContext(base));
  }

  @Override
  protected void onCreate(Bundle state) {
    AppearanceTheme.apply(this);
    super.onCreate(state);
    // Set before any early finish, so backing out or failing below reports cancellation to the
    // widget host.
    setResult(RESULT_CANCELED);
    widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    kind = BibleAndroidWidgets.kind(this, widgetId);
    // An id that is missing or whose kind no longer resolves cannot be configured, so the screen
    // closes still cancelled.
    if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID || kind == null) {
      finish();
      return;
    }
    BibleAndroidWidgets.Settings initial = BibleAndroidWidgets.settings(this, widgetId);
    // After recreation the staged choices come from the saved bundle, so unsaved edits survive. On
    // a first launch they come from the stored settings.
    theme = state == null ? initial.theme : state.getString("widget_theme", initial.theme);
    plan = state == null ? initial.plan : state.getString("widget_plan", initial.plan);

    LinearLayout content = BibleUi.column(this);
    BibleUi.pad(this, content);
    content.addView(BibleUi.pageHeader(this, "Widget Bible", AppText.get(R.string.ui_annuler_49ba329), this::finish, null, null, null));
    content.addView(BibleUi.heroTitle(this, BibleWidgetData.label(kind)));
    content.addView(BibleUi.subtitle(this, AppText.get(R.string.ui_retrouvez_cette_carte_sur_votre_ecran_android_maintenez_la_f432ddc)));
    // Intercepting every touch and hiding descendants from accessibility keeps the rendered widget
    // inside display-only, so its own click actions never fire here.
    preview = new FrameLayout(this) {
      @Override public boolean onInterceptTouchEvent(MotionEvent event) { return true; }
    };
    preview.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    preview.setOnTouchListener((v, event) -> true);
    LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(-1, BibleUi.dp(this, BibleWidgetRenderer.previewHeightDp(kind)));
    previewParams.topMargin = BibleUi.dp(this, 14);
    previewParams.bottomMargin = BibleUi.dp(this, 14);
    content.addView(preview, previewParams);
    // The theme row opens a choice sheet preselected on the current theme. The picked index
    // becomes the staged key, then the labels and preview refresh.
    themeLabel = choice(content, AppText.get(R.string.ui_apparence_80b37dd),
      () -> BibleChoiceSheet.show(this, AppText.get(R.string.ui_apparence_du_widget_4564dec), themeLabels(), themeIndex(), index -> {
        theme = THEME_KEYS[index];
        updateLabels();
        reloadPreview();
      }));
    if ("reading_plan".equals(kind)) {
      planLabel = choice(content, AppText.get(R.string.ui_plan_de_lecture_79ba054), this::choosePlan);
      // Plans load off the main thread. A failure is ignored and leaves the list empty, and a
      // result that arrives after finishing is discarded.
      BibleServices.get(this).execute(() -> BibleWidgetData.plans(BibleServices.get(this)), loaded -> {
        if (isFinishing()) return;
        plans = loaded;
        updateLabels();
      }, error -> {});
    }
    save = BibleUi.button(this, AppText.get(R.string.ui_enregistrer_le_widget_1800a14), this::save);
    // Stays disabled until the first preview attempt ends, successfully or not, so the widget
    // cannot be saved before anything has rendered.
    save.setEnabled(false);
    content.addView(save, new LinearLayout.LayoutParams(-1, BibleUi.dp(this, 52)));
    FrameLayout centered = new FrameLayout(this);
    // Content is capped at 600dp and centered. For example, a 1080px-wide screen at density 3
    // gives 1800px for 600dp, so the width stays 1080.
    int width = Math.min(getResources().getDisplayMetrics().widthPixels, BibleUi.dp(this, 600));
    centered.addView(content, new FrameLayout.LayoutParams(width, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    ScrollView scroll = BibleUi.scroll(this, centered);
    scroll.setBackgroundColor(BibleUi.background(this));
    androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    // With decor fitting turned off, the scroll view pads itself by the system bars and display
    // cutout so content never sits under them.
    androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(scroll, (v, insets) -> {
      Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
      v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      return insets;
    });
    setContentView(scroll);
    androidx.core.view.WindowCompat.getInsetsController(getWindow(), scroll).setAppearanceLightStatusBars(!BibleUi.dark(this));
    androidx.core.view.WindowCompat.getInsetsController(getWindow(), scroll).setAppearanceLightNavigationBars(!BibleUi.dark(this));
    androidx.core.view.ViewCompat.requestApplyInsets(scroll);
    updateLabels();
    reloadPreview();
  }

  /**
   * Builds a tappable card holding a fixed label and an empty value line, and returns the value
   * TextView so updateLabels can fill it in later.
   */
  private TextView choice(LinearLayout content, String label, Runnable action) {
    LinearLayout row = BibleUi.card(this, 0xfffdfdff);
    row.addView(BibleUi.text(this, label, 14, 0xff70758d));
    TextView value = BibleUi.text(this, "", 16, 0xff7052ff);
    value.setTypeface(BibleUi.sans(this, 600));
    value.setPadding(0, BibleUi.dp(this, 5), 0, BibleUi.dp(this, 4));
    row.addView(value);
    row.setOnClickListener(v -> action.run());
    BibleUi.pressAnimation(row);
    content.addView(row);
    return value;
  }

  private int themeIndex() {
    // A theme that matches no key falls back to index 0, the first entry.
    for (int index = 0; index < THEME_KEYS.length; index++) if (THEME_KEYS[index].equals(theme)) return index;
    return 0;
  }

  private void updateLabels() {
    if (themeLabel != null) themeLabel.setText(themeLabels()[themeIndex()] + "  ›");
    if (planLabel != null) {
      // An empty plan means following the most recent plan. A key that matches no loaded plan, for
      // example before plans arrive, is shown as the raw key.
      String label = plan.isEmpty() ? AppText.get(R.string.ui_suivre_le_plan_le_plus_recent_0b8c620) : plan;
      for (BibleWidgetData.Plan item : plans) if (item.key.equalsIgnoreCase(plan)) { label = item.title; break; }
      planLabel.setText(label + "  ›");
    }
  }

  private void choosePlan() {
    // Slot 0 is the "most recent" choice, so plan i sits at i+1. With two plans and the second one
    // staged, selected becomes 2.
    String[] labels = new String[plans.size() + 1];
    labels[0] = AppText.get(R.string.ui_suivre_le_plan_le_plus_recent_0b8c620);
    int selected = 0;
    for (int index = 0; index < plans.size(); index++) {
      BibleWidgetData.Plan item = plans.get(index);
      // Plans without a definition get an extra suffix in the list but remain selectable.
      labels[index + 1] = item.title + (item.definition == null ? AppText.get(R.string.ui_module_a_installer_ecfbc5f) : "");
      if (item.key.equalsIgnoreCase(plan)) selected = index + 1;
    }
    BibleChoiceSheet.show(this, AppText.get(R.string.ui_plan_de_ce_widget_85557fc), labels, selected, index -> {
      plan = index == 0 ? "" : plans.get(index - 1).key;
      updateLabels();
      reloadPreview();
    });
  }

  private void reloadPreview() {
    // Captures this request's number. A later call bumps generation, and the check below then
    // discards this result.
    long requested = ++generation;
    // The settings are snapshotted so the load and render use the values in place when the request
    // was made, even if the user changes them meanwhile.
    BibleAndroidWidgets.Settings staged = new BibleAndroidWidgets.Settings(theme, plan);
    BibleServices services = BibleServices.get(this);
    services.execute(() -> BibleWidgetData.load(services, kind, staged.plan), data -> {
      if (isFinishing() || isDestroyed() || requested != generation) return;
      preview.removeAllViews();
      View views = BibleWidgetRenderer.sized(this, widgetId, data, staged,
        preview.getWidth() > 0 ? preview.getWidth() / getResources().getDisplayMetrics().density : Math.max(180, getResources().getConfiguration().screenWidthDp - 68),
        BibleWidgetRenderer.previewHeightDp(kind))
        .apply(BibleWidgetRenderer.themed(this, staged), preview);
      preview.addView(views, new FrameLayout.LayoutParams(-1, -1));
      save.setEnabled(true);
    }, error -> {
      if (!isFinishing()) save.setEnabled(true);
    });
  }

  private void save() {
    // Checks the kind again because the widget may have been removed while this screen was open.
    if (BibleAndroidWidgets.kind(this, widgetId) == null) {
      finish();
      return;
    }
    // When storing fails, the user sees a toast and the screen stays open, so they can retry
    // without losing the staged choices.
    if (!BibleAndroidWidgets.saveSettings(this, widgetId, theme, plan)) {
      Toast.makeText(this, AppText.get(R.string.ui_le_reglage_na_pas_pu_etre_enregistre_reessayez_a788372), Toast.LENGTH_LONG).show();
      return;
    }
    BibleAndroidWidgets.configured(this);
    setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
    finish();
  }

  @Override protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    // Persists the staged, unsaved choices under the keys that onCreate reads back.
    out.putString("widget_theme", theme);
    out.putString("widget_plan", plan);
  }
}
