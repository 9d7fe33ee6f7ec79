/*
 * Turns href strings from module content into LinkTarget objects and routes them to a Bible,
 * commentary, dictionary or browser screen. Parsing uses the numbering of the module that produced
 * the link. The static decide policy maps a target plus two flags to an Action. open handles
 * external targets directly. Other targets are resolved in the background through
 * services.execute, which picks a module able to show the target. The result is applied only if
 * the activity's navigation generation is unchanged by then.
 */
package com.ixvitor.bible.bible.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.SqliteColumns;
import com.ixvitor.bible.bible.link.LinkTarget;
import com.ixvitor.bible.bible.link.MyBibleLinkParser;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.StrongLexiconKey;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;
import java.util.ArrayList;

/** Pure link decisions plus the concrete Android routing of link targets. */
public final class BibleLinkRouter {
    /**
     * MESSAGE shows unavailability feedback. BLOCK marks an external link the caller did not
     * allow.
     */
    public enum Action { BIBLE_REFERENCE, COMMENTARY_REFERENCE, DICTIONARY_TOPIC, EXTERNAL_BROWSER, MESSAGE, BLOCK }

    /**
     * Immutable result of decide. The target is null only when decide was given a null target.
     */
    public static final class Decision {
        private final Action action;
        private final String sourceModuleId;
        private final LinkTarget target;

        Decision(Action action, String sourceModuleId, LinkTarget target) {
            this.action = action;
            this.sourceModuleId = sourceModuleId;
            this.target = target;
        }
        public Action getAction() { return action; }
        public String getSourceModuleId() { return sourceModuleId; }
        public LinkTarget getTarget() { return target; }
    }

    /**
     * Pairs a decision with the module chosen to show it. moduleId is null whenever resolve found
     * no module, and in that case the decision is MESSAGE.
     */
    private static final class Resolution {
        final Decision decision;
        final String moduleId;

        Resolution(Decision decision, String moduleId) {
            this.decision = decision;
            this.moduleId = moduleId;
        }
    }

    private final BibleActivity activity;
    private final BibleServices services;

    public BibleLinkRouter(BibleActivity activity, BibleServices services) {
        this.activity = activity;
        this.services = services;
    }

    /**
     * Parses a LinkTarget from one module contribution. The numbering is taken
     * from the module that produced the href, not from the currently displayed translation.
     */
    public LinkTarget parse(String href, String sourceModuleId) {
        // Stays UNKNOWN when the source module is not in the catalog or the catalog read throws,
        // so parsing still runs.
        Numbering numbering = Numbering.UNKNOWN;
        try {
            ModuleDescriptor source = services.catalog().get(sourceModuleId);
            if (source != null) numbering = SqliteColumns.numbering(source);
        } catch (IOException ignored) {}
        return MyBibleLinkParser.parse(href, numbering);
    }

    /** Parses a target from a known source numbering. */
    public LinkTarget parse(String href, Numbering sourceNumbering) {
        // Normalizes null to UNKNOWN so the parser always receives a numbering.
        return MyBibleLinkParser.parse(href, sourceNumbering == null ? Numbering.UNKNOWN : sourceNumbering);
    }

    /** Pure synchronous policy. */
    public static Decision decide(LinkTarget target, String sourceModuleId, boolean moduleAvailable, boolean allowExternal) {
        // A null target yields MESSAGE with a null target. apply's default branch shows feedback
        // without touching the target.
        if (target == null) return new Decision(Action.MESSAGE, sourceModuleId, null);
        // Internal types depend only on moduleAvailable, and external only on allowExternal. For
        // example, a BIBLE target with moduleAvailable false becomes MESSAGE. Unlisted types
        // always become MESSAGE.
        switch (target.getType()) {
            case BIBLE:
                return new Decision(moduleAvailable ? Action.BIBLE_REFERENCE : Action.MESSAGE,
                        sourceModuleId, target);
            case COMMENTARY:
                return new Decision(moduleAvailable ? Action.COMMENTARY_REFERENCE : Action.MESSAGE,
                        sourceModuleId, target);
            case DICTIONARY:
                return new Decision(moduleAvailable ? Action.DICTIONARY_TOPIC : Action.MESSAGE,
                        sourceModuleId, target);
            case EXTERNAL:
                return new Decision(allowExternal ? Action.EXTERNAL_BROWSER : Action.BLOCK,
                        sourceModuleId, target);
            default:
                return new Decision(Action.MESSAGE, sourceModuleId, target);
        }
    }

    /** Opens an internal/external target. */
    public void open(LinkTarget target, String sourceModuleId) {
        // A null target is reported at once, without starting background work.
        if (target == null) { activity.feedback(AppText.get(R.string.ui_lien_indisponible_ad399ff)); return; }
        if (target.getType() == LinkTarget.Type.EXTERNAL) {
            openExternal(target, true);
            return;
        }

        // Captures the navigation generation before the async work. Both callbacks drop their
        // result if the user has navigated since, so a late resolution cannot replace a newer
        // screen.
        final long token = activity.navigationGeneration();
        // resolve may throw IOException from catalog lookups, and that failure reaches the error
        // callback instead of apply.
        services.execute(() -> resolve(target, sourceModuleId), resolution -> {
            if (activity.isCurrent(token)) apply(resolution, sourceModuleId);
        }, error -> {
            if (activity.isCurrent(token))
                activity.feedback(AppText.get(R.string.ui_impossible_douvrir_ce_lien_e9bb438));
        });
    }

