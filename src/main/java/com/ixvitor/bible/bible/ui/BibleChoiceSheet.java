/*
 * Builds and shows a bottom-sheet dialog where the user picks one option, or toggles several and
 * applies them, from a string array. Every public entry point prepares its arguments and ends in
 * the longest showInternal overload. The arguments may be a copied checked array sized to the
 * options, a layout key, or per-option language keys taken from ModuleDescriptor lists. That
 * method assembles the header, the optional search field, the language filter and the scroll list.
 * It then stores a render closure in refreshLayout, so the layout button, the language picker,
 * search edits and multi-select toggles all redraw the same list. Callers get results only after
 * the dialog has dismissed and only while the activity is still alive, through a dismiss listener
 * set just before dismiss().
 */
package com.ixvitor.bible.bible.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.text.TextNormalizer;
import com.ixvitor.bible.i18n.AppLanguage;
import com.ixvitor.bible.i18n.AppText;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Static-only holder: the private constructor blocks instances, and each sheet's state lives in
 * locals that lambdas inside showInternal capture.
 */
public final class BibleChoiceSheet {
    /**
     * Receives the index into the original options array, not the position in the filtered or
     * sorted visible list, so callers can index their own arrays directly.
     */
    public interface OnChoiceSelected {
        void onSelected(int pos);
    }

    private BibleChoiceSheet() {}

    /**
     * Plain single-choice sheet with no action button, no subtitles and no layout switcher. sel is
     * highlighted when it matches an option index, and -1 highlights nothing.
     */
    public static void show(Activity activity, String title, String[] options, int sel,
                            OnChoiceSelected listener) {
        show(activity, title, options, sel, null, null, null, listener);
    }

    /**
     * Single choice with an optional header action. With a null onAction the sheet still refuses
     * to open for an empty options array, because showInternal returns early. With an action, an
     * empty list opens and shows emptyText.
     */
    public static void show(Activity activity, String title, String[] options, int sel,
                            String actionText, String emptyText, Runnable onAction,
                            OnChoiceSelected listener) {
        showInternal(activity, title, options, sel, actionText, emptyText, onAction, null, listener);
    }

    /**
     * Subtitles are matched by index, so a shorter or null-filled subtitles array leaves those
     * rows without a second line. Passing subtitles also raises the estimated row height from 64
     * to 78 dp.
     */
    public static void showWithSubtitles(Activity activity, String title, String[] options,
                                         String[] subtitles, int sel, OnChoiceSelected listener) {
        showInternal(activity, title, options, sel, null, null, null, subtitles, listener);
    }

    /**
     * The key names the SharedPreferences entry that remembers this selector's last layout mode. A
     * non-null key also forces the search field to appear and adds the layout button.
     */
    public static void showWithLayouts(Activity activity, String title, String[] options,
                                       int sel, String key, OnChoiceSelected listener) {
        showInternal(activity, title, options, sel, null, null, null, null, listener, null, null, key, null);
    }
    /**
     * The checked flags are copied into a fresh array of options.length, so a longer input is
     * truncated and a shorter one leaves trailing options unchecked. The copy is mutated while the
     * sheet is open, and a clone of it reaches onApply. The empty lambda only satisfies
     * showInternal's non-null listener check.
     */
    public static void showMultiple(Activity activity, String title, String[] options,
                                    boolean[] checked, Consumer<boolean[]> onApply) {
        boolean[] state = new boolean[options.length];
        if (checked != null) System.arraycopy(checked, 0, state, 0, Math.min(checked.length, state.length));
        // sel is -1 here, so highlighting follows the state flags alone.
        showInternal(activity, title, options, -1, null, null, null, null, pos -> {}, state, onApply, null, null);
    }

    /**
     * Same as showMultiple, but the layout mode is remembered under key.
     */
    public static void showMultipleWithLayouts(Activity activity, String title, String[] options,
                                               boolean[] checked, String key, Consumer<boolean[]> onApply) {
        showMultipleWithBookNumbers(activity, title, options, checked, key, null, onApply);
    }

    /**
     * bookNumbers is passed into showInternal's groupColors slot. There a positive value at an
     * option's index tints that cell, but only in layout mode 3.
     */
    public static void showMultipleBooksWithLayouts(Activity activity, String title, String[] options,
                                                    boolean[] checked, String key, int[] bookNumbers,
                                                    Consumer<boolean[]> onApply) {
        showMultipleWithBookNumbers(activity, title, options, checked, key, bookNumbers, onApply);
    }

    /**
     * Unlike showMultiple, a null options array returns here before the state copy would
     * dereference it.
     */
    private static void showMultipleWithBookNumbers(Activity activity, String title, String[] options,
                                                    boolean[] checked, String key, int[] bookNumbers,
                                                    Consumer<boolean[]> onApply) {
        if (options == null) return;
        boolean[] state = new boolean[options.length];
        if (checked != null) System.arraycopy(checked, 0, state, 0, Math.min(checked.length, state.length));
        showInternal(activity, title, options, -1, null, null, null, null, pos -> {}, state, onApply, key, bookNumbers);
    }

    /**
     * Uses the fixed "translations" key. That key also makes showInternal add a download action
     * when the activity is a BibleActivity and no action was given.
     */
    public static void showTranslations(Activity activity, String title, String[] options,
                                        int sel, OnChoiceSelected listener) {
        showWithLayouts(activity, title, options, sel, "translations", listener);
    }

