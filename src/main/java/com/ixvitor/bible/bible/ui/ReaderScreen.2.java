/*
 * Runs the Bible reader screen: a focus mode that hides the header, controls and status bar with
 * short animations, a scroll view that collapses the bottom navigation on vertical drags, and on
 * tablets up to three parallel panes beside the primary reader. The activity owns the list of pane
 * states and the layout mode. Every pane edit copies that list, changes the copy, writes it back,
 * then rebuilds or rearranges the panel grid. Background loads report back only while `generation`
 * is still current and, for navigation, while `navigationRequest` still holds the token taken at
 * launch.
 */
package com.ixvitor.bible.bible.ui;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.format.ModuleName;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

public final class ReaderScreen {
    private BibleActivity activity; private BibleServices services; private LinearLayout root, controls, versesContainer;
    private View readerHeader, rootTopGap, controlsGap; private TextView status;
    private List<ModuleDescriptor> bibleModules = Collections.emptyList(); private String moduleId, scrollDriverPaneId, activeTabletPaneId;
    /**
     * `generation` is checked through `activity.isCurrent` so results from an older screen session
     * are dropped. `navigationRequest` is a counter bumped by each navigation, so only the newest
     * load may deliver its result.
     */
    private long generation; private volatile int navigationRequest; private boolean tabletLayout;
    /**
     * The layout mode takes the values 0 to 3 offered in showTabletPanelLayoutOptions. Mode 3 is
     * offered only with exactly one parallel pane, and mode 2 only with two or more.
     */
    private LinearLayout tabletPanelGrid; private int tabletPanelLayoutMode;
    private final ArrayList<View> tabletPanelCells = new ArrayList<>();
    private final ArrayList<TabletParallelPane> tabletParallelPanes = new ArrayList<>();
    /**
     * The regular visibilities are what leaving focus mode restores, so focus mode never forces
     * controls or status to be visible.
     */
    private boolean focusMode, selectionVisible; private int regularStatusVisibility = View.VISIBLE;
    private int regularControlsVisibility = View.GONE; private VerseRef position;

    /**
     * Wraps reader content in a scroll view that asks the activity to collapse the bottom
     * navigation once per vertical drag. It never changes the scroll view's own interception
     * decision.
     */
    private BibleReaderScrollView createReaderScroll(View content) {
        BibleReaderScrollView scroll = new BibleReaderScrollView(activity) {
            private float downX, downY; private boolean collapseRequested;

            @Override public boolean onInterceptTouchEvent(MotionEvent event) {
                int action = event.getActionMasked();
                // Each gesture starts from a fresh down point and a cleared flag, so at most one
                // collapse is requested per gesture.
                if (action == MotionEvent.ACTION_DOWN) { downX = event.getX(); downY = event.getY(); collapseRequested = false; }
                // The superclass decides first, so a collapse is only requested once the scroll
                // view has actually claimed the drag.
                boolean intercept = super.onInterceptTouchEvent(event);
                if (action == MotionEvent.ACTION_MOVE && intercept && !collapseRequested) {
                    float dx = Math.abs(event.getX() - downX), dy = Math.abs(event.getY() - downY);
                    // The move must pass the touch slop and be more vertical than horizontal. With
                    // a slop of 8 px, a move of dx 3 and dy 20 collapses, while dx 30 and dy 20
                    // does not.
                    if (dy >= ViewConfiguration.get(ReaderScreen.this.activity).getScaledTouchSlop() && dy > dx) {
                        collapseRequested = true; ReaderScreen.this.activity.collapseBottomNavigationAfterReaderScroll();
                    }
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) collapseRequested = false;
                return intercept;
            }
        };
        // The label only tells the root scroll view apart from parallel ones in diagnostics.
        scroll.setDiagnosticLabel(content == root ? "principal" : "parallele");
        if (tabletLayout) scroll.enableRebasedFling();
        // Fill-viewport lets a short chapter still span the full height. Disabling clip-to-padding
        // lets content draw into the padding while scrolling.
        scroll.setFillViewport(true); scroll.setClipToPadding(false); scroll.setVerticalScrollBarEnabled(false); scroll.addView(content); return scroll;
    }

