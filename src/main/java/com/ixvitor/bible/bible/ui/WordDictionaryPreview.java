/*
 * Finds the best dictionary entry for a word and builds the tappable card that previews it. find
 * drops atlas modules and dependency-only modules, wraps BibleServices as a
 * WordDictionaryLookup.Source, and returns the top-ranked match with no preferred dictionary, or
 * null. create turns a non-null match into a card whose tap runs the given callback.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.SearchTextProjection;
import com.ixvitor.bible.bible.model.DictionaryEntry;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Dictionary lookup for a word and construction of its preview card. */
final class WordDictionaryPreview {
    private WordDictionaryPreview() {
    }

    static StrongLexiconLookup.Match find(BibleServices services,
            List<ModuleDescriptor> dictionaries, String query,
            List<String> exactTopics) {
        List<ModuleDescriptor> usable = new ArrayList<>();
        for (ModuleDescriptor dictionary : dictionaries) {
            boolean atlas = false;
            // The "type" key is compared without regard to case, so every metadata entry is
            // scanned instead of calling get, and the value is trimmed before it is compared.
            for (Map.Entry<String, String> metadata : dictionary.getMetadata().entrySet()) {
                if ("type".equalsIgnoreCase(metadata.getKey())
                        && "atlas".equalsIgnoreCase(metadata.getValue().trim())) {
                    atlas = true;
                }
            }
            // Modules whose content state is exactly "dependency_only" are skipped as well.
            if (atlas || "dependency_only".equals(dictionary.getMetadata().get(
                    "bible.content_state"))) continue;
            usable.add(dictionary);
        }
        // Passing a null dictionary id returns the overall best match, or null when no usable
        // dictionary has an entry.
        return WordDictionaryLookup.selected(WordDictionaryLookup.find(
                new WordDictionaryLookup.Source() {
                    @Override public List<String> topics(String dictionaryId, String topic)
                            throws IOException {
                        return services.modules().dictionaryMatchingTopics(dictionaryId, topic);
                    }

                    @Override public DictionaryEntry entry(String dictionaryId, String topic)
                            throws IOException {
                        return services.dictionaryEntry(dictionaryId, topic);
                    }
                }, usable, query, exactTopics), null);
    }

    static View create(Context context, StrongLexiconLookup.Match match, int maxLines,
            Runnable openDetails) {
        LinearLayout card = BibleUi.card(context, 0xFFFDFDFF);
        // The tag names the card by dictionary id and topic, for example "study-word-dictionary:"
        // + id + ":" + topic.
        card.setTag("study-word-dictionary:" + match.dictionary.getId()
                + ":" + match.entry.getTopic());
        LinearLayout row = BibleUi.row(context);
        TextView abbreviation = BibleUi.text(context, match.dictionary.getAbbreviation()
                + " · " + match.entry.getTopic(), 14, 0xFF111111);
        abbreviation.setTypeface(BibleUi.sans(context, 600));
        // Zero width with weight 1 gives the title all space left over after the fixed 22 dp
        // chevron.
        row.addView(abbreviation, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(new BibleIconView(context, "chevron", BibleUi.accentStrong(context)),
                new LinearLayout.LayoutParams(BibleUi.dp(context, 22), BibleUi.dp(context, 22)));
        card.addView(row);
        String value = SearchTextProjection.htmlVisibleText(match.entry.getDefinitionHtml());
        // When the definition has no visible text once HTML is stripped, a localized prompt to
        // open the article is shown instead.
        TextView definition = BibleUi.text(context, value.isEmpty()
                ? AppText.get(R.string.ui_ouvrir_larticle_du_dictionnaire_77240ba)
                : value, 14, 0xFF111111);
        // A maxLines of zero or less leaves the definition unlimited.
        if (maxLines > 0) {
            definition.setMaxLines(maxLines);
            definition.setEllipsize(TextUtils.TruncateAt.END);
        }
        definition.setLineSpacing(BibleUi.dp(context, 3), 1f);
        definition.setPadding(0, BibleUi.dp(context, 6), 0, 0);
        card.addView(definition);
        // This replaces whatever background BibleUi.card set with a ripple over a rounded fill of
        // the same color, which gives touch feedback.
        card.setBackground(BibleUi.ripple(context,
                BibleUi.rounded(context, 0xFFFDFDFF, 20), 0x227052FF));
        card.setFocusable(true);
        card.setClickable(true);
        card.setContentDescription(match.dictionary.getAbbreviation() + ", "
                + match.entry.getTopic()
                + AppText.get(R.string.ui_ouvrir_larticle_268c96e));
        card.setOnClickListener(ignored -> openDetails.run());
        // -1 and -2 are match parent and wrap content; the 8 dp bottom margin separates stacked
        // cards.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = BibleUi.dp(context, 8);
        card.setLayoutParams(params);
        return card;
    }
}
