/*
 * Loads one study-module article in the background and renders it into a scrolling page, with a
 * header whose actions depend on the active workspace tab. create() builds the header, any tab
 * strip or counter, and the scroll area, then calls loadArticle(). loadArticle() tries a fixed
 * chain of sources for the markup. It then renders the result as plain formatted text, as an atlas
 * of map cards, or as text interleaved with inline images. Scroll offsets are saved per article in
 * shared preferences and restored after the first layout. Every asynchronous callback first checks
 * the activity generation, so a page that has been replaced no longer touches views.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.BibleUserProfileStore;
import com.ixvitor.bible.bible.data.SqliteColumns;
import com.ixvitor.bible.bible.link.LinkTarget;
import com.ixvitor.bible.bible.model.CommentaryEntry;
import com.ixvitor.bible.bible.model.DictionaryEntry;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.SearchHit;
import com.ixvitor.bible.bible.model.SearchScope;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.i18n.AppText;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;

/**
 * One instance serves one page. The view fields are filled by create(), and the render methods
 * write into articleContent, so they need create() to have run first. The exception is
 * renderAtlasInline, which injects articleContent directly.
 */
public final class ModuleArticleView {
    private final BibleActivity activity;
    private final BibleServices services;
    private final BibleLinkRouter router;
    /**
     * Token passed to activity.isCurrent() in every async callback and layout listener;
     * renderAtlasInline uses 0L.
     */
    private final long generation;
    private LinearLayout articleContent;
    private ScrollView articleScroll;
    private TextView articleText;
    private String moduleId;
    /**
     * Replaced by the loaded module's numbering before any content is rendered; every link
     * callback passes it to router.parse.
     */
    private Numbering numbering = Numbering.UNKNOWN;
    private ReaderAppearanceWidget appearanceWidget;
    private LinearLayout headerActions;
    private FrameLayout articleHeader;
    private String positionKey;
    /**
     * Stays false from restoreArticlePosition until the stored offset has been applied, so scroll
     * events fired while new content lays out cannot overwrite the saved offset with 0.
     */
    private boolean positionReady;
    /**
     * Starts as the default title string; showAtlas replaces it with the cleaned topic.
     */
    private String atlasTitle = AppText.get(R.string.ui_carte_biblique_0e56c07);

    public ModuleArticleView(BibleActivity activity, BibleServices services, BibleLinkRouter router, long generation) {
        this.activity = activity;
        this.services = services;
        this.router = router;
        this.generation = generation;
    }

    /**
     * Must run before any render method, since it creates articleContent and articleScroll.
     * Commentary, lexicon and maps tabs get the workspace tab strip under the header. Other pages
     * get a workspace counter button only when outside the study tab and some workspace windows
     * exist.
     */
    public View create() {
        moduleId = activity.articleModuleId();
        LinearLayout page = BibleUi.column(activity);
        BibleUi.pad(activity, page);
        // Detaching saves the scroll offset one last time and closes any open appearance popup, so
        // the popup does not outlive the page.
        page.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View view) {
            }