    /**
     * Repeated calls with the same state return at once, so animations are not restarted. Entering
     * focus mode also clears any verse selection.
     */
    public void setFocusMode(boolean enabled, boolean animated) {
        if (focusMode == enabled) return; focusMode = enabled; if (enabled && selectionVisible) clearVerseSelection();
        // Running animations are cancelled first, so a fade from an earlier toggle cannot keep
        // moving a view that is about to be set up again.
        readerHeader.animate().cancel(); controls.animate().cancel(); status.animate().cancel(); versesContainer.animate().cancel();
        if (enabled) {
            rootTopGap.setVisibility(View.GONE); controlsGap.setVisibility(View.GONE);
            // Only views that are visible right now get a fade-out. Views that are already hidden
            // are simply set to GONE.
            boolean hiddenControls = animated && controls.getVisibility() == View.VISIBLE, hiddenStatus = animated && status.getVisibility() == View.VISIBLE;
            if (hiddenControls) {
                controls.setAlpha(1f); controls.setTranslationY(0f); controls.animate().alpha(0f)
                    .translationY(-BibleUi.dp(activity, 18)).setDuration(260).setInterpolator(new DecelerateInterpolator(1.4f))
                    .withEndAction(() -> { if (focusMode) controls.setVisibility(View.GONE); controls.setAlpha(1f); controls.setTranslationY(0f); }).start();
            } else controls.setVisibility(View.GONE);
            if (hiddenStatus) {
                status.setAlpha(1f); status.setTranslationY(0f); status.animate().alpha(0f)
                    .translationY(-BibleUi.dp(activity, 12)).setDuration(220).setInterpolator(new DecelerateInterpolator())
                    .withEndAction(() -> { if (focusMode) status.setVisibility(View.GONE); status.setAlpha(1f); status.setTranslationY(0f); }).start();
            } else status.setVisibility(View.GONE);
            // The grid is rearranged because hiding the header and controls changes the space the
            // panes get.
            versesContainer.setVisibility(View.VISIBLE); updateTabletPaneLayout();
            if (animated) {
                readerHeader.setVisibility(View.VISIBLE); readerHeader.setAlpha(1f); readerHeader.setTranslationY(0f);
                readerHeader.animate().alpha(0f).translationY(-BibleUi.dp(activity, 44)).setDuration(340)
                    .setInterpolator(new DecelerateInterpolator(1.45f)).withEndAction(() -> { if (focusMode) readerHeader.setVisibility(View.GONE); readerHeader.setAlpha(1f); readerHeader.setTranslationY(0f); }).start();
                // The verses start faint (alpha 0.16), slightly squashed (0.965) and 54 dp lower.
                // After a 45 ms delay they settle over 640 ms, so the text seems to rise into the
                // freed space.
                versesContainer.setAlpha(0.16f); versesContainer.setScaleY(0.965f); versesContainer.setTranslationY(BibleUi.dp(activity, 54));
                versesContainer.animate().alpha(1f).scaleY(1f).translationY(0f).setStartDelay(45).setDuration(640).setInterpolator(new DecelerateInterpolator(1.8f)).start();
            } else { readerHeader.setVisibility(View.GONE); readerHeader.setAlpha(1f); readerHeader.setTranslationY(0f); versesContainer.setAlpha(1f); versesContainer.setScaleY(1f); versesContainer.setTranslationY(0f); }
        } else {
            // The saved regular visibilities are restored here, so controls that were GONE before
            // focus mode stay GONE.
            rootTopGap.setVisibility(View.VISIBLE); controlsGap.setVisibility(View.VISIBLE); controls.setVisibility(regularControlsVisibility); status.setVisibility(regularStatusVisibility);
            // The slide-in runs only when the restored state is visible. Otherwise the view is
            // just reset to full alpha at rest.
            if (animated && regularControlsVisibility == View.VISIBLE) { controls.setAlpha(0f); controls.setTranslationY(-BibleUi.dp(activity, 15)); controls.animate().alpha(1f).translationY(0f).setDuration(290).setInterpolator(new DecelerateInterpolator(1.35f)).start(); }
            else { controls.setAlpha(1f); controls.setTranslationY(0f); }
            if (animated && regularStatusVisibility == View.VISIBLE) { status.setAlpha(0f); status.setTranslationY(-BibleUi.dp(activity, 10)); status.animate().alpha(1f).translationY(0f).setDuration(270).setInterpolator(new DecelerateInterpolator()).start(); }
            else { status.setAlpha(1f); status.setTranslationY(0f); }
            readerHeader.setVisibility(View.VISIBLE); versesContainer.setVisibility(View.VISIBLE); updateTabletPaneLayout();
            if (animated) {
                readerHeader.setAlpha(0f); readerHeader.setTranslationY(-BibleUi.dp(activity, 10)); readerHeader.animate().alpha(1f).translationY(0f).setDuration(260).setInterpolator(new DecelerateInterpolator(1.4f)).start();
                versesContainer.setAlpha(0.94f); versesContainer.setTranslationY(-BibleUi.dp(activity, 7)); versesContainer.animate().alpha(1f).translationY(0f).setDuration(280).setInterpolator(new DecelerateInterpolator()).start();
            } else { readerHeader.setAlpha(1f); readerHeader.setTranslationY(0f); versesContainer.setAlpha(1f); versesContainer.setTranslationY(0f); }
        }
    }

