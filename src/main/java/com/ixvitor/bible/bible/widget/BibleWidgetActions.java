/*
 * Turns an intent launched from a home-screen widget into navigation or a verse action in
 * BibleActivity. handle checks for the widget action extra, removes it from the incoming intent,
 * and dispatches on the action string. Passage actions and plan continuation pass three lambdas to
 * services.execute: a lookup that may throw, a success callback, and an error callback that shows
 * a message and opens a fallback screen. Passage and PlanOpen carry the lookup's result to the
 * success callback.
 */
package com.ixvitor.bible.bible.widget;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.SqliteColumns;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.VerseTextParser;
import com.ixvitor.bible.bible.ui.BibleActivity;
import com.ixvitor.bible.bible.ui.BibleServices;
import com.ixvitor.bible.bible.ui.ReadingPlanTarget;
import com.ixvitor.bible.bible.ui.WorkspaceStore;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;

/** Executes app-widget actions. */
public final class BibleWidgetActions {

    private BibleWidgetActions() {
    }

    /** @return {@code true} when the intent belonged to the Bible widget route and was consumed. */
    public static boolean handle(BibleActivity activity, Intent source) {
        // Returns false only for a null intent or one without the action extra; every other intent
        // is consumed, including one with an unknown or missing action.
        if (source == null || !source.hasExtra("bible_widget_action")) {
            return false;
        }
        // The copy keeps every extra for the lambdas below. Removing the extra from the source
        // means a later call with the same source object returns false and does not run the action
        // again.
        Intent intent = new Intent(source);
        source.removeExtra("bible_widget_action");
        String action = intent.getStringExtra("bible_widget_action");
        String key = intent.getStringExtra("bible_widget_key");
        // A missing key becomes empty, so the key comparisons and open calls below never receive
        // null.
        if (key == null) {
            key = "";
        }
        // A null action is mapped to "" and falls into default, which opens the home widget
        // section with an empty key.
        switch (action == null ? "" : action) {
            case "passage":
            case "resume":
            case "share":
            case "copy":
            case "memorize":
                // All five passage actions share one verse lookup, and openPassage tells them
                // apart only after the verse is found.
                openPassage(activity, intent, action);
                return true;
            case "plan_continue": {
                // key is reassigned above, so it is not effectively final; the lambdas need this
                // final copy.
                final String planKey = key;
                BibleServices services = activity.services();
                services.execute(() -> {
                    // Plan keys are compared ignoring case, and the first match wins.
                    for (BibleWidgetData.Plan plan : BibleWidgetData.plans(services)) {
                        if (plan.key.equalsIgnoreCase(planKey)) {
                            // The target stays null when the plan has no definition or no next
                            // entry, which sends the success callback to the plan details instead
                            // of the reader.
                            return new PlanOpen(plan, (plan.definition == null || plan.next() == null)
                                    ? null : ReadingPlanTarget.resolve(services, plan.definition, plan.next()));
                        }
                    }
                    // No matching plan: this message reaches the error callback, which shows it
                    // and still opens details for the requested key.
                    throw new IOException(AppText.get(R.string.ui_ce_plan_nest_plus_suivi_e55320e));
                }, open -> {
                    // The result can arrive after the activity has started finishing, so
                    // navigation is skipped then.
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    if (open.target == null) {
                        activity.openReadingPlanDetails(open.plan.key);
                    } else {
                        activity.openReadingPlan(open.plan.key, open.plan.title,
                                open.target.moduleId, open.target.reference);
                    }
                }, error -> {
                    // Shows the exception's own message, or a generic text when the message is
                    // null.
                    activity.feedback(error.getMessage() == null
                            ? AppText.get(R.string.ui_la_lecture_ne_peut_pas_etre_ouverte_5b02e5c) : error.getMessage());
                    activity.openReadingPlanDetails(planKey);
                });
                return true;
            }
            case "plan":
                activity.openReadingPlanDetails(key);
                return true;
            case "window":
                // A window opens only if its id is still among the current workspaces; otherwise
                // the user is told it was closed and sees the picker.
                for (WorkspaceStore.Workspace workspace : activity.workspaceWindows()) {
                    if (workspace.id.equals(key)) {
                        activity.openWorkspaceFromHome(key);
                        return true;
                    }
                }
                activity.feedback(AppText.get(R.string.ui_cette_fenetre_a_ete_fermee_369acef));
                activity.openWorkspacePicker();
                return true;
            case "new_window":
                activity.createWorkspaceFromHome();
                return true;
            case "windows":
                activity.openWorkspacePicker();
                return true;
            case "account":
                activity.openAccountSettings();
                return true;
            case "bible":
                activity.navigateTab("bible");
                return true;
            case "modules":
                activity.openModules();
                return true;
            case "section":
                activity.openHomeWidgetSection(key);
                return true;
            // Unrecognized actions are still consumed and lead to the home widget section.
            default:
                activity.openHomeWidgetSection("");
                return true;
        }
    }