    /**
     * Opens an external URL in a browser when the policy allows it; returns false
     * when the target is not an allowed external link.
     */
    public boolean openExternal(LinkTarget target, boolean allowExternal) {
        // Reuses the policy with moduleAvailable true. Only an EXTERNAL target with allowExternal
        // true passes. A null target becomes MESSAGE and returns false.
        if (decide(target, null, true, allowExternal).getAction() != Action.EXTERNAL_BROWSER) return false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target.getOriginalHref()));
            // The BROWSABLE category limits the view intent to activities that accept links opened
            // from a browser.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            activity.feedback(AppText.get(R.string.ui_aucun_navigateur_disponible_7e822c3));
        } catch (RuntimeException ignored) {
            activity.feedback(AppText.get(R.string.ui_le_lien_externe_na_pas_pu_etre_ouvert_07ba0a8));
        }
        return true;
    }

    /**
     * Chooses a module id per target type. It stays null when nothing fits, which makes decide
     * return MESSAGE.
     */
    private Resolution resolve(LinkTarget target, String sourceModuleId) throws IOException {
        String targetModuleId = null;
        if (target.getType() == LinkTarget.Type.BIBLE) {
            ModuleDescriptor source = services.catalog().get(sourceModuleId);
            // The source Bible is kept only if its numbering equals the reference's known
            // numbering. Otherwise a Bible with the reference's numbering is searched for, using
            // UNKNOWN when there is no reference. Example: a source in numbering A linking to a
            // reference in numbering B calls findBible(B).
            if (source != null && source.getType() == ModuleType.BIBLE
                    && numberingMatches(source, target.getVerseRef())) targetModuleId = source.getId();
            else targetModuleId = services.findBible(target.getVerseRef() == null
                    ? Numbering.UNKNOWN : target.getVerseRef().getNumbering());
        } else if (target.getType() == LinkTarget.Type.COMMENTARY) {
            ModuleDescriptor source = services.catalog().get(sourceModuleId);
            // Any commentary source is reused as is. Otherwise any commentary module is looked up.
            if (source != null && source.getType() == ModuleType.COMMENTARY) targetModuleId = source.getId();
            else targetModuleId = services.findModule(ModuleType.COMMENTARY, null);
        } else if (target.getType() == LinkTarget.Type.DICTIONARY) {
            ModuleDescriptor source = services.catalog().get(sourceModuleId);
            // An empty canonical Strong key means an ordinary topic. The source dictionary is used
            // only if it actually has an entry for that topic.
            if (StrongLexiconKey.canonical(target.getTopic()).isEmpty()) {
                if (source != null && source.getType() == ModuleType.DICTIONARY
                        && services.dictionaryEntry(source.getId(), target.getTopic()) != null) {
                    targetModuleId = source.getId();
                } else {
                    targetModuleId = services.findDictionary(target.getTopic());
                }
            } else {
                // For Strong keys, only active dictionaries are candidates. The source id is
                // passed to the lookup when the source is itself a dictionary, else null.
                ArrayList<ModuleDescriptor> dictionaries = new ArrayList<>();
                for (ModuleDescriptor module : services.catalog().list()) {
                    if (module.isActive() && module.getType() == ModuleType.DICTIONARY) dictionaries.add(module);
                }
                StrongLexiconLookup.Match match = StrongLexiconLookup.find(
                        services,
                        dictionaries,
                        target.getTopic(),
                        source != null && source.getType() == ModuleType.DICTIONARY ? source.getId() : null);
                targetModuleId = match == null ? null : match.dictionary.getId();
            }
        }
        // allowExternal is false here. resolve only sees non-external targets from open, so that
        // flag has no effect on them.
        return new Resolution(decide(target, sourceModuleId, targetModuleId != null, false), targetModuleId);
    }

    /**
     * The three reference actions always carry a non-null moduleId, because decide chose them only
     * when resolve found a module.
     */
    private void apply(Resolution resolution, String sourceModuleId) {
        Decision decision = resolution.decision;
        LinkTarget target = decision.getTarget();
        switch (decision.getAction()) {
            case BIBLE_REFERENCE:
                VerseRef ref = target.getVerseRef();
                // A Bible decision without a verse reference opens nothing and shows no feedback.
                if (ref != null) activity.showReader(resolution.moduleId, ref, true);
                break;
            case COMMENTARY_REFERENCE:
                // A commentary opens by verse reference with no topic, a dictionary by topic with
                // no reference. Both pass the source module along.
                activity.showArticle(resolution.moduleId, target.getVerseRef(), null, sourceModuleId);
                break;
            case DICTIONARY_TOPIC:
                activity.showArticle(resolution.moduleId, null, target.getTopic(), sourceModuleId);
                break;
            default:
                // Covers MESSAGE and any other action reaching this point.
                activity.feedback(AppText.get(R.string.ui_la_cible_de_ce_lien_nest_pas_installee_ou_compatible_2efe984));
                break;
        }
    }

    /**
     * An UNKNOWN reference numbering never matches, even against a module whose numbering is also
     * UNKNOWN, so resolve falls back to findBible.
     */
    private static boolean numberingMatches(ModuleDescriptor module, VerseRef ref) {
        return ref != null && ref.getNumbering() != Numbering.UNKNOWN
                && SqliteColumns.numbering(module) == ref.getNumbering();
    }
}