    /**
     * ModuleLanguageGroups.keys(modules) supplies one language key per option, which enables the
     * language filter button and searching by group label. The keys are read with the option
     * index, so they must cover at least options.length entries in the same order.
     */
    public static void showModules(Activity activity, String title, String[] options,
                                   List<ModuleDescriptor> modules, int sel, boolean translations,
                                   OnChoiceSelected listener) {
        showInternal(activity, title, options, sel, null, null, null, null, listener,
                null, null, translations ? "translations" : "module_choices", null, ModuleLanguageGroups.keys(modules));
    }

    /**
     * Lets the caller supply its own header action. A null onAction still gets the automatic
     * download action from showInternal.
     */
    public static void showModules(Activity activity, String title, String[] options,
                                   List<ModuleDescriptor> modules, int sel, boolean translations,
                                   String actionText, String emptyText,
                                   Runnable onAction, OnChoiceSelected listener) {
        showInternal(activity, title, options, sel, actionText, emptyText, onAction, null, listener,
                null, null, translations ? "translations" : "module_choices", null, ModuleLanguageGroups.keys(modules));
    }

    /**
     * Multi-select over modules with a language filter. Since sel is -1, the first checked option
     * chooses the group shown at first.
     */
    public static void showMultipleModuleTranslations(Activity activity, String title, String[] options,
                                                      List<ModuleDescriptor> modules, boolean[] checked,
                                                      Consumer<boolean[]> onApply) {
        boolean[] state = new boolean[options.length];
        if (checked != null) System.arraycopy(checked, 0, state, 0, Math.min(checked.length, state.length));
        showInternal(activity, title, options, -1, null, null, null, null, pos -> {}, state, onApply,
                "translations", null, ModuleLanguageGroups.keys(modules));
    }

    /**
     * Multi-select translations with a remembered layout but no language grouping.
     */
    public static void showMultipleTranslations(Activity activity, String title, String[] options,
                                                boolean[] checked, Consumer<boolean[]> onApply) {
        boolean[] state = new boolean[options.length];
        if (checked != null) System.arraycopy(checked, 0, state, 0, Math.min(checked.length, state.length));
        showInternal(activity, title, options, -1, null, null, null, null, pos -> {}, state, onApply,
                "translations", null);
    }

    /**
     * The shorter overloads only fill the missing trailing parameters with null, so every path
     * ends in the fourteen-argument version.
     */
    private static void showInternal(Activity activity, String title, String[] options, int sel,
                                     String actionText, String emptyText, Runnable onAction,
                                     String[] subtitles,
                                     OnChoiceSelected listener) {
        showInternal(activity, title, options, sel, actionText, emptyText, onAction,
                subtitles, listener, null, null, null, null);
    }

    private static void showInternal(Activity activity, String title, String[] options, int sel,
                                     String actionText, String emptyText, Runnable onAction,
                                     String[] subtitles,
                                     OnChoiceSelected listener, boolean[] checked,
                                     Consumer<boolean[]> onApply, String layoutKey,
                                     int[] groupColors) {
        showInternal(activity, title, options, sel, actionText, emptyText, onAction, subtitles,
                listener, checked, onApply, layoutKey, groupColors, null);
    }