    /**
     * Reapplies the hidden layout without animation, for when something else has reset
     * visibilities while focus mode stays on. It does nothing outside focus mode.
     */
    private void applyFocusVisibility() {
        if (!focusMode) return; rootTopGap.setVisibility(View.GONE); controlsGap.setVisibility(View.GONE);
        controls.setVisibility(View.GONE); status.setVisibility(View.GONE); readerHeader.setVisibility(View.GONE);
    }

    /**
     * The grid exists only in tablet layout, so phone layouts skip this safely.
     */
    private void updateTabletPaneLayout() { if (tabletLayout && tabletPanelGrid != null) arrangeTabletPanelGrid(); }

    /**
     * Returns false only when a parallel pane cannot be opened here, so the caller can navigate
     * another way. When the three-pane cap is hit, feedback is shown and true is returned, because
     * the request counts as handled.
     */
    public boolean openCrossReferenceInParallel(String targetModuleId, VerseRef targetRef) {
        if (!tabletLayout || tabletPanelGrid == null || targetModuleId == null || targetRef == null) return false;
        // The list is copied so the activity's list is replaced as a whole rather than changed in
        // place.
        ArrayList<ReaderState.TabletPaneState> panes = new ArrayList<>(activity.tabletParallelPanes());
        if (panes.size() >= 3) { activity.feedback(AppText.get(R.string.ui_quatre_panneaux_sont_deja_ouverts_fermez_en_un_pour_ouvrir_2568a96)); return true; }
        panes.add(new ReaderState.TabletPaneState(
            UUID.randomUUID().toString(), "bible", targetModuleId, targetRef.getNumbering(),
            targetRef.getBookNumber(), targetRef.getChapter(), targetRef.getVerse(), "", null, 0));
        // The corner layout only fits a single extra pane; switch to the grid once there are more.
        if (panes.size() >= 2 && tabletPanelLayoutMode == 3) {
            tabletPanelLayoutMode = 2; activity.setTabletPanelLayoutMode(tabletPanelLayoutMode);
        }
        // The new list is stored before the rebuild, because the rebuild reads the panes back from
        // the activity.
        activity.setTabletParallelPanes(panes); rebuildTabletPanelGrid(); return true;
    }

    private void addTabletPane() {
        if (!tabletLayout) return;
        // The cap of three parallel panes plus the primary reader matches the four grid cells.
        if (activity.tabletParallelPanes().size() >= 3) {
            activity.feedback(AppText.get(R.string.ui_quatre_panneaux_sont_deja_ouverts_6760cc8)); return;
        }
        // Choice indexes 0 to 3 map to the kinds bible, lexicon, commentary and map, in that
        // order.
        BibleChoiceSheet.show(activity, AppText.get(R.string.ui_ajouter_une_vue_09d31f2),
            new String[] {"Bible", AppText.get(R.string.ui_lexique_95a57ca), AppText.get(R.string.ui_commentaire_bcb916a),
                AppText.get(R.string.ui_carte_geographique_a617125)},
            -1, which -> chooseTabletPaneModule(
                which == 0 ? "bible" : which == 1 ? "lexicon"
                    : which == 2 ? "commentary" : "map"));
    }