    /**
     * Rebuilds the verse reference from the intent extras and checks that the module exists, is
     * active, is a BIBLE and uses the same numbering. It then scans the chapter for that verse.
     * The success callback acts on the found passage according to action, and every failure ends
     * on the modules screen.
     */
    private static void openPassage(BibleActivity activity, Intent intent, String action) {
        BibleServices services = activity.services();
        services.execute(() -> {
            String moduleId = intent.getStringExtra("bible_widget_module");
            ModuleDescriptor module = moduleId == null ? null : services.catalog().get(moduleId);
            if (module == null || !module.isActive() || module.getType() != ModuleType.BIBLE) {
                throw new IOException(AppText.get(R.string.ui_cette_traduction_nest_plus_active_choisissez_une_bible_dan_325b42a));
            }
            // Missing book, chapter or verse extras default to 0.
            VerseRef ref = new VerseRef(Numbering.valueOf(intent.getStringExtra("bible_widget_numbering")),
                    intent.getIntExtra("bible_widget_book", 0), intent.getIntExtra("bible_widget_chapter", 0),
                    intent.getIntExtra("bible_widget_verse", 0));
            // A reference saved under another numbering is rejected rather than shown as a
            // different verse.
            if (SqliteColumns.numbering(module) != ref.getNumbering()) {
                throw new IOException(AppText.get(R.string.ui_la_numerotation_de_ce_passage_ne_correspond_plus_au_module_c39d002));
            }
            // Linear scan of the whole chapter; a verse matches only when its full VerseRef equals
            // ref.
            for (Verse verse : services.modules().chapter(moduleId,
                    ref.getBookNumber(), ref.getChapter())) {
                if (verse.getRef().equals(ref)) {
                    // The stored text goes through VerseTextParser with the book number and module
                    // metadata, and only its visible text is kept.
                    return new Passage(moduleId, module.getAbbreviation(), ref,
                            services.referenceLabel(moduleId, ref),
                            VerseTextParser.parse(verse.getRawText(), ref.getBookNumber(),
                                    module.getMetadata()).getVisibleText());
                }
            }
            throw new IOException(AppText.get(R.string.ui_ce_passage_nest_plus_present_dans_la_traduction_4e77037));
        }, passage -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // "resume" only reopens the reader and skips the copy, share and memorize steps.
            if ("resume".equals(action)) {
                activity.showReader(passage.id, passage.ref, false);
                return;
            }
            // The other actions open the reader first; "passage" then ends in the default case
            // with nothing more to do.
            activity.openDirectReader(passage.id, passage.ref);
            // With text "T", reference "R" and abbreviation "A", content is "T\n\nR · A".
            String content = passage.text + "\n\n" + passage.reference + " · " + passage.abbreviation;
            switch (action) {
                case "copy":
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    // If no clipboard service is returned, nothing is copied and no feedback is
                    // shown.
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(ClipData.newPlainText(passage.reference, content));
                        activity.feedback(AppText.get(R.string.ui_verset_copie_avec_sa_reference_55f4d2b));
                    }
                    break;
                case "share":
                    // startActivity throws a RuntimeException such as ActivityNotFoundException
                    // when nothing can take the intent; this is reported as no share app
                    // available.
                    try {
                        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, content),
                                AppText.get(R.string.ui_partager_le_verset_2a96b75)));
                    } catch (RuntimeException error) {
                        activity.feedback(AppText.get(R.string.ui_aucune_application_de_partage_nest_disponible_970e3b3));
                    }
                    break;
                case "memorize":
                    // Adding to memorization is a second execute call. On success it opens the
                    // saved entry and asks the widgets to refresh.
                    services.execute(() -> services.memorization().add(passage.id,
                            passage.abbreviation, passage.ref, passage.text, passage.reference),
                            saved -> {
                                activity.openMemorization(saved);
                                BibleAndroidWidgets.requestRefresh(activity);
                            }, error -> activity.feedback(
                                    AppText.get(R.string.ui_le_verset_na_pas_pu_etre_ajoute_a_la_memorisation_330237a)));
                    break;
                default:
                    break;
            }
        }, error -> {
            // Every passage failure ends on the modules screen, since most of the checks above
            // concern the chosen module.
            activity.feedback(error.getMessage() == null
                    ? AppText.get(R.string.ui_ce_passage_est_indisponible_674156b) : error.getMessage());
            activity.openModules();
        });
    }

    /**
     * id holds the module id, reference the display label from referenceLabel, and text the parsed
     * visible verse text.
     */
    private static final class Passage {
        final String id;
        final String abbreviation;
        final VerseRef ref;
        final String reference;
        final String text;
        Passage(String id, String abbreviation, VerseRef ref, String reference, String text) {
            this.id = id;
            this.abbreviation = abbreviation;
            this.ref = ref;
            this.reference = reference;
            this.text = text;
        }
    }

    /**
     * A null target means no reading target was resolved for the plan.
     */
    private static final class PlanOpen {
        final BibleWidgetData.Plan plan;
        final ReadingPlanTarget target;

        PlanOpen(BibleWidgetData.Plan plan, ReadingPlanTarget target) {
            this.plan = plan;
            this.target = target;
        }
    }
}