    /**
     * One-element arrays serve as mutable cells that the lambdas share, because captured locals
     * must be effectively final. These are dialogRef, selectorLayout, refreshLayout,
     * activeModuleLanguage, resetResultsScroll and listVersion. The render closure is created late
     * but reached early through refreshLayout[0], so handlers registered above it must only fire
     * after it is stored.
     */
    private static void showInternal(Activity activity, String title, String[] options, int sel,
                                     String actionText, String emptyText, Runnable onAction,
                                     String[] subtitles,
                                     OnChoiceSelected listener, boolean[] checked,
                                     Consumer<boolean[]> onApply, String layoutKey,
                                     int[] groupColors, String[] moduleKeys) {
        // A translation or module selector opened from a BibleActivity without an action recurses
        // once with a download action that calls openModules. The recursive call has a non-null
        // onAction, so this branch cannot repeat.
        if (onAction == null
                && ("translations".equals(layoutKey) || "module_choices".equals(layoutKey))
                && activity instanceof BibleActivity) {
            showInternal(activity, title, options, sel,
                    AppText.get(R.string.download_more_versions),
                    emptyText, () -> ((BibleActivity) activity).openModules(), subtitles, listener,
                    checked, onApply, layoutKey, groupColors, moduleKeys);
            return;
        }
        // Returns silently when there is nothing to host or show. That covers a finishing or
        // destroyed activity, a null options array, an empty array with no action to offer, and a
        // null listener.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()
                || options == null || (options.length == 0 && onAction == null) || listener == null) return;
        // dialogRef lets the nested language-picker callback check whether this sheet is still
        // showing.
        final Dialog[] dialogRef = new Dialog[1];
        dialogRef[0] = new Dialog(activity);
        Dialog dialog = dialogRef[0];
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        BibleSheetLayout root = new BibleSheetLayout(activity);
        root.setPadding(BibleUi.dp(activity, 18), BibleUi.dp(activity, 10),
                BibleUi.dp(activity, 18), BibleUi.dp(activity, 16));
        android.graphics.drawable.GradientDrawable bg = BibleUi.rounded(activity, 0xFFFDFDFF, 28);
        bg.setStroke(BibleUi.dp(activity, 1), BibleUi.dark(activity) ? 0xFF393A47 : 0xFFEDF0F8);
        root.setBackground(bg);
        root.setElevation(BibleUi.dp(activity, 12));
        FrameLayout handleStrip = new FrameLayout(activity);
        root.addView(handleStrip, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                BibleUi.dp(activity, 18)));
        View handle = new View(activity);
        android.graphics.drawable.GradientDrawable handleBg = new android.graphics.drawable.GradientDrawable();
        handleBg.setColor(BibleUi.dark(activity) ? 0xFF565866 : 0xFFDFE2EB);
        handleBg.setCornerRadius(BibleUi.dp(activity, 4));
        handle.setBackground(handleBg);
        handleStrip.addView(handle,
                new FrameLayout.LayoutParams(BibleUi.dp(activity, 38), BibleUi.dp(activity, 4), Gravity.CENTER));
        // The handle strip is the drag target for swipe-to-dismiss on the root layout.
        BibleSheetDragDismiss.attach(activity, dialog, root, handleStrip);

        // Layout modes: 0 list, 1 grid, 2 alphabetical list, 3 show all.
        int[] selectorLayout = {layoutKey == null ? 0 : Math.max(0, Math.min(3,
                activity.getSharedPreferences("bible-selector-layout-v1", Activity.MODE_PRIVATE)
                        .getInt(layoutKey, 0)))};
        // The mode read just above is clamped to 0–3, so a stored 7 gives 3 and a negative value
        // gives 0; it is always 0 without a layout key. refreshLayout is filled with the render
        // closure further down.
        Runnable[] refreshLayout = new Runnable[1];
        FrameLayout layoutButton = new FrameLayout(activity);
        TextView layoutButtonLabel = BibleUi.text(activity, "", 11, 0xFF70758D);
        LinearLayout header = BibleUi.row(activity);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        header.setMinimumHeight(BibleUi.dp(activity, 48));
        headerParams.topMargin = BibleUi.dp(activity, 3);
        headerParams.bottomMargin = BibleUi.dp(activity, 8);
        root.addView(header, headerParams);

        TextView titleView = BibleUi.text(activity, title, 20, 0xFF111111);
        titleView.setTypeface(BibleUi.sans(activity, 600));
        // tightSelector compares the sheet width in dp, divided by the font scale (never below 1),
        // with 480. For example, a 1080 px sheet at density 3 with font scale 1.2 gives 360 / 1.2
        // = 300. The title then moves to its own full-width line above the header to leave room
        // for the buttons. Only selectors with a layout key or an action can be tight.
        boolean tightSelector = (layoutKey != null || onAction != null)
                && BibleUi.sheetWidth(activity, 600, 840)
                / activity.getResources().getDisplayMetrics().density
                / Math.max(1f, activity.getResources().getConfiguration().fontScale) < 480f;
        if (tightSelector) {
            // Inserting at the header's index puts the title directly before the header row.
            root.addView(titleView, root.indexOfChild(header), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            titleView.setTag("selector-full-width-title");
        }
        // With a layout key, the left side of the header is a column. It holds the title, unless
        // the title was moved out, and a small label naming the current layout mode.
        if (layoutKey != null) {
            LinearLayout titleText = BibleUi.column(activity);
            if (!tightSelector) titleText.addView(titleView);
            titleText.addView(layoutButtonLabel);
            header.addView(titleText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            layoutButton.setFocusable(true);
            layoutButton.setBackground(BibleUi.ripple(activity,
                    BibleUi.rounded(activity, BibleUi.background(activity), 19), 0x227052FF));
            // Each tap cycles 0→1→2→3→0, saves the new mode under the layout key with apply(),
            // which does not block, and then re-renders through refreshLayout.
            layoutButton.setOnClickListener(v -> {
                selectorLayout[0] = (selectorLayout[0] + 1) % 4;
                activity.getSharedPreferences("bible-selector-layout-v1", Activity.MODE_PRIVATE)
                        .edit().putInt(layoutKey, selectorLayout[0]).apply();
                refreshLayout[0].run();
            });
            header.addView(layoutButton, new LinearLayout.LayoutParams(BibleUi.dp(activity, 44), BibleUi.dp(activity, 44)));
        } else if (!tightSelector) {
            header.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        } else header.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));

        // The keys are already strings, so the identity function serves as the key extractor.
        List<ModuleLanguageGroups.Group<String>> groups = moduleKeys == null
                ? Collections.<ModuleLanguageGroups.Group<String>>emptyList()
                : ModuleLanguageGroups.groups(Arrays.asList(moduleKeys), key -> key);
        Map<String, String> groupLabelByKey = new HashMap<>();
        for (ModuleLanguageGroups.Group group : groups) groupLabelByKey.put(group.key, group.label);
        // Lazily filled cache holding each option's normalized label, subtitle and group label
        // joined by newlines. It is built on the first non-empty query and reused on later
        // keystrokes.
        String[] normalizedSearch = new String[options.length];
        Locale displayLocale = AppLanguage.displayLocale();
        // initialGroup sets the language filter active when the sheet opens. It is the group of
        // the selected option, else of the first checked option, else the display language's group
        // if any option has it, else the first group.
        String initialGroup = null;
        if (moduleKeys != null && moduleKeys.length > 0) {
            int initialPosition = sel;
            if (initialPosition < 0 && checked != null) for (int i = 0; i < checked.length; i++) {
                if (checked[i]) {
                    initialPosition = i;
                    break;
                }
            }
            // A position past the module keys, or no position at all, falls back to the
            // display-language lookup below.
            if (initialPosition >= 0 && initialPosition < moduleKeys.length) {
                initialGroup = moduleKeys[initialPosition];
            } else {
                initialGroup = ModuleLanguageGroups.key(AppLanguage.displayLocale().getLanguage());
                if (!Arrays.asList(moduleKeys).contains(initialGroup)) {
                    initialGroup = groups.get(0).key;
                }
            }
        }
        // A null active language means no language filtering.
        String[] activeModuleLanguage = {initialGroup};
        // Starts as a no-op so the language picker can call it at any time. It becomes a
        // scroll-to-top once the ScrollView exists.
        Runnable[] resetResultsScroll = {() -> {}};
        if (moduleKeys != null) {
            List<ModuleLanguageGroups.Group<String>> finalGroups = groups;
            TextView languageButton = BibleUi.text(activity, ModuleLanguageGroups.abbreviation(
                    activeModuleLanguage[0]), 13, BibleUi.accent(activity));
            languageButton.setTag("module-language-filter");
            languageButton.setGravity(Gravity.CENTER);
            languageButton.setTypeface(BibleUi.sans(activity, 600));
            languageButton.setBackground(BibleUi.ripple(activity,
                    BibleUi.rounded(activity, BibleUi.background(activity), 19), 0x227052FF));
            languageButton.setContentDescription(activeModuleLanguage[0] == null
                    ? AppText.get(R.string.ui_toutes_les_langues_18c8847)
                    : ModuleLanguageGroups.label(activeModuleLanguage[0]));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    BibleUi.dp(activity, 64), BibleUi.dp(activity, 44));
            params.leftMargin = BibleUi.dp(activity, 4);
            header.addView(languageButton, params);
            // Opens a nested single-choice sheet whose first entry has key null and clears the
            // filter. indexOf on the current key preselects the matching row, and a null key
            // matches index 0.
            languageButton.setOnClickListener(v -> {
                List<String> keys = new ArrayList<>();
                List<String> labels = new ArrayList<>();
                keys.add(null);
                labels.add(AppText.get(R.string.ui_toutes_les_langues_18c8847));
                for (ModuleLanguageGroups.Group group : finalGroups) {
                    keys.add(group.key);
                    labels.add(group.heading());
                }
                String[] labelArray = labels.toArray(new String[0]);
                show(activity, AppText.get(R.string.ui_langue_6619264), labelArray,
                        keys.indexOf(activeModuleLanguage[0]), selected -> {
                            // The nested sheet reports only after its own dismissal, so this guard
                            // drops picks that arrive after the parent sheet has closed.
                            if (!dialogRef[0].isShowing()) return;
                            activeModuleLanguage[0] = keys.get(selected);
                            languageButton.setText(ModuleLanguageGroups.abbreviation(activeModuleLanguage[0]));
                            languageButton.setContentDescription(activeModuleLanguage[0] == null
                                    ? AppText.get(R.string.ui_toutes_les_langues_18c8847)
                                    : ModuleLanguageGroups.label(activeModuleLanguage[0]));
                            refreshLayout[0].run();
                            resetResultsScroll[0].run();
                        });
            });
        }

        // The icon button's own callback is a no-op, and the listener set next takes over clicks.
        // It dismisses first and runs onAction from the dismiss listener, so the action happens
        // only once the sheet is gone and only if the activity is still alive.
        if (onAction != null) {
            FrameLayout actionButton = BibleUi.iconButton(activity,
                    "translations".equals(layoutKey) || "module_choices".equals(layoutKey)
                            ? "download" : "plus", actionText, () -> {});
            LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                    BibleUi.dp(activity, 48), BibleUi.dp(activity, 48));
            actionParams.rightMargin = BibleUi.dp(activity, 7);
            actionParams.setMarginStart(BibleUi.dp(activity, 8));
            actionButton.setTag("selector-download-versions");
            header.addView(actionButton, actionParams);
            actionButton.setOnClickListener(v -> {
                dialog.setOnDismissListener(done -> {
                    if (!activity.isFinishing() && !activity.isDestroyed()) onAction.run();
                });
                dialog.dismiss();
            });
        }
        // The close button dismisses without setting a dismiss listener, so neither listener nor
        // onApply runs.
        header.addView(BibleUi.iconButton(activity, "close",
                AppText.get(R.string.ui_fermer_5ab4ec6), () -> dialog.dismiss()),
                new LinearLayout.LayoutParams(BibleUi.dp(activity, 48), BibleUi.dp(activity, 48)));

        // visible mirrors the option indices in the current render and drives the empty-state
        // toggling. listVersion increments on every render so that batched binding tasks from
        // older renders can tell they are outdated.
        List<Integer> visible = new ArrayList<>();
        int[] listVersion = {0};

        LinearLayout list = BibleUi.column(activity);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        EditText search = null;
        // The search field appears only for more than eight options or when a layout key is set.
        // Otherwise finalSearch stays null and the query is always empty.
        if (options.length > 8 || layoutKey != null) {
            LinearLayout searchWrap = BibleUi.row(activity);
            searchWrap.setPadding(BibleUi.dp(activity, 14), 0, BibleUi.dp(activity, 14), 0);
            searchWrap.setBackground(BibleUi.rounded(activity, BibleUi.background(activity), 22));
            LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, BibleUi.dp(activity, 46));
            searchParams.bottomMargin = BibleUi.dp(activity, 10);
            root.addView(searchWrap, searchParams);
            searchWrap.addView(new BibleIconView(activity, "search", BibleUi.textColor(activity, 0xFF70758D)),
                    new LinearLayout.LayoutParams(BibleUi.dp(activity, 20), BibleUi.dp(activity, 20)));
            search = new EditText(activity);
            search.setSingleLine(true);
            search.setTextSize(14);
            search.setTextColor(BibleUi.textColor(activity, 0xFF111111));
            search.setHintTextColor(BibleUi.textColor(activity, 0xFF70758D));
            search.setHint(AppText.get(R.string.ui_rechercher_91f7d3e));
            search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            search.setBackgroundColor(Color.TRANSPARENT);
            search.setPadding(BibleUi.dp(activity, 8), 0, 0, 0);
            search.setTypeface(BibleUi.sans(activity, 400));
            searchWrap.addView(search, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        ScrollView finalScroll = scroll;
        resetResultsScroll[0] = () -> finalScroll.scrollTo(0, 0);
        EditText finalSearch = search;
        // The starting scroll height is options × row dp capped at 520 dp, then at 52% of screen
        // height, and never below 56 dp. For example, 10 plain rows give 640 → 520 dp, which is
        // 1560 px at density 3. On a 2000 px tall screen the cap is 1040 px, so the list gets 1040
        // px.
        int availableLimit = Math.round(activity.getResources().getDisplayMetrics().heightPixels * .52f);
        int itemDp = subtitles == null ? 64 : 78;
        int listHeight = BibleUi.dp(activity, Math.min(options.length * itemDp, 520));
        scroll.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.max(BibleUi.dp(activity, 56), Math.min(listHeight, availableLimit))));
        root.addView(scroll);
        // constrainScroll runs again after every render because render replaces the scroll's
        // layout params.
        root.constrainScroll(scroll);

        // A null, blank or whitespace-only emptyText falls back to the generic empty message.
        final String emptyMessage = emptyText == null || emptyText.trim().isEmpty()
                ? AppText.get(R.string.ui_aucun_element_03196fc) : emptyText;
        TextView empty = BibleUi.text(activity, emptyMessage, 14, 0xFF70758D);
        empty.setGravity(Gravity.CENTER);
        empty.setVisibility(View.GONE);
        root.addView(empty, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, BibleUi.dp(activity, 64)));

        // render rebuilds every row from scratch. It bumps the version, filters by language and
        // query, optionally sorts, picks list or grid, binds rows, resizes the scroll view and
        // toggles the empty view.
        Runnable render = () -> {
            final int version = ++listVersion[0];
            // The query goes through the same normalization as the cached option text, so accents,
            // case and surrounding spaces do not affect matching.
            String query = finalSearch == null ? "" : normalizedSearch(finalSearch.getText().toString());
            list.removeAllViews();
            visible.clear();
            int layoutMode = selectorLayout[0];
            String[] layoutLabels = {AppText.get(R.string.ui_liste_4231be1),
                    AppText.get(R.string.ui_grille_25ee2ce),
                    AppText.get(R.string.ui_liste_alphabetique_69c1ae4),
                    AppText.get(R.string.ui_tout_afficher_a3b5b59)};
            if (layoutKey != null) {
                layoutButtonLabel.setText(layoutLabels[layoutMode]);
                layoutButton.setContentDescription(AppText.get(R.string.ui_changer_la_disposition_mode_actuel_028c0bd)
                        + layoutLabels[layoutMode]);
                layoutButton.removeAllViews();
                layoutButton.addView(new BibleIconView(activity,
                        layoutMode == 1 || layoutMode == 3 ? "grid" : "list", BibleUi.accent(activity)),
                        new FrameLayout.LayoutParams(BibleUi.dp(activity, 22), BibleUi.dp(activity, 22), Gravity.CENTER));
            }
            // Show-all mode passes a larger upper bound to sheetWidth (1120 instead of 840).
            // contentDp is that width in dp minus 36, which matches the 18 dp side padding on the
            // root.
            int sheetWidth = BibleUi.sheetWidth(activity, 600, layoutMode == 3 ? 1120 : 840);
            int contentDp = Math.max(1,
                    Math.round(sheetWidth / activity.getResources().getDisplayMetrics().density) - 36);
            boolean moduleAllLayout = "bible_search_groups".equals(layoutKey) && layoutMode == 3;
            boolean expandedLayout = activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
            // In show-all there is one column per 64 dp, except bible_search_groups, which gets 4
            // on screens at least 600 dp wide and 2 otherwise. Grid mode uses one column per 144
            // dp, clamped to 1–5. For example, contentDp 324 gives 5 columns in show-all and 2 in
            // grid.
            int columnCount = layoutMode == 3
                    ? moduleAllLayout ? (expandedLayout ? 4 : 2) : Math.max(1, contentDp / 64)
                    : Math.max(1, Math.min(5, contentDp / 144));
            List<Integer> currentVisible = new ArrayList<>();
            for (int i = 0; i < options.length; i++) {
                // Options whose language key differs from the active filter are skipped before any
                // search matching.
                if (moduleKeys != null && activeModuleLanguage[0] != null
                        && !activeModuleLanguage[0].equals(moduleKeys[i])) continue;
                String label = options[i] != null ? options[i] : "";
                String subtitle = subtitles != null && i < subtitles.length && subtitles[i] != null
                        ? subtitles[i] : "";
                // An empty query keeps every option left after the language filter. Otherwise a
                // substring test on the cached text lets a query match the label, the subtitle or
                // the language group label.
                if (query.isEmpty()) currentVisible.add(i);
                else {
                    if (normalizedSearch[i] == null) {
                        String groupLabel = moduleKeys == null ? "" : groupLabelByKey.getOrDefault(moduleKeys[i], "");
                        normalizedSearch[i] = normalizedSearch(label) + "\n"
                                + normalizedSearch(subtitle) + "\n" + normalizedSearch(groupLabel);
                    }
                    if (normalizedSearch[i].contains(query)) currentVisible.add(i);
                }
            }
            // Alphabetical mode sorts the visible indices with a Collator for the display locale
            // and treats null labels as empty. The other modes keep the original option order.
            if (layoutMode == 2) {
                Collator collator = Collator.getInstance(displayLocale);
                currentVisible.sort((a, b) -> collator.compare(
                        options[a] == null ? "" : options[a], options[b] == null ? "" : options[b]));
            }
            GridLayout grid = layoutMode == 1 || layoutMode == 3 ? new GridLayout(activity) : null;
            if (grid != null) {
                grid.setColumnCount(columnCount);
                list.addView(grid, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // visible is filled before rows are bound, so the empty check at the end sees the full
            // result even while binding continues in batches.
            visible.addAll(currentVisible);
            final GridLayout finalGrid = grid;
            final int activeColumns = columnCount;
            // Only module selectors bind incrementally, starting with the first 24 rows; all other
            // selectors bind every row now. For example, 100 module rows bind 24 at once, then 16
            // per 16 ms tick, and finish on the fifth tick.
            final int[] initialCount = {moduleKeys == null ? currentVisible.size() : Math.min(24, currentVisible.size())};
            IntConsumer bind = position -> {
                int i = currentVisible.get(position);
                String label = options[i] != null ? options[i] : "";
                String subtitle = subtitles != null && i < subtitles.length && subtitles[i] != null
                        ? subtitles[i] : "";
                // Single choice highlights the sel index, while multi-select reads the live
                // checked flag.
                boolean selected = checked == null ? i == sel : checked[i];
                // In single choice the option index goes to the listener after dismissal. In
                // multi-select the flag flips in place and the list re-renders so the highlight
                // updates, while the sheet stays open.
                Runnable action = () -> {
                    if (checked == null) {
                        listener.onSelected(i);
                    } else {
                        checked[i] = !checked[i];
                        refreshLayout[0].run();
                    }
                };
                // addOption appends list rows to the list itself, while grid cells are returned
                // and placed below. Group tint colors apply only in show-all mode.
                View row = finalGrid == null
                        ? addOption(activity, dialog, list, label, subtitle, selected, action, checked == null)
                        : addGridOption(activity, dialog, label, subtitle, selected, action, checked == null,
                        layoutMode == 3, checked != null,
                        layoutMode == 3 && groupColors != null && i < groupColors.length ? groupColors[i] : 0);
                if (finalGrid != null) {
                    GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                    params.width = 0;
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    // Width 0 with column weight 1 makes the columns share the width equally. The
                    // cell's place comes from its position in the visible list: with 3 columns,
                    // position 7 lands in row 2, column 1.
                    params.columnSpec = GridLayout.spec(position % activeColumns, 1f);
                    params.rowSpec = GridLayout.spec(position / activeColumns);
                    int margin = BibleUi.dp(activity, 3);
                    params.setMargins(margin, margin, margin, margin);
                    finalGrid.addView(row, params);
                }
            };
            for (int i = 0; i < initialCount[0]; i++) bind.accept(i);
            // Bind the remaining rows in small batches until this render is superseded.
            if (initialCount[0] < currentVisible.size()) {
                int[] next = {initialCount[0]};
                scroll.postDelayed(new Runnable() {
                    @Override public void run() {
                        // A newer render, a closed sheet or a dead activity stops the chain, so an
                        // old batch never adds rows to a list that has been rebuilt.
                        if (listVersion[0] != version || !dialogRef[0].isShowing()
                                || activity.isFinishing() || activity.isDestroyed()) return;
                        // Each tick binds up to 16 more rows and reschedules itself 16 ms later
                        // while rows remain.
                        int target = Math.min(next[0] + 16, currentVisible.size());
                        while (next[0] < target) bind.accept(next[0]++);
                        if (next[0] < currentVisible.size()) scroll.postDelayed(this, 16L);
                    }
                }, 16L);
            }
            // bible_search_groups in grid or show-all wraps its content. Other show-all selectors
            // fill the parent, and everything else keeps the capped estimate from above.
            int finalHeight = "bible_search_groups".equals(layoutKey)
                    && (layoutMode == 1 || layoutMode == 3)
                    ? ViewGroup.LayoutParams.WRAP_CONTENT
                    : layoutMode == 3
                    ? ViewGroup.LayoutParams.MATCH_PARENT
                    : Math.max(BibleUi.dp(activity, 56), Math.min(listHeight, availableLimit));
            scroll.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, finalHeight));
            root.constrainScroll(scroll);
            // Switching modes can change the allowed sheet width, so a visible window is resized
            // here. On the first render the dialog is not yet showing, and the width is set after
            // show().
            if (dialog.isShowing()) dialog.getWindow().setLayout(sheetWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

            // The empty view tells apart having no options at all from a filter or search that
            // matched nothing.
            empty.setText(options.length == 0 ? emptyMessage : AppText.get(R.string.ui_aucun_resultat_9e524fe));
            empty.setVisibility(visible.isEmpty() ? View.VISIBLE : View.GONE);
            scroll.setVisibility(visible.isEmpty() ? View.GONE : View.VISIBLE);
        };

        // Stored before the first run so that every handler registered above has a renderer to
        // call.
        refreshLayout[0] = render;
        render.run();
        if (checked != null) {
            // Apply refuses an all-false selection with a toast. Otherwise onApply receives a
            // clone of the flags after dismissal, and only while the activity is alive.
            root.addView(BibleUi.button(activity, AppText.get(R.string.ui_appliquer_a4d6613), () -> {
                boolean any = false;
                for (boolean value : checked) if (value) {
                    any = true;
                    break;
                }
                if (!any) {
                    Toast.makeText(activity, AppText.get(R.string.ui_selectionnez_au_moins_un_element_02e77b3), Toast.LENGTH_SHORT).show();
                    return;
                }
                dialog.setOnDismissListener(done -> {
                    if (!activity.isFinishing() && !activity.isDestroyed()) onApply.accept(checked.clone());
                });
                dialog.dismiss();
            }));
        }
        if (finalSearch != null) {
            // Every text change re-renders and jumps back to the top so the first matches are
            // visible.
            finalSearch.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    render.run();
                    finalScroll.scrollTo(0, 0);
                }
                @Override public void afterTextChanged(Editable s) {}
            });
        }

        dialog.setContentView(root.scrollContainer());
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the rounded sheet drawable show its corners.
            // The sheet is pinned bottom-centre with a light dim. The keyboard is kept hidden when
            // the sheet opens, and the window resizes when the keyboard does appear.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setWindowAnimations(R.style.BibleChoiceSheetAnimation);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            params.dimAmount = .28f;
            window.setAttributes(params);
            // The navigation bar takes the sheet surface colour. The light-navigation-bar flag is
            // cleared in dark mode and set otherwise so the bar's icons contrast with that colour.
            window.setNavigationBarColor(BibleUi.surface(activity));
            int flags = window.getDecorView().getSystemUiVisibility();
            flags = BibleUi.dark(activity) ? flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    : flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            window.getDecorView().setSystemUiVisibility(flags);
        }
        dialog.show();
        // The width is applied after show() so it takes effect on the created window. The wider
        // bound is used when the stored mode is show-all.
        if (window != null) {
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            window.setLayout(BibleUi.sheetWidth(activity, 600, selectorLayout[0] == 3 ? 1120 : 840),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Builds one list row and appends it to list. With dismiss true (single choice), a tap closes
     * the sheet and runs onSelected from the dismiss listener. With dismiss false (multi-select),
     * it runs at once and the sheet stays open.
     */
    private static View addOption(Activity activity, Dialog dialog, LinearLayout list, String label,
                                  String detail, boolean selected, Runnable onSelected,
                                  boolean dismiss) {
        LinearLayout row = BibleUi.row(activity);
        row.setPadding(BibleUi.dp(activity, 15), 0, BibleUi.dp(activity, 13), 0);
        row.setBackground(BibleUi.ripple(activity, BibleUi.rounded(activity,
                selected ? 0xFFE4DDFF : BibleUi.background(activity), 18), 0x227052FF));
        // A non-blank detail switches to a two-line layout and raises the minimum height from 56
        // to 72 dp. The detail is also added to the accessibility description.
        boolean hasSecondaryText = detail != null && !detail.trim().isEmpty();
        row.setContentDescription(label + (hasSecondaryText ? ". " + detail : "")
                + (selected ? AppText.get(R.string.ui_selectionne_2b39bf9) : ""));
        row.setFocusable(true);
        row.setMinimumHeight(BibleUi.dp(activity, hasSecondaryText ? 72 : 56));
        // This padding replaces the one set above and adds 8 dp top and bottom.
        row.setPadding(BibleUi.dp(activity, 15), BibleUi.dp(activity, 8), BibleUi.dp(activity, 13), BibleUi.dp(activity, 8));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = BibleUi.dp(activity, 7);
        list.addView(row, params);
        if (hasSecondaryText) {
            LinearLayout textWrap = BibleUi.column(activity);
            textWrap.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(textWrap, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView title = BibleUi.text(activity, label, 14, selected ? 0xFF7052FF : 0xFF111111);
            title.setTypeface(BibleUi.sans(activity, selected ? 600 : 400));
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            textWrap.addView(title);
            TextView modulePath = BibleUi.text(activity, detail, 12, 0xFF70758D);
            modulePath.setMaxLines(2);
            modulePath.setEllipsize(TextUtils.TruncateAt.END);
            textWrap.addView(modulePath);
        } else {
            TextView text = BibleUi.text(activity, label, 14, selected ? 0xFF7052FF : 0xFF111111);
            text.setTypeface(BibleUi.sans(activity, selected ? 600 : 400));
            text.setMaxLines(2);
            text.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(text, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        // In multi-select the mark stays visible, empty when unselected, so it reads as a
        // checkbox. In single choice an unselected mark is invisible but keeps its 26 dp, so
        // labels stay aligned.
        TextView mark = BibleUi.text(activity, selected ? "✓" : "", 15, 0xFFFFFFFF);
        mark.setTypeface(BibleUi.sans(activity, 600));
        mark.setGravity(Gravity.CENTER);
        mark.setBackground(BibleUi.rounded(activity, selected ? BibleUi.accent(activity) : BibleUi.background(activity), 13));
        mark.setVisibility(selected || !dismiss ? View.VISIBLE : View.INVISIBLE);
        row.addView(mark, new LinearLayout.LayoutParams(BibleUi.dp(activity, 26), BibleUi.dp(activity, 26)));
        // Tap handling follows the dismiss flag described above. Running onSelected from the
        // dismiss listener ensures the caller acts only once the sheet has closed.
        row.setOnClickListener(v -> {
            if (!dismiss) {
                onSelected.run();
                return;
            }
            dialog.setOnDismissListener(done -> {
                if (!activity.isFinishing() && !activity.isDestroyed()) onSelected.run();
            });
            dialog.dismiss();
        });
        BibleUi.pressAnimation(row);
        return row;
    }

    /**
     * NFD decomposition followed by removal of combining marks strips accents; the result is then
     * trimmed and lower-cased with the root locale. For example, " Évangile " becomes "evangile".
     */
    private static String normalizedSearch(String value) {
        return TextNormalizer.fold(value).trim();
    }

    /**
     * Builds one grid cell without adding it anywhere. fullGrid means show-all: a smaller two-line
     * title and no detail. groupedSearch means multi-select and adds a corner check on selected
     * cells. A positive groupAccentColor tints the cell through BibleBookGroupStyle instead of the
     * selected fill.
     */
    private static View addGridOption(Activity activity, Dialog dialog, String label, String detail,
                                      boolean selected, Runnable onSelected, boolean dismiss,
                                      boolean fullGrid, boolean groupedSearch,
                                      int groupAccentColor) {
        FrameLayout cell = new FrameLayout(activity);
        cell.setMinimumHeight(BibleUi.dp(activity, fullGrid ? 50 : 68));
        cell.setPadding(BibleUi.dp(activity, fullGrid ? 3 : 8), BibleUi.dp(activity, 5),
                BibleUi.dp(activity, fullGrid ? 3 : 8), BibleUi.dp(activity, 5));
        android.graphics.drawable.GradientDrawable background = BibleUi.rounded(activity,
                groupAccentColor > 0 ? BibleBookGroupStyle.backgroundColor(activity, groupAccentColor)
                        : selected ? 0xFFE4DDFF : BibleUi.background(activity), 14);
        // A selected cell keeps the accent stroke even when a group tint replaces its fill.
        if (selected) background.setStroke(BibleUi.dp(activity, 1), BibleUi.accent(activity));
        cell.setBackground(BibleUi.ripple(activity, background, 0x227052FF));
        cell.setContentDescription(label + (selected ? AppText.get(R.string.ui_selectionne_2b39bf9) : ""));
        cell.setTooltipText(label);
        cell.setFocusable(true);
        // Without a detail, a label such as "A · B" or "A — B" is split at the first separator
        // into title A and detail B. The +3 skips the space, mark and space, and a separator at
        // index 0 is ignored.
        if (detail == null) detail = "";
        if (detail.isEmpty()) {
            int separator = label.indexOf(" · ");
            if (separator < 0) separator = label.indexOf(" — ");
            if (separator > 0) {
                detail = label.substring(separator + 3).trim();
                label = label.substring(0, separator).trim();
            }
        }
        LinearLayout content = BibleUi.column(activity);
        content.setGravity(Gravity.CENTER);
        TextView title = BibleUi.text(activity, label, fullGrid ? 11 : 13,
                selected ? 0xFF7052FF : 0xFF111111);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(BibleUi.sans(activity, selected ? 600 : 500));
        title.setMaxLines(fullGrid ? 2 : 1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        content.addView(title, new LinearLayout.LayoutParams(
                -1, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The secondary line appears only outside show-all and only when a detail exists or was
        // split from the label.
        if (!fullGrid && !detail.isEmpty()) {
            TextView favorite = BibleUi.text(activity, detail, 10, 0xFF70758D);
            favorite.setGravity(Gravity.CENTER);
            favorite.setMaxLines(1);
            favorite.setEllipsize(TextUtils.TruncateAt.END);
            content.addView(favorite, new LinearLayout.LayoutParams(
                    -1, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        cell.addView(content, new FrameLayout.LayoutParams(
                -1, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        if (groupedSearch && selected) {
            TextView mark = BibleUi.text(activity, "✓", 10, 0xFFFFFFFF);
            mark.setGravity(Gravity.CENTER);
            mark.setBackground(BibleUi.rounded(activity, BibleUi.accent(activity), 8));
            cell.addView(mark, new FrameLayout.LayoutParams(BibleUi.dp(activity, 17),
                    BibleUi.dp(activity, 17), Gravity.END | Gravity.TOP));
        }
        cell.setOnClickListener(v -> {
            if (!dismiss) {
                onSelected.run();
                return;
            }
            dialog.setOnDismissListener(done -> {
                if (!activity.isFinishing() && !activity.isDestroyed()) onSelected.run();
            });
            dialog.dismiss();
        });
        BibleUi.pressAnimation(cell);
        return cell;
    }
}