    /**
     * Non-negative entries become the new layout mode, and negative entries run an action and
     * return. The sheet is skipped when no parallel pane is open.
     */
    private void showTabletPanelLayoutOptions() {
        if (activity.tabletParallelPanes().isEmpty()) return;
        // Non-negative entries are layout modes; negative entries are actions.
        ArrayList<String> labels = new ArrayList<>(); ArrayList<Integer> modes = new ArrayList<>();
        labels.add(AppText.get(R.string.ui_cote_a_cote_3df26d4)); modes.add(0);
        labels.add(AppText.get(R.string.ui_empile_6a426f1)); modes.add(1);
        if (activity.tabletParallelPanes().size() == 1) {
            labels.add(AppText.get(R.string.ui_dans_un_coin_d066017)); modes.add(3);
        } else if (activity.tabletParallelPanes().size() >= 2) {
            labels.add(AppText.get(R.string.ui_grille_2_2_a4bb1c1)); modes.add(2);
        }
        TabletParallelPane activePane = activeTabletParallelPane();
        // The pane id is captured when the sheet opens, so "close active view" closes that pane
        // even if another becomes active before the choice is made.
        final String targetPaneId = activePane == null ? null : activePane.getId();
        if (activePane != null) {
            labels.add(AppText.get(R.string.ui_changer_le_type_de_la_vue_active_aa2f91c));
            modes.add(-2);
            labels.add(AppText.get(R.string.ui_fermer_la_vue_active_7f4a6e2));
            modes.add(-3);
        }
        if (hasSecondaryBible()) {
            labels.add(parallelSynchronizationLabel());
            modes.add(-4);
        }
        labels.add(AppText.get(R.string.ui_fermer_la_premiere_version_87f0939));
        modes.add(-1);
        // The current mode is preselected when it is offered. For example, mode 3 with two panes
        // is not in the list, so indexOf gives -1 and the first entry is preselected.
        int selected = modes.indexOf(tabletPanelLayoutMode);
        if (selected < 0) selected = 0;
        BibleChoiceSheet.show(activity, AppText.get(R.string.ui_disposition_des_vues_89c3873),
            labels.toArray(new String[0]), selected, which -> {
            if (modes.get(which) == -4) {
                setParallelSynchronization(!activity.parallelSyncEnabled());
                return;
            }
            if (modes.get(which) == -1) {
                closePrimaryTablet();
                return;
            }
            if (modes.get(which) == -2) {
                // `activePane` cannot be null here, because -2 is only added when it exists.
                activePane.chooseKindFromGlobalHeader();
                return;
            }
            if (modes.get(which) == -3) {
                closeTabletPane(targetPaneId);
                return;
            }
            tabletPanelLayoutMode = modes.get(which);
            activity.setTabletPanelLayoutMode(tabletPanelLayoutMode);
            // The arrangement is redone in place without rebuilding the panes, so only cell
            // placement changes and then animates.
            arrangeTabletPanelGrid();
            BibleUi.animateChange(tabletPanelGrid);
        });
    }