            public void onViewDetachedFromWindow(View view) {
                saveArticlePosition();
                if (appearanceWidget != null) {
                    appearanceWidget.dismiss();
                    appearanceWidget = null;
                }
            }
        });
        // A null topic falls back to a generic label, and commentary topics are shown under a
        // fixed commentary label instead of their raw value.
        String subtitle = activity.articleTopic() == null ? AppText.get(R.string.ui_article_4360c2d) : activity.articleTopic();
        if (StudyResourceBrowser.isCommentaryTopic(subtitle)) {
            subtitle = AppText.get(R.string.ui_commentaire_bcb916a);
        }
        // Linear search for the active tab by id. If no tab matches, headerTab stays null and
        // every tab-kind flag below is false.
        String headerWindowId = activity.activeWorkspaceTabId();
        WorkspaceStore.Tab headerTab = null;
        for (WorkspaceStore.Tab tab : activity.workspaceTabs()) {
            if (tab.id.equals(headerWindowId)) {
                headerTab = tab;
                break;
            }
        }
        boolean hasIndependentWorkspaceTabs = headerTab != null &&
                ("commentary".equals(headerTab.kind) || "lexicon".equals(headerTab.kind) ||
                "maps".equals(headerTab.kind));
        // Maps tabs show the cleaned title, e.g. "12. Jerusalem" becomes "Jerusalem".
        String headerTitle = headerTab != null && "maps".equals(headerTab.kind) ? cleanAtlasTitle(subtitle) : subtitle;
        articleHeader = (FrameLayout) BibleUi.pageHeader(activity, headerTitle, AppText.get(R.string.ui_retour_e5befb1), activity::navigateBack, null, null, null);
        boolean addGlobalAppearanceAction = headerTab != null &&
                ("commentary".equals(headerTab.kind) || "lexicon".equals(headerTab.kind));
        boolean addableAtlas = headerTab != null && "maps".equals(headerTab.kind);
        // Commentary and lexicon tabs always get the appearance button. Maps tabs never get it.
        // Every other page decides later, from the module descriptor.
        if (addGlobalAppearanceAction) addAppearanceAction();
        if (hasIndependentWorkspaceTabs) {
            LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, BibleUi.dp(activity, 46));
            page.addView(articleHeader); page.addView(activity.newWorkspaceTabStrip(), headerParams);
        } else if (!"study".equals(activity.selectedTab()) && !activity.workspaceWindows().isEmpty()) {
            addHeaderAction(activity.workspaceCounterButton());
            page.addView(articleHeader);
        } else page.addView(articleHeader);
        // Runs only when neither flag has already decided the button; the async lookup adds the
        // button only for module types that support text appearance.
        if (!addGlobalAppearanceAction && !addableAtlas && moduleId != null) loadAppearanceActionForArticleModule();
        articleContent = BibleUi.column(activity);
        articleScroll = new ScrollView(activity);
        // Every scroll event tries to save the offset; saveArticlePosition ignores these calls
        // until a restore has completed.
        articleScroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> saveArticlePosition());
        articleScroll.setFillViewport(false); articleScroll.setClipToPadding(false);
        // The -1 and -2 values are MATCH_PARENT and WRAP_CONTENT, so the content column grows
        // vertically inside the scroll view.
        articleScroll.setVerticalScrollBarEnabled(false);      articleScroll.addView(articleContent, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 makes the scroll area take all the height left under the
        // header.
        page.addView(articleScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // Loading starts only after the views exist, because its callbacks write into
        // articleContent and articleScroll.
        loadArticle();
        return page;
    }

    /**
     * Content width in dp less 32, never below 1; e.g. 360 gives 328, and 20 gives 1.
     */
    private int availableContentWidthDp() { return Math.max(1, activity.contentWidthDp() - 32); }

    /**
     * Replaces all content with a single selectable text view, which is kept in articleText for
     * appearance previews. moduleId is updated even when no content column exists yet. Link taps
     * go by target type: external targets open outside, unsupported ones show a message, and all
     * others go to router.open with the current module.
     */
    public void show(String requestedModuleId, String markup) {
        moduleId = requestedModuleId;
        if (articleContent == null) return;
        articleContent.removeAllViews();
        articleText = createArticleText();
        articleContent.addView(articleText, new LinearLayout.LayoutParams(-1, -2));
        articleText.setText(ModuleTextFormatter.format(activity, markup, rawTarget -> {
            LinkTarget target = router.parse(rawTarget, numbering);
            if (target.getType() == LinkTarget.Type.EXTERNAL) router.openExternal(target, true);
            else if (target.getType() == LinkTarget.Type.UNSUPPORTED)
                activity.feedback(AppText.get(R.string.ui_ce_lien_nest_pas_pris_en_charge_72ce3f8));
            else router.open(target, moduleId);
        }));
    }

    /**
     * Used for non-atlas markup that contains <img> tags. Text segments and decoded images are
     * added in document order. Tapping an image opens the zoom dialog titled with the article
     * topic. articleText is not set here, so the appearance preview leaves these text views as
     * they were created.
     */
    private void showIllustratedArticle(String requestedModuleId, List<AtlasBlock> blocks) {
        moduleId = requestedModuleId;
        articleContent.removeAllViews();
        for (AtlasBlock block : blocks) {
            if (block.bitmap != null) {
                ImageView image = new ImageView(activity);
                image.setImageBitmap(block.bitmap);
                image.setAdjustViewBounds(true);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setContentDescription(activity.articleTopic());
                image.setOnClickListener(v -> showZoomedAtlasMap(activity.articleTopic(), block.bitmap));
                articleContent.addView(image, new LinearLayout.LayoutParams(-1, -2));
            } else {
                TextView text = createArticleText();
                text.setText(ModuleTextFormatter.format(activity, block.markup, rawTarget -> {
                    LinkTarget target = router.parse(rawTarget, numbering);
                    if (target.getType() == LinkTarget.Type.EXTERNAL) router.openExternal(target, true);
                    else router.open(target, moduleId);
                }));
                articleContent.addView(text, new LinearLayout.LayoutParams(-1, -2));
            }
        }
    }

    /**
     * Stores the current vertical offset under positionKey in the "bible-article-positions"
     * preferences; apply() writes asynchronously. Does nothing until a key exists and the restore
     * step has finished.
     */
    private void saveArticlePosition() {
        if (!positionReady || positionKey == null || articleScroll == null) return;
        activity.getSharedPreferences("bible-article-positions", Context.MODE_PRIVATE)
                .edit().putInt(positionKey, articleScroll.getScrollY()).apply();
    }

    /**
     * Clears positionReady so scroll events caused by the new content are not saved, then reads
     * the stored offset (0 when absent). The scroll is applied after the next global layout, when
     * the content has its height. The listener removes itself so it fires once, and requestLayout
     * ensures that a layout pass happens.
     */
    private void restoreArticlePosition(String key) {
        if (articleScroll == null || key == null) return;
        positionReady = false; positionKey = key;
        int previousScroll = activity.getSharedPreferences("bible-article-positions", Context.MODE_PRIVATE)
                .getInt(positionKey, 0);
        articleScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                articleScroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // A page replaced in the meantime returns before positionReady is set, so it never
                // saves offsets afterwards.
                if (!activity.isCurrent(generation)) return;
                articleScroll.scrollTo(0, previousScroll);
                positionReady = true;
            }
        });
        articleScroll.requestLayout();
    }

    /**
     * Font size and serif or sans face come from the shared appearance settings.
     * LinkMovementMethod makes the clickable spans built by ModuleTextFormatter respond to taps
     * while the text stays selectable.
     */
    private TextView createArticleText() {
        TextView text = new TextView(activity);
        text.setTextSize(services.appearance().getFontSizeSp());
        text.setTextColor(BibleUi.textColor(activity, 0xFF111111));
        text.setTypeface(services.appearance().isSerif() ? BibleUi.serif(activity, 400) : BibleUi.sans(activity, 400));
        text.setGravity(Gravity.TOP | Gravity.START);
        text.setPadding(BibleUi.dp(activity, 8), BibleUi.dp(activity, 10), BibleUi.dp(activity, 8), BibleUi.dp(activity, 22));
        text.setLineSpacing(BibleUi.dp(activity, 4), 1f);
        text.setTextIsSelectable(true);
        text.setMovementMethod(LinkMovementMethod.getInstance());
        return text;
    }

    /**
     * Copies moduleId before the background call, so the lookup uses the module the page opened
     * with even if show() later changes the field. Lookup errors are ignored and simply leave the
     * button out.
     */
    private void loadAppearanceActionForArticleModule() {
        String loadedModuleId = moduleId;
        services.execute(() -> services.catalog().get(loadedModuleId), descriptor -> {
            if (activity.isCurrent(generation) && supportsTextAppearance(descriptor)) addAppearanceAction();
        }, error -> { });
    }

    /**
     * Commentaries qualify. Dictionaries qualify unless a metadata key "type" (any case) has the
     * trimmed value "atlas" (any case). Null and every other type do not qualify. E.g. a
     * dictionary with {Type: " Atlas "} returns false.
     */
    private static boolean supportsTextAppearance(ModuleDescriptor descriptor) {
        if (descriptor == null) return false;
        if (descriptor.getType() == ModuleType.COMMENTARY) return true;
        if (descriptor.getType() != ModuleType.DICTIONARY) return false;
        Map<String, String> metadata = descriptor.getMetadata();
        if (metadata != null) for (Map.Entry<String, String> entry : metadata.entrySet())
            if ("type".equalsIgnoreCase(entry.getKey()) && entry.getValue() != null &&
                    "atlas".equalsIgnoreCase(entry.getValue().trim())) return false;
        return true;
    }

    /** True when a metadata key "type" (any case) has the trimmed value "atlas" (any case). */
    static boolean hasAtlasType(ModuleDescriptor descriptor) {
        for (Map.Entry<String, String> entry : descriptor.getMetadata().entrySet())
            if ("type".equalsIgnoreCase(entry.getKey()) && entry.getValue() != null &&
                    "atlas".equalsIgnoreCase(entry.getValue().trim())) return true;
        return false;
    }

    /**
     * The tag check makes repeated calls add at most one button; index 0 places it before any
     * counter button.
     */
    private void addAppearanceAction() {
        if (headerActions != null && headerActions.findViewWithTag("article-appearance") != null) return;
        View button = BibleUi.iconButton(activity, "tune", AppText.get(R.string.ui_options_daffichage_du_texte_aba6fe0), this::openAppearanceOptions);
        button.setTag("article-appearance");
        addHeaderAction(button, 0);
    }

    private void addHeaderAction(View action) { addHeaderAction(action, -1); }

    /**
     * Creates the actions row lazily and anchors it to the header's end. An index outside
     * 0..childCount appends the action instead. After each addition, the header's second child,
     * when it uses FrameLayout params, gets a right margin that clears all the buttons.
     */
    private void addHeaderAction(View action, int index) {
        if (action == null || articleHeader == null) return;
        if (headerActions == null) {
            headerActions = BibleUi.row(activity); headerActions.setGravity(Gravity.CENTER_VERTICAL);
            articleHeader.addView(headerActions, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.END | Gravity.CENTER_VERTICAL));
        }
        // Every action takes a fixed 48x48 dp slot, which the margin formula below relies on.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(BibleUi.dp(activity, 48), BibleUi.dp(activity, 48));
        if (index >= 0 && index <= headerActions.getChildCount()) headerActions.addView(action, index, params);
        else headerActions.addView(action, params);
        View label = articleHeader.getChildCount() > 1 ? articleHeader.getChildAt(1) : null;
        if (label != null && label.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) label.getLayoutParams();
            // 54 dp for the first action plus 48 dp for each further one; e.g. two actions give 54
            // + 48 = 102 dp.
            layout.rightMargin = BibleUi.dp(activity, 54 + Math.max(0, headerActions.getChildCount() - 1) * 48);
            label.setLayoutParams(layout);
        }
    }

    /**
     * Closes any earlier popup first, so only one popup is tracked at a time. The popup is
     * anchored on the tagged button, or on the header when no action row exists. Each change calls
     * previewArticleAppearance.
     */
    private void openAppearanceOptions() {
        if (appearanceWidget != null) appearanceWidget.dismiss();
        appearanceWidget = new ReaderAppearanceWidget(activity, services.appearance(),
                headerActions == null ? articleHeader : headerActions.findViewWithTag("article-appearance"),
                this::previewArticleAppearance);
    }

    /**
     * Restyles only articleText, the single view set by show() or by the empty-atlas message. Text
     * views built for atlas or illustrated blocks keep their original style.
     */
    private void previewArticleAppearance() {
        if (articleText == null) return;
        articleText.setTextSize(services.appearance().getFontSizeSp());
        articleText.setTypeface(services.appearance().isSerif()
                ? BibleUi.serif(activity, 400)
                : BibleUi.sans(activity, 400));
    }

    /**
     * Uses the activity's current article topic as the title source.
     */
    private void showAtlas(String requestedModuleId, List<AtlasBlock> blocks) {
        showAtlas(requestedModuleId, activity.articleTopic(), blocks);
    }

    /**
     * Image blocks become map cards. Text blocks are kept only if readable text remains after
     * sanitizing. When nothing visible remains, including for a null block list, one message view
     * is shown and kept in articleText.
     */
    private void showAtlas(String requestedModuleId, String topic, List<AtlasBlock> blocks) {
        moduleId = requestedModuleId;
        atlasTitle = cleanAtlasTitle(topic);
        articleContent.removeAllViews();
        boolean visibleContent = false;
        // visibleContent is set by the first card or readable text, and the |= keeps it true for
        // all later blocks.
        if (blocks != null) for (AtlasBlock block : blocks) if (block.bitmap != null) {
            articleContent.addView(createMapCard(block.bitmap, atlasTitle), new LinearLayout.LayoutParams(-1, -2));
            visibleContent = true;
        } else visibleContent |= appendAtlasText(block.markup);
        if (!visibleContent) {
            articleText = createArticleText();
            articleText.setText(AppText.get(R.string.ui_cette_carte_ne_contient_pas_dimage_lisible_e7267a6));
            articleContent.addView(articleText, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    /**
     * Returns whether a view was added. Null or blank markup adds nothing. So does rendered text
     * that, once sanitized, has no letter or digit, e.g. only punctuation and spaces.
     */
    private boolean appendAtlasText(String markup) {
        if (markup == null || markup.trim().isEmpty()) return false;
        TextView text = createArticleText();
        android.text.SpannableStringBuilder rendered = ModuleTextFormatter.format(activity, markup, rawTarget -> {
            LinkTarget target = router.parse(rawTarget, numbering);
            if (target.getType() == LinkTarget.Type.EXTERNAL) router.openExternal(target, true);
            else if (target.getType() == LinkTarget.Type.UNSUPPORTED)
                activity.feedback(AppText.get(R.string.ui_ce_lien_nest_pas_pris_en_charge_72ce3f8));
            else router.open(target, moduleId);
        });
        // Sanitizing edits the span builder in place, so link spans on the surviving characters
        // stay attached.
        sanitizeAtlasText(rendered);
        if (rendered.length() == 0 || !containsReadableAtlasText(rendered)) return false;
        text.setText(rendered);
        articleContent.addView(text, new LinearLayout.LayoutParams(-1, -2));
        return true;
    }

    /** Strips unreadable code points and surrounding whitespace from rendered atlas text. */
    private static void sanitizeAtlasText(android.text.SpannableStringBuilder rendered) {
        for (int index = rendered.length(); index > 0; ) {
            int codePoint = Character.codePointBefore(rendered, index);
            // The current code point starts one or two chars back; a lone surrogate is returned as
            // its own code point, gets type SURROGATE, and is deleted.
            int start = index - Character.charCount(codePoint);
            int type = Character.getType(codePoint);
            if (codePoint == '\uFFFD'
                    || type == Character.CONTROL || type == Character.FORMAT
                    || type == Character.SURROGATE || type == Character.PRIVATE_USE
                    || type == Character.UNASSIGNED || isUnicodeNonCharacter(codePoint))
                rendered.delete(start, index);
            index = start;
        }
        // Non-breaking spaces become ordinary spaces because Character.isWhitespace treats U+00A0
        // as non-whitespace, and the trims below would otherwise keep them.
        for (int i = rendered.length() - 1; i >= 0; i--)
            if (rendered.charAt(i) == '\u00A0') rendered.replace(i, i + 1, " ");
        // Trailing whitespace is trimmed first, then leading whitespace, so each side needs only
        // one delete at the edge.
        while (rendered.length() > 0 && Character.isWhitespace(rendered.charAt(rendered.length() - 1)))
            rendered.delete(rendered.length() - 1, rendered.length());
        int start = 0;
        while (start < rendered.length() && Character.isWhitespace(rendered.charAt(start))) start++;
        if (start > 0) rendered.delete(0, start);
    }

    /**
     * Scans by code point, so a letter outside the Basic Multilingual Plane also counts. Returns
     * at the first letter or digit.
     */
    private static boolean containsReadableAtlasText(CharSequence value) {
        for (int index = 0; index < value.length(); ) {
            int codePoint = Character.codePointAt(value, index);
            if (Character.isLetterOrDigit(codePoint)) return true;
            index += Character.charCount(codePoint);
        }
        return false;
    }

    /**
     * Removes control, format, private-use and unassigned characters plus U+FFFD, then trims. It
     * then strips one leading number of one to five digits followed by a dot, with an optional
     * "#". E.g. " #7. Canaan " gives "Canaan", while "2024 map" is unchanged because no dot
     * follows. Null input, or input that ends up empty, gives the default title string.
     */
    private static String cleanAtlasTitle(String title) {
        if (title == null) return AppText.get(R.string.ui_carte_biblique_0e56c07);
        String clean = title.replaceAll("[\\p{Cc}\\p{Cf}\\p{Co}\\p{Cn}]", "")
                .replace("\uFFFD", "").trim()
                .replaceFirst("^#?\\d{1,5}[.]\\s*", "").trim();
        return clean.isEmpty() ? AppText.get(R.string.ui_carte_biblique_0e56c07) : clean;
    }

    /**
     * The image fills the card width and keeps its aspect ratio; clipToOutline with the rounded
     * background clips the picture to rounded corners.
     */
    private View createMapCard(Bitmap bitmap, String title) {
        ImageView imageView = new ImageView(activity);
        imageView.setImageBitmap(bitmap);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackground(BibleUi.rounded(activity, BibleUi.background(activity), 20));
        imageView.setClipToOutline(true);
        imageView.setPadding(BibleUi.dp(activity, 5), BibleUi.dp(activity, 5), BibleUi.dp(activity, 5), BibleUi.dp(activity, 5));
        imageView.setContentDescription(AppText.get(R.string.ui_carte_geographique_biblique_touchez_pour_agrandir_et_zoome_754c360));
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(-1, -2);
        imageParams.setMargins(BibleUi.dp(activity, 4), BibleUi.dp(activity, 4), BibleUi.dp(activity, 4), BibleUi.dp(activity, 4));
        return wrapMapCard(imageView, imageParams, bitmap, title);
    }

    /**
     * Stacks the image above a footer row holding an icon badge, two caption lines and a chevron.
     * The returned card is added by the caller with its own layout params.
     */
    private View wrapMapCard(ImageView imageView, LinearLayout.LayoutParams imageParams, Bitmap bitmap, String title) {
        LinearLayout card = BibleUi.column(activity);
        card.setPadding(BibleUi.dp(activity, 10), BibleUi.dp(activity, 10), BibleUi.dp(activity, 10), BibleUi.dp(activity, 10));
        card.setBackground(BibleUi.rounded(activity, 0xFFFDFDFF, 26));
        card.setElevation(BibleUi.dp(activity, 1));
        card.addView(imageView, imageParams);
        LinearLayout footer = BibleUi.row(activity);
        footer.setPadding(BibleUi.dp(activity, 7), BibleUi.dp(activity, 7), BibleUi.dp(activity, 7), BibleUi.dp(activity, 2));
        FrameLayout iconBadge = new FrameLayout(activity);
        iconBadge.setBackground(BibleUi.rounded(activity, 0xFFCCF3F2, 14));
        footer.addView(iconBadge, new LinearLayout.LayoutParams(BibleUi.dp(activity, 38), BibleUi.dp(activity, 38)));
        iconBadge.addView(new BibleIconView(activity, "globe", BibleUi.textColor(activity, 0xFF11A5A6)),
                new FrameLayout.LayoutParams(BibleUi.dp(activity, 20), BibleUi.dp(activity, 20), Gravity.CENTER));
        LinearLayout labels = BibleUi.column(activity);
        labels.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, -2, 1);
        labelParams.leftMargin = BibleUi.dp(activity, 11);
        footer.addView(labels, labelParams);
        TextView caption = BibleUi.text(activity, AppText.get(R.string.ui_carte_geographique_a617125), 13, 0xFF111111);
        caption.setTypeface(BibleUi.sans(activity, 500));
        labels.addView(caption);
        labels.addView(BibleUi.text(activity, AppText.get(R.string.ui_touchez_pour_agrandir_cc6b53d), 11, 0xFF70758D));
        footer.addView(new BibleIconView(activity, "chevron", BibleUi.textColor(activity, 0xFF70758D)),
                new LinearLayout.LayoutParams(BibleUi.dp(activity, 17), BibleUi.dp(activity, 17)));
        footer.setMinimumHeight(BibleUi.dp(activity, 48));
        card.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        card.setContentDescription(AppText.get(R.string.ui_carte_geographique_biblique_touchez_pour_agrandir_et_zoome_754c360));
        // Tapping anywhere on the card opens the zoom dialog with the cleaned title and the full
        // decoded bitmap.
        card.setOnClickListener(view -> showZoomedAtlasMap(title, bitmap));
        BibleUi.pressAnimation(card);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
        cardParams.bottomMargin = BibleUi.dp(activity, 14);
        return card;
    }

    /**
     * The zoom view is fixed at 70% of the screen height; e.g. 2400 px gives 1680 px. The window
     * background is made transparent after show(), so only the rounded content background is
     * visible.
     */
    private void showZoomedAtlasMap(String title, Bitmap bitmap) {
        AtlasZoomImageView zoomView = new AtlasZoomImageView(activity);
        zoomView.setImageBitmap(bitmap);
        LinearLayout content = BibleUi.column(activity);
        content.setPadding(BibleUi.dp(activity, 12), BibleUi.dp(activity, 12), BibleUi.dp(activity, 12), BibleUi.dp(activity, 8));
        content.setBackground(BibleUi.rounded(activity, BibleUi.background(activity), 27));
        TextView zoomTitle = BibleUi.text(activity, title, 18, 0xFF111111);
        zoomTitle.setTypeface(BibleUi.sans(activity, 600));
        zoomTitle.setGravity(Gravity.CENTER);
        content.addView(zoomTitle, new LinearLayout.LayoutParams(-1, BibleUi.dp(activity, 44)));
        int height = Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.70f);
        content.addView(zoomView, new LinearLayout.LayoutParams(-1, height));
        AlertDialog dialog = new BibleDialog.Builder(activity).setView(content)
                .setPositiveButton(AppText.get(R.string.ui_fermer_5ab4ec6), null).create();
        dialog.setOnShowListener(shown -> BibleUi.enter(content));
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Carries the background result to the UI thread: markup, numbering, the atlas flag, the
     * parsed blocks and the scroll key.
     */
    private static final class ArticlePayload {
        final String markup;
        final Numbering numbering; final boolean atlas; final List<AtlasBlock> atlasBlocks;
        /** Scroll-position key derived from the module, the topic and the article content. */
        final String positionKey;
        ArticlePayload(String markup, Numbering numbering, boolean atlas, List<AtlasBlock> atlasBlocks, String moduleId, String topic) {
            // Hashes the markup (null as an empty string) into a name-based UUID, then hashes
            // "moduleId|topic|thatUuid" into a second one. The same article gets the same key
            // across sessions, while changed markup gets a new key and does not reuse an old
            // offset.
            positionKey = UUID.nameUUIDFromBytes((moduleId + "|" + topic + "|" +
                    UUID.nameUUIDFromBytes((markup == null ? "" : markup).getBytes(StandardCharsets.UTF_8))
                            .toString()).getBytes(StandardCharsets.UTF_8)).toString();
            this.markup = markup; this.numbering = numbering; this.atlas = atlas; this.atlasBlocks = atlasBlocks;
        }
    }

    /**
     * As built by parseAtlas, exactly one of markup and bitmap is non-null.
     */
    static final class AtlasBlock {
        final String markup; final Bitmap bitmap;
        AtlasBlock(String markup, Bitmap bitmap) { this.markup = markup; this.bitmap = bitmap; }
    }

    /**
     * Reads all request fields from the activity on the UI thread before starting the background
     * task. Sources are tried in order: raw HTML, commentary topic, commentary search hit,
     * commentary identity at the reference, introduction index, dictionary entry, first commentary
     * at the reference. The first non-null markup wins. Several branches throw instead of falling
     * through, which ends in the error callback.
     */
    private void loadArticle() {
        final String requestedModuleId = activity.articleModuleId(); final String topic = activity.articleTopic(); final VerseRef reference = activity.articlePosition();
        final SearchHit origin = activity.articleHit();
        final ReaderState.ArticleIdentity identity = activity.articleIdentity();
        services.execute(() -> {
            ModuleDescriptor descriptor = services.catalog().get(requestedModuleId);
            // A missing or inactive module fails the whole load.
            if (descriptor == null || !descriptor.isActive()) throw new IOException(AppText.get(R.string.ui_module_article_unavailable_500a593));
            String markup = activity.articleRawHtml();
            if (markup == null && descriptor.getType() == ModuleType.COMMENTARY &&
                    StudyResourceBrowser.isCommentaryTopic(topic)) {
                CommentaryEntry commentary = StudyResourceBrowser.readCommentaryArticle(
                        services.modules(), requestedModuleId, topic);
                if (commentary == null) throw new IOException(AppText.get(R.string.ui_commentary_article_unavailable_45fb7bb));
                markup = commentary.getRawHtml();
            }
            // Commentary search hits are read by the hit itself; a hit with no entry fails the
            // load.
            if (markup == null && origin != null && origin.getScope() == SearchScope.COMMENTARY) {
                CommentaryEntry commentary = services.modules().commentaryEntry(origin);
                if (commentary == null) throw new IOException(AppText.get(R.string.ui_commentary_search_article_unavailable_b32f57c));
                markup = commentary.getRawHtml();
            }
            // Scans the commentaries at the reference for the one the identity matches; no match
            // fails the load instead of trying later sources.
            if (markup == null && identity != null && "commentary-entry".equals(identity.getKind()) &&
                    reference != null) {
                for (CommentaryEntry commentary : services.modules().commentaries(requestedModuleId, reference))
                    if (identity.matches(commentary)) { markup = commentary.getRawHtml(); break; }
                if (markup == null) throw new IOException(AppText.get(R.string.ui_selected_commentary_article_unavailable_efc78ba));
            }
            // Topics of the form "introduction:N" load introduction N. A non-numeric N, e.g.
            // "introduction:x", fails the load rather than falling through to the dictionary.
            if (markup == null && topic != null && topic.startsWith("introduction:")) {
                int index;
                try { index = Integer.parseInt(topic.substring("introduction:".length())); }
                catch (NumberFormatException parseError) { throw new IOException("Invalid introduction reference", parseError); }
                markup = services.modules().introduction(requestedModuleId, index);
            }
            if (markup == null && topic != null) {
                DictionaryEntry entry = services.dictionaryEntry(requestedModuleId, topic);
                if (entry != null) markup = entry.getDefinitionHtml();
            }
            // Takes only the first commentary entry at the reference, if any.
            if (markup == null && reference != null) {
                for (CommentaryEntry entry : services.modules().commentaries(requestedModuleId, reference)) { markup = entry.getRawHtml(); break; }
            }
            boolean atlas = hasAtlasType(descriptor);
            // Includes are expanded before image parsing, so images inside included fragments
            // become blocks too.
            if (atlas && markup != null) markup = resolveAtlasIncludes(services, requestedModuleId, markup);
            List<AtlasBlock> images = null;
            // Non-atlas markup is split into blocks only when it contains an <img> tag; otherwise
            // atlasBlocks stays null and show() renders plain text.
            if (markup != null && (atlas || ATLAS_IMAGE.matcher(markup).find())) {
                // The decode width bound is twice the screen width but at least 1600 px; e.g. a
                // 1080 px screen gives 2160, and 720 gives 1600.
                int policyBound = Math.max(1600, activity.getResources().getDisplayMetrics().widthPixels * 2);
                images = parseAtlas(markup, policyBound);
            }
            return new ArticlePayload(markup, SqliteColumns.numbering(descriptor), atlas, images, requestedModuleId, topic);
        }, result -> {
            // Numbering is set before rendering, so the link callbacks built during rendering
            // parse targets with it.
            if (!activity.isCurrent(generation)) return; numbering = result.numbering;
            if (result.markup == null) {
                activity.feedback(AppText.get(R.string.ui_cet_article_nest_plus_disponible_1eff576));
                show(requestedModuleId, AppText.get(R.string.ui_article_indisponible_bb30c15));
            } else if (result.atlas) showAtlas(requestedModuleId, result.atlasBlocks);
            else if (result.atlasBlocks != null) showIllustratedArticle(requestedModuleId, result.atlasBlocks);
            else show(requestedModuleId, result.markup);
            // Runs after the content has been added, so the restore listener fires on the layout
            // of the new content.
            restoreArticlePosition(result.positionKey);
        }, error -> {
            // On failure only a message is shown and no position is restored, so positionReady
            // stays as it was and nothing is saved for this page.
            if (!activity.isCurrent(generation)) return;
            activity.feedback(AppText.get(R.string.ui_larticle_na_pas_pu_etre_charge_fe6978c));
            show(requestedModuleId, AppText.get(R.string.ui_article_indisponible_bb30c15));
        });
    }

    /** Replaces INCLUDE comments with dictionary fragments, up to four nesting levels. */
    static String resolveAtlasIncludes(BibleServices services, String moduleId, String markup) throws IOException {
        // Each pass replaces every INCLUDE marker in the current text, and markers inside inserted
        // fragments are handled by the next pass. After four passes any remaining markers stay as
        // they are. A missing fragment becomes empty text. E.g. if A includes B and B includes C,
        // pass 1 inlines B, pass 2 inlines C, and pass 3 finds none and stops.
        String current = markup;
        for (int depth = 0; depth < 4; depth++) {
            Matcher matcher = ATLAS_INCLUDE.matcher(current);
            if (!matcher.find()) break;
            StringBuffer replaced = new StringBuffer(); int assigned = 0;
            do {
                // More than 32 markers in a single pass fail the whole expansion with an
                // IOException.
                if (++assigned > 32) throw new IOException(AppText.get(R.string.ui_atlas_article_has_too_many_content_fragments_9f93333));
                String uniqueKey = matcher.group(1).trim();
                String fragment = services.modules().dictionaryFragment(moduleId, uniqueKey);
                // quoteReplacement makes "$" and "\" inside fragments literal instead of group
                // references.
                matcher.appendReplacement(replaced, Matcher.quoteReplacement(fragment == null ? "" : fragment));
            } while (matcher.find());
            matcher.appendTail(replaced); current = replaced.toString();
        }
        return current;
    }

    /**
     * Rejects empty paths, absolute paths and any ".." segment. A canonical-path check then
     * requires the target to lie strictly inside the module root; the root itself fails, because
     * the prefix must include a separator. E.g. "img/map.png" passes, while "a/../b" and "/x" are
     * rejected.
     */
    static File resolveModuleAsset(File moduleDir, String source) throws IOException {
        if (moduleDir == null || source == null || source.trim().isEmpty())
            throw new IOException(AppText.get(R.string.ui_module_asset_path_is_empty_af75347));
        // Backslashes become slashes, so the ".." check also splits paths written with backslash
        // separators.
        String normalized = source.replace('\\', '/');
        if (new File(normalized).isAbsolute()) throw new IOException(AppText.get(R.string.ui_absolute_module_asset_path_is_not_allowed_02ccc58));
        for (String part : normalized.split("/")) if ("..".equals(part))
            throw new IOException(AppText.get(R.string.ui_module_asset_path_escapes_its_module_9e8310d));
        File root = moduleDir.getCanonicalFile(); File target = new File(root, normalized).getCanonicalFile();
        if (!target.getPath().startsWith(root.getPath() + File.separator))
            throw new IOException(AppText.get(R.string.ui_module_asset_path_escapes_its_module_9e8310d));
        return target;
    }


    /**
     * Matches "<!-- INCLUDE(key) -->" case-insensitively and across lines; group 1 is the key,
     * which cannot contain ")".
     */
    private static final java.util.regex.Pattern ATLAS_INCLUDE = java.util.regex.Pattern.compile(
            "(?is)<!--\\s*INCLUDE\\s*\\(([^)]+)\\)\\s*-->");
    private static final java.util.regex.Pattern ATLAS_IMAGE = java.util.regex.Pattern.compile(
            "(?is)<img\\b[^>]*>");
    /**
     * Accepts single or double quotes, and the backreference requires the same closing quote. Only
     * base64 data URLs of jpg, jpeg, png or webp match; group 2 is the whole URL.
     */
    private static final java.util.regex.Pattern IMAGE_SOURCE = java.util.regex.Pattern.compile(
            "(?is)\\bsrc\\s*=\\s*(['\"])(data:image/(?:jpg|jpeg|png|webp);base64,[^'\"]*)\\1");

    /**
     * Splits markup into text and image blocks in document order and drops whitespace-only gaps.
     * Images that fail to decode are dropped silently. Null markup gives an empty list. E.g.
     * "Intro<img src=...>Notes" gives text "Intro", the bitmap, then text "Notes".
     */
    static List<AtlasBlock> parseAtlas(String markup, int maximumBitmapWidth)
            throws IOException {
        ArrayList<AtlasBlock> blocks = new ArrayList<>();
        String source = markup == null ? "" : markup;
        Matcher matcher = ATLAS_IMAGE.matcher(source);
        int cursor = 0; int images = 0;
        while (matcher.find()) {
            String before = source.substring(cursor, matcher.start());
            if (!before.trim().isEmpty()) blocks.add(new AtlasBlock(before, null));
            // Limit the number of embedded images per article.
            if (++images > 16)
                throw new IOException(AppText.get(R.string.ui_atlas_article_contains_too_many_images_a7f0ce5));
            Bitmap bitmap = decodeAtlasImage(matcher.group(), maximumBitmapWidth);
            if (bitmap != null) blocks.add(new AtlasBlock(null, bitmap));
            cursor = matcher.end();
        }
        String after = source.substring(cursor);
        if (!after.trim().isEmpty()) blocks.add(new AtlasBlock(after, null));
        return blocks;
    }

    /**
     * Returns null when the tag has no matching data URL, when the URL has no comma, when more
     * than 8,000,000 characters follow the comma, or when decoding fails. The size limit is
     * checked before any Base64 work.
     */
    private static Bitmap decodeAtlasImage(String tag, int maximumBitmapWidth) {
        Matcher sourceMatcher = IMAGE_SOURCE.matcher(tag);
        if (!sourceMatcher.find()) return null;
        String source = sourceMatcher.group(2);
        int separator = source.indexOf(',');
        final int maximumEncodedBytes = 8_000_000;
        if (separator < 0 || source.length() - separator > maximumEncodedBytes) return null;
        try {
            byte[] encoded = Base64.decode(source.substring(separator + 1), Base64.DEFAULT);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the dimensions, without allocating pixels.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(encoded, 0, encoded.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            int sample = 1;
            // Doubles the sample size while half the sampled width still reaches the bound, or
            // while the sampled pixel count exceeds 8,000,000. E.g. 4000x3000 with bound 2160: at
            // 1, 2000 < 2160 but 12,000,000 pixels is too many, so sample becomes 2; at 2, 1000 <
            // 2160 and 2000x1500 = 3,000,000, so it stops.
            while (bounds.outWidth / (sample * 2) >= Math.max(1, maximumBitmapWidth) ||
                    (long) (bounds.outWidth / sample) * (bounds.outHeight / sample)
                            > maximumEncodedBytes) sample *= 2;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decode at the chosen sample size with a 16-bit pixel format.
            options.inSampleSize = sample;
            // RGB_565 stores two bytes per pixel and no alpha.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap decoded = BitmapFactory.decodeByteArray(encoded, 0, encoded.length, options);
            if (decoded == null) return null;
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            // EXIF orientation is read from the same bytes; any failure keeps ORIENTATION_NORMAL.
            try { orientation = new ExifInterface(new ByteArrayInputStream(encoded))
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL); }
            catch (IOException | RuntimeException ignored) { }
            try {
                // The decoded bitmap is recycled only when orient produced a different one. If
                // orienting throws, the decoded bitmap is recycled and null is returned.
                Bitmap oriented = BibleUserProfileStore.orient(decoded, orientation);
                if (oriented != decoded) decoded.recycle();
                return oriented;
            } catch (RuntimeException | OutOfMemoryError orientationError) {
                decoded.recycle(); return null;
            }
        } catch (IllegalArgumentException | OutOfMemoryError ignored) {
            return null;
        }
    }

    /**
     * True for U+FDD0..U+FDEF and for the last two code points of every plane, e.g. U+FFFE and
     * U+1FFFF.
     */
    private static boolean isUnicodeNonCharacter(int codePoint) {
        return (codePoint >= 0xFDD0 && codePoint <= 0xFDEF) ||
                (codePoint & 0xFFFF) == 0xFFFE || (codePoint & 0xFFFF) == 0xFFFF;
    }

    /**
     * Builds a throwaway instance with generation 0 and a new router, and points it at the
     * caller's layout. Only showAtlas runs, which needs no header or scroll view. Any views
     * already in content are removed, and link taps use the numbering given, or UNKNOWN for null.
     */
    static void renderAtlasInline(BibleActivity activity, BibleServices services,
                                  LinearLayout content, String moduleId, String topic,
                                  Numbering numbering, List<AtlasBlock> blocks) {
        ModuleArticleView renderer = new ModuleArticleView(activity, services,
                new BibleLinkRouter(activity, services), 0L);
        renderer.articleContent = content;
        renderer.numbering = numbering == null ? Numbering.UNKNOWN : numbering;
        renderer.showAtlas(moduleId, topic, blocks);
    }

}