    /**
     * Lists matching modules in the background, then on the UI thread offers a picker and adds the
     * chosen module as a new parallel pane.
     */
    private void chooseTabletPaneModule(final String kind) {
        load(() -> {
            List<ModuleDescriptor> list = new ArrayList<>();
            for (ModuleDescriptor module : services.catalog().list()) {
                // Only active modules are listed. Lexicons and maps are both dictionaries, told
                // apart only by isBibleAtlas.
                if (!module.isActive()
                    || "bible".equals(kind) && module.getType() != ModuleType.BIBLE
                    || "commentary".equals(kind) && module.getType() != ModuleType.COMMENTARY
                    || "lexicon".equals(kind) && (module.getType() != ModuleType.DICTIONARY || isBibleAtlas(module))
                    || "map".equals(kind) && (module.getType() != ModuleType.DICTIONARY || !isBibleAtlas(module))) continue;
                list.add(module);
            }
            // Sorting by abbreviation, ignoring case, gives a stable picker order.
            list.sort((a, b) -> a.getAbbreviation().compareToIgnoreCase(b.getAbbreviation())); return list;
        }, loaded -> {
            // Results that arrive after the screen session changed are discarded, whether they
            // succeeded or failed.
            if (!activity.isCurrent(generation)) return;
            if (loaded.isEmpty()) {
                activity.feedback("bible".equals(kind) ? AppText.get(R.string.ui_aucune_bible_installee_importez_en_une_depuis_modules_adc3f12)
                    : "lexicon".equals(kind) ? AppText.get(R.string.ui_aucun_lexique_installe_importez_en_un_depuis_modules_05ecec6)
                    : "commentary".equals(kind) ? AppText.get(R.string.ui_aucun_commentaire_installe_importez_en_un_depuis_modules_1be469a)
                    : AppText.get(R.string.ui_aucun_atlas_biblique_installe_importez_en_un_depuis_module_f20e9f7)); return;
            }
            String[] labels = new String[loaded.size()]; int preselected = -1;
            for (int i = 0; i < loaded.size(); i++) {
                ModuleDescriptor module = loaded.get(i);
                String name = ModuleName.displayName(module.getOriginalFilename());
                // The display name is added only when it is non-empty and differs from the
                // abbreviation. Abbreviation "ABC" with name "ABC" shows "ABC", while name "Alpha"
                // shows "ABC — Alpha".
                labels[i] = name.isEmpty() || module.getAbbreviation().equalsIgnoreCase(name) ? module.getAbbreviation() : module.getAbbreviation() + " — " + name;
                // Only Bible pickers preselect the current module. For other kinds the comparison
                // is against null, which never matches.
                if (module.getId().equals("bible".equals(kind) ? moduleId : null)) preselected = i;
            }
            String label = "lexicon".equals(kind) ? AppText.get(R.string.ui_un_lexique_ff501a1) : "commentary".equals(kind) ? AppText.get(R.string.ui_un_commentaire_aa47d44)
                : "map".equals(kind) ? AppText.get(R.string.ui_un_atlas_biblique_0da9ea2) : AppText.get(R.string.ui_une_bible_1f29295);
            BibleChoiceSheet.showModules(activity, AppText.get(R.string.ui_choisir_482c60f) + label, labels, loaded, preselected,
                "bible".equals(kind), index -> {
                // Bible and commentary panes open at the reader's current position. Lexicon and
                // map panes get a null numbering and zero coordinates.
                ModuleDescriptor chosen = loaded.get(index); boolean syncPosition = "bible".equals(kind) || "commentary".equals(kind);
                ReaderState.TabletPaneState pane = new ReaderState.TabletPaneState(UUID.randomUUID().toString(), kind, chosen.getId(),
                    syncPosition && position != null ? position.getNumbering() : null,
                    syncPosition && position != null ? position.getBookNumber() : 0,
                    syncPosition && position != null ? position.getChapter() : 0,
                    syncPosition && position != null ? position.getVerse() : 0, "", null, 0);
                ArrayList<ReaderState.TabletPaneState> panes = new ArrayList<>(activity.tabletParallelPanes());
                // The cap is checked again because panes may have been added while the picker was
                // open.
                if (panes.size() >= 3) { activity.feedback(AppText.get(R.string.ui_quatre_panneaux_sont_deja_ouverts_6760cc8)); return; }
                panes.add(pane);
                if (panes.size() >= 2 && tabletPanelLayoutMode == 3) {
                    tabletPanelLayoutMode = 2; activity.setTabletPanelLayoutMode(tabletPanelLayoutMode);
                }
                // The grid briefly drops to 0.84 alpha and fades back in, to mark the change.
                activity.setTabletParallelPanes(panes); rebuildTabletPanelGrid(); tabletPanelGrid.setAlpha(0.84f);
                tabletPanelGrid.animate().alpha(1f).setDuration(240).setInterpolator(new DecelerateInterpolator()).start();
            });
        }, error -> { if (activity.isCurrent(generation)) activity.feedback(AppText.get(R.string.ui_la_liste_des_modules_na_pas_pu_etre_chargee_311ca7f)); });
    }

    /**
     * A dictionary counts as an atlas when a metadata key "type", in any case, has the value
     * "atlas" after trimming, also in any case.
     */
    private boolean isBibleAtlas(ModuleDescriptor module) {
        if (module == null || ModuleType.DICTIONARY != module.getType()) return false;
        for (Map.Entry<String, String> entry : module.getMetadata().entrySet())
            if ("type".equalsIgnoreCase(entry.getKey()) && "atlas".equalsIgnoreCase(entry.getValue().trim())) return true;
        return false;
    }

    /**
     * Replaces the stored state of the pane with the same id. Nothing is written when no pane
     * matches. If the active pane is no longer a Bible, the global header goes back to the primary
     * reader.
     */
    private void saveTabletPaneState(ReaderState.TabletPaneState updatedPane) {
        ArrayList<ReaderState.TabletPaneState> panes = new ArrayList<>(activity.tabletParallelPanes());
        for (int i = 0; i < panes.size(); i++) if (panes.get(i).getId().equals(updatedPane.getId())) {
            panes.set(i, updatedPane); activity.setTabletParallelPanes(panes);
            if (updatedPane.getId().equals(activeTabletPaneId) && !"bible".equals(updatedPane.getKind())) {
                activatePrimaryReaderHeader(); break;
            }
            break;
        }
    }

    /**
     * Closing the primary version promotes the first parallel Bible pane into the primary reader.
     * Without one, the layout is restored and the user is told to open another Bible first.
     */
    private void closePrimaryTablet() {
        ReaderState.TabletPaneState fallback = null;
        for (ReaderState.TabletPaneState pane : activity.tabletParallelPanes()) if ("bible".equals(pane.getKind())) { fallback = pane; break; }
        if (fallback == null) {
            arrangeTabletPanelGrid(); activity.feedback(AppText.get(R.string.ui_ouvrez_une_autre_bible_pour_fermer_la_premiere_version_04d5a85)); return;
        }
        // A position is used only when numbering, book and chapter are valid. The verse is raised
        // to at least 1, so a stored verse 0 opens at verse 1.
        ReaderState.TabletPaneState closingPane = fallback; VerseRef fallbackPosition = closingPane.getNumbering() == null || closingPane.getBookNumber() <= 0
            || closingPane.getChapter() <= 0 ? null : new VerseRef(closingPane.getNumbering(), closingPane.getBookNumber(), closingPane.getChapter(), Math.max(1, closingPane.getVerse()));
        // A later navigation bumps `navigationRequest`, which makes this load's guard false so its
        // result is not delivered.
        final int request = ++navigationRequest;
        services.executeIfCurrent(() -> activity.isCurrent(generation) && request == navigationRequest, () -> {
            ModuleDescriptor module = services.catalog().get(closingPane.getModuleId());
            if (module == null) throw new IOException(AppText.get(R.string.ui_version_indisponible_acf7716));
            // With no usable stored position, the module opens at its own initial position.
            return fallbackPosition == null ? loadInitialFor(module) : loadAt(bibleModules, module, services.modules().books(module.getId()), fallbackPosition);
        }, result -> {
            if (!activity.isCurrent(generation)) return;
            ArrayList<ReaderState.TabletPaneState> remaining = new ArrayList<>(activity.tabletParallelPanes());
            // The promoted pane is removed only after its module has loaded, so a failed load
            // leaves all panes in place.
            remaining.removeIf(pane -> pane.getId().equals(closingPane.getId()));
            // The promoted pane's scroll offset is passed on, so the reader keeps the place that
            // pane showed.
            activity.setTabletParallelPanes(remaining); activatePrimaryReaderHeader(); display(result, Integer.valueOf(closingPane.getScrollY())); rebuildTabletPanelGrid();
        }, error -> { arrangeTabletPanelGrid(); activity.feedback(AppText.get(R.string.ui_la_version_restante_na_pas_pu_etre_ouverte_d364567)); });
    }

    /**
     * Cell 0 is the primary reader, and cell i is parallel pane i - 1. Returns false for a cell
     * not in the grid or with no matching pane.
     */
    private boolean closeTabletSide(View cell) {
        int index = tabletPanelCells.indexOf(cell);
        if (index == 0) { closePrimaryTablet(); return true; }
        if (index > 0 && index - 1 < activity.tabletParallelPanes().size()) {
            closeTabletPane(activity.tabletParallelPanes().get(index - 1).getId()); return true;
        }
        return false;
    }

    private void closeTabletPane(String paneId) {
        // Scroll-driver and header ownership are released before the pane is destroyed, so neither
        // is left pointing at a removed pane.
        if (paneId != null && paneId.equals(scrollDriverPaneId)) claimScrollDriver(null);
        if (paneId != null && paneId.equals(activeTabletPaneId)) activatePrimaryReaderHeader();
        for (TabletParallelPane pane : tabletParallelPanes) if (pane.getId().equals(paneId)) pane.destroy();
        ArrayList<ReaderState.TabletPaneState> panes = new ArrayList<>(activity.tabletParallelPanes());
        // Grid mode is offered only with two or more panes, so with one or none left it falls back
        // to mode 0.
        panes.removeIf(pane -> pane.getId().equals(paneId)); if (panes.size() <= 1 && tabletPanelLayoutMode == 2) {
            tabletPanelLayoutMode = 0; activity.setTabletPanelLayoutMode(tabletPanelLayoutMode);
        }
        // The grid dips to 0.9 alpha and fades back over 210 ms after the rebuild.
        activity.setTabletParallelPanes(panes); rebuildTabletPanelGrid(); tabletPanelGrid.setAlpha(0.9f);
        tabletPanelGrid.animate().alpha(1f).setDuration(210).setInterpolator(new DecelerateInterpolator()).start();
    }

}
