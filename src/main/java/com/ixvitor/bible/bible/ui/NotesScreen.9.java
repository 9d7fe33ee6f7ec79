/*
 * Builds the cards of the Notes screen and turns theme passages into plain export text.
 * appendFullThemeRange picks a Bible whose numbering matches the passage. It appends each verse in
 * the range as a reference line followed by its visible text, and it shares a seen set across
 * calls so that repeated verses are written only once. addImportedWordMarkCard and addNoteCard
 * build the card views, wire taps to open the passage or note and long presses to action dialogs,
 * and pass the finished card to appendFullCard. Work that runs through services.execute checks
 * activity.isCurrent(generation) in its callbacks before it touches views or shows feedback.
 */
package com.ixvitor.bible.bible.ui;

import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.SearchTextProjection;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.Note;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.VerseTextParser;
import com.ixvitor.bible.i18n.AppText;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;

public final class NotesScreen {
    /**
     * Maps a book number to the display name used on imported annotation cards; a book with no
     * entry falls back to a generic label followed by its number.
     */
    private final Map<Integer, String> importedBookNames = new HashMap<>();
    private BibleActivity activity;
    /**
     * Identifies the screen state that the cards were built for; callbacks pass it to
     * activity.isCurrent and do nothing when it no longer matches.
     */
    private long generation;
    private BibleServices services;

    /** Ajoute le texte des versets d'un passage de thème, sans répéter un verset déjà ajouté. */
    private void appendFullThemeRange(StringBuilder output, VerseRange range, String requestedBible, Set<String> seen) throws IOException {
        if (range == null) {
            throw new IOException(AppText.get(R.string.ui_un_passage_du_theme_na_pas_de_reference_valide_875419d));
        }
        // The requested Bible is kept only when it exists, is active and uses the same numbering
        // as the range start. Otherwise services.findBible is asked for any Bible with that
        // numbering, so a null or stale requestedBible still resolves when a compatible module is
        // installed.
        ModuleDescriptor bible = requestedBible == null ? null : services.catalog().get(requestedBible);
        // Only the start reference's numbering is compared; the end reference is assumed to share
        // it.
        if (bible == null || !bible.isActive() || moduleNumbering(bible) != range.getStart().getNumbering()) {
            String compatible = services.findBible(range.getStart().getNumbering());
            bible = compatible == null ? null : services.catalog().get(compatible);
        }
        if (bible == null) {
            throw new IOException(AppText.get(R.string.ui_installez_une_bible_pour_la_numerotation_de_ce_theme_bf44d4f));
        }

        VerseRef from = range.getStart();
        VerseRef to = range.getEnd();
        // Counts every verse that falls inside the range, including ones skipped as duplicates. A
        // passage made only of verses already written therefore does not trigger the "passage
        // absent" error at the end.
        int exported = 0;
        for (Book book : services.modules().books(bible.getId())) {
            int bookNumber = book.getBookNumber();
            // Whole books outside the range are skipped. Books the module lists but marks as not
            // present are skipped too, so a range covering only such books ends with exported at
            // zero.
            if (!book.isPresent() || bookNumber < from.getBookNumber() || bookNumber > to.getBookNumber()) {
                continue;
            }
            for (int chapter : services.modules().chapters(bible.getId(), bookNumber)) {
                // Chapter bounds apply only in the first and last book. For a range from book 10
                // chapter 1 verse 5 to book 10 chapter 2 verse 3, chapter 3 is skipped here, and
                // chapters 1 and 2 go on to the verse check below.
                if ((bookNumber == from.getBookNumber() && chapter < from.getChapter())
                        || (bookNumber == to.getBookNumber() && chapter > to.getChapter())) {
                    continue;
                }
                for (Verse verse : services.modules().chapter(bible.getId(), bookNumber, chapter)) {
                    int number = verse.getRef().getVerse();
                    // Continuing that example, verses 1 to 4 of chapter 1 and verses 4 and later
                    // of chapter 2 are skipped. Only 1:5 to the end of chapter 1 and 2:1 to 2:3
                    // are exported.
                    if ((bookNumber == from.getBookNumber() && chapter == from.getChapter() && number < from.getVerse())
                            || (bookNumber == to.getBookNumber() && chapter == to.getChapter() && number > to.getVerse())) {
                        continue;
                    }
                    String text = VerseTextParser.parse(verse.getRawText(), bookNumber, bible.getMetadata()).getVisibleText().trim();
                    // A verse whose visible text is empty after parsing and trimming aborts the
                    // whole export. This check runs before the duplicate check, so even an already
                    // seen verse must have text.
                    if (text.isEmpty()) {
                        throw new IOException(AppText.get(R.string.ui_le_texte_dun_verset_est_absent_1b939d6));
                    }
                    exported++;
                    // The key includes the Bible id, so the same verse taken from two different
                    // Bibles is written twice. Set.add returns false for a key that is already
                    // present, which skips the append.
                    if (!seen.add(bible.getId() + ":" + bookNumber + ":" + chapter + ":" + number)) {
                        continue;
                    }
                    // Each entry has the form "LongName chapter:verse (ABBR)", then the text on
                    // the next line, then a blank line.
                    output.append(book.getLongName()).append(' ').append(chapter).append(':').append(number)
                            .append(" (").append(bible.getAbbreviation()).append(")\n").append(text).append("\n\n");
                }
            }
        }
        if (exported == 0) {
            throw new IOException(AppText.get(R.string.ui_un_passage_du_theme_est_absent_de_la_bible_installee_8890087));
        }
    }

    /** Affiche dans Notes une annotation mot par mot importée de MyBible. */
    private void addImportedWordMarkCard(JSONObject item, JSONObject payload) {
        int bookNumber = payload.optInt("bookNumber", 0);
        int chapter = payload.optInt("chapter", 1);
        int verse = payload.optInt("verse", 1);
        payload.optInt("wordNumber", 0);
        // A book number of 0, the default when the payload lacks bookNumber, is looked up like any
        // other number and usually shows the fallback label.
        String book = importedBookNames.get(bookNumber);
        if (book == null) {
            book = AppText.get(R.string.ui_livre_f3cec49) + bookNumber;
        }
        // The colour is read from "color" first, then from "backgroundColor", then from the
        // literal default. accent is its integer form, with 0xffccf3f2 passed to parseColor as the
        // fallback.
        String color = payload.optString("color", payload.optString("backgroundColor", "#DDF5F4"));
        int accent = parseColor(color, 0xffccf3f2);
        LinearLayout card = BibleUi.card(activity, BibleUi.surface(activity));
        LinearLayout top = BibleUi.row(activity);
        String moduleAbbr = payload.optString("moduleAbbreviation", "").trim();
        // The module tag appears only for a non-blank abbreviation that is not, ignoring case, the
        // source name checked here.
        if (!moduleAbbr.isEmpty() && !"MyBible".equalsIgnoreCase(moduleAbbr)) {
            top.addView(tag(moduleAbbr, 0xffe4ddff, 0xff493bd5));
        }
        // A zero-width view with weight 1 takes the spare width and pushes the date and the menu
        // button to the right edge.
        top.addView(new View(activity), new LinearLayout.LayoutParams(0,1,1f));
        if (item.optLong("updatedAt", 0L) > 0L) {
            top.addView(BibleUi.text(activity, formatDate(item.optLong("updatedAt", 0L)), 12, 0xff70758d));
        }
        top.addView(BibleUi.iconButton(activity, "more", AppText.get(R.string.ui_actions_de_lannotation_6bb3ea7), () -> showImportedWordMarkActions(item, payload)),
                new LinearLayout.LayoutParams(BibleUi.dp(activity,48),BibleUi.dp(activity,48)));
        card.addView(top);

        LinearLayout colored = BibleUi.column(activity);
        colored.setPadding(BibleUi.dp(activity,12),BibleUi.dp(activity,11),BibleUi.dp(activity,12),BibleUi.dp(activity,11));
        colored.setBackground(CarnetAppearanceSheet.cardBackground(activity, "TINTED", color));
        TextView reference = BibleUi.text(activity, book+" "+chapter+":"+verse, 17, 0xff111111);
        reference.setTypeface(BibleUi.serif(activity,600));
        colored.addView(reference);
        // When selectedText is missing, the placeholder text is shown until the lookup below
        // replaces it. When selectedText is present but empty, the view starts blank.
        TextView words = BibleUi.text(activity,
                payload.optString("selectedText", AppText.get(R.string.ui_chargement_des_mots_annotes_bcf891d)), 18, 0xff111111);
        words.setTypeface(BibleUi.serif(activity,500));
        words.setPadding(0,BibleUi.dp(activity,6),0,0);
        colored.addView(words);
        if (payload.optString("selectedText","").isEmpty()) {
            // Sans texte enregistré, les mots annotés sont relus depuis la traduction installée.
            services.execute(() -> readMarkedWords(payload), value ->{
                // An empty result from readMarkedWords shows the "unavailable" message; a failure
                // shows the variant that asks the user to install the translation.
                if(activity.isCurrent(generation)){words.setText(value.isEmpty()?AppText.get(R.string.ui_texte_annote_indisponible_3d2447d):value);}
            }, ignored ->{if(activity.isCurrent(generation))words.setText(AppText.get(R.string.ui_texte_annote_indisponible_installez_sa_traduction_e4d77e6));});
        }
        String comment = payload.optString("comment", "");
        if (!comment.trim().isEmpty()) {
            TextView commentView = BibleUi.text(activity, comment, 13, 0xff111111);
            commentView.setPadding(0,BibleUi.dp(activity,6),0,0);
            colored.addView(commentView);
        }
        LinearLayout.LayoutParams coloredParams = new LinearLayout.LayoutParams(-1,-2);
        coloredParams.topMargin = BibleUi.dp(activity,2);
        card.addView(colored, coloredParams);

        LinearLayout footer = BibleUi.row(activity);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.addView(tag(book+" "+chapter+":"+verse, accent, 0xff493bd5));
        View spacer = new View(activity);
        footer.addView(spacer, new LinearLayout.LayoutParams(0,1,1f));
        View dot = new View(activity);
        GradientDrawable circle = new GradientDrawable(); circle.setShape(GradientDrawable.OVAL); circle.setColor(accent); dot.setBackground(circle);
        footer.addView(dot,new LinearLayout.LayoutParams(BibleUi.dp(activity,12),BibleUi.dp(activity,12)));
        // In compact grid mode the footer stacks vertically. The spacer and the colour dot are
        // removed, and child 0, the reference tag, is stretched to full width.
        if (compactGridCards()) {
            footer.setOrientation(LinearLayout.VERTICAL);
            footer.removeView(spacer);
            footer.removeView(dot);
            footer.getChildAt(0).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(-1,-2); footerParams.topMargin=BibleUi.dp(activity,7);
        card.addView(footer, footerParams);

        // Ouvre le passage dans la Bible active dont l'abréviation correspond à celle de l'annotation.
        Runnable open = () -> services.execute(() -> {
            for (ModuleDescriptor candidate : services.catalog().list()) {
                if (candidate.isActive() && candidate.getType() == ModuleType.BIBLE
                        && candidate.getAbbreviation().equalsIgnoreCase(moduleAbbr)) {
                    return candidate;
                }
            }
            return null;
        }, bible -> {
            if (!activity.isCurrent(generation)) {
                return;
            }
            if (bible == null) {
                activity.feedback(AppText.get(R.string.ui_le_module_associe_a_cette_annotation_nest_pas_installe_65024ba));
                return;
            }
            try {
                // The numbering is RUSSIAN only when the metadata value is "true", ignoring case.
                // A missing value makes equalsIgnoreCase return false, which gives STANDARD.
                Numbering numbering = "true".equalsIgnoreCase(bible.getMetadata().get("russian_numbering"))
                        ? Numbering.RUSSIAN : Numbering.STANDARD;
                VerseRef ref = new VerseRef(numbering, bookNumber, chapter, verse);
                activity.openDirectReader(bible.getId(), ref);
            } catch (RuntimeException ex) {
                activity.feedback(AppText.get(R.string.ui_cette_reference_est_invalide_5ce6b6a));
            }
        }, ignored -> {
            if (activity.isCurrent(generation)) {
                activity.feedback(AppText.get(R.string.ui_le_module_associe_a_cette_annotation_nest_pas_installe_65024ba));
            }
        });
        LinearLayout bibleButton = BibleUi.row(activity); bibleButton.setMinimumHeight(BibleUi.dp(activity,42)); bibleButton.setPadding(BibleUi.dp(activity,12),0,BibleUi.dp(activity,10),0);
        bibleButton.setBackground(BibleUi.rounded(activity, BibleUi.inactiveSurface(activity),20));
        bibleButton.addView(new BibleIconView(activity,"book",BibleUi.textColor(activity,0xff111111)),new LinearLayout.LayoutParams(BibleUi.dp(activity,22),BibleUi.dp(activity,22)));
        TextView label=BibleUi.text(activity,AppText.get(R.string.ui_voir_dans_la_bible_b4b34ee),13,0xff111111); label.setTypeface(BibleUi.sans(activity,500)); label.setPadding(BibleUi.dp(activity,9),0,0,0);
        bibleButton.addView(label,new LinearLayout.LayoutParams(0,-2,1f));
        bibleButton.addView(new BibleIconView(activity,"chevron",BibleUi.textColor(activity,0xff111111)),new LinearLayout.LayoutParams(BibleUi.dp(activity,18),BibleUi.dp(activity,18)));
        LinearLayout.LayoutParams buttonParams=new LinearLayout.LayoutParams(-1,-2); buttonParams.topMargin=BibleUi.dp(activity,7); card.addView(bibleButton,buttonParams);
        // The button and the card body both run the same open action; a long press on the card
        // opens the actions dialog instead.
        bibleButton.setOnClickListener(ignored -> open.run());
        card.setOnClickListener(ignored -> open.run());
        card.setOnLongClickListener(ignored -> { showImportedWordMarkActions(item,payload); return true; });
        appendFullCard(card);
    }

    /** Permet de modifier le commentaire d'une annotation importée de MyBible ou de la supprimer. */
    private void showImportedWordMarkActions(JSONObject item, JSONObject payload) {
        new BibleDialog.Builder(activity).setTitle(AppText.get(R.string.ui_annotation_mot_par_mot_7cef66a))
                .setItems(new String[]{AppText.get(R.string.ui_modifier_le_commentaire_b2824ef), AppText.get(R.string.ui_supprimer_lannotation_67442ee)}, (dialog, which) -> {
                    // Item 0 edits the comment; any other item leads to the delete confirmation.
                    if (which == 0) {
                        EditText input = new EditText(activity); input.setHint(AppText.get(R.string.ui_commentaire_du_mot_f02c25b)); input.setMinLines(4); input.setGravity(Gravity.TOP);
                        input.setText(payload.optString("comment", ""));
                        new BibleDialog.Builder(activity).setTitle(AppText.get(R.string.ui_commentaire_du_mot_f02c25b)).setView(input)
                                .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null)
                                .setPositiveButton(AppText.get(R.string.ui_enregistrer_f7c8bcd), (saveDialog, saveWhich) -> {
                                    try {
                                        // The comment is written into the payload object in place
                                        // before saving. The same JSONObject held by the card
                                        // therefore carries the edited text even if the save that
                                        // follows fails. A null Editable is stored as an empty
                                        // string.
                                        payload.put("comment", input.getText() == null ? "" : input.getText().toString());
                                    } catch (JSONException ex) { activity.feedback(AppText.get(R.string.ui_le_commentaire_na_pas_pu_etre_prepare_763d890)); return; }
                                    // The record is identified by the item's "id", which is an
                                    // empty string when the key is absent. After a successful
                                    // save, the activity is recreated so that every card is
                                    // rebuilt from the stored data.
                                    services.execute(() -> { services.myBibleProfile().updatePayload(item.optString("id"), payload); return null; }, ignored -> {
                                        if (activity.isCurrent(generation)) activity.recreate();
                                    }, ignored -> activity.feedback(AppText.get(R.string.ui_le_commentaire_na_pas_pu_etre_enregistre_483e555)));
                                }).show();
                        return;
                    }
                    // Deletion asks for confirmation in a second dialog. On success the activity
                    // is recreated, which drops the card from the list.
                    new BibleDialog.Builder(activity).setTitle(AppText.get(R.string.ui_supprimer_cette_annotation_4a33f0a))
                            .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null)
                            .setPositiveButton(AppText.get(R.string.ui_supprimer_1acfc1c), (deleteDialog, deleteWhich) -> services.execute(() -> { services.myBibleProfile().deleteItem(item.optString("id")); return null; }, ignored -> {
                                if (activity.isCurrent(generation)) activity.recreate();
                            }, ignored -> activity.feedback(AppText.get(R.string.ui_lannotation_na_pas_pu_etre_supprimee_1c11521)))).show();
                }).show();
    }

    private void addNoteCard(Note note, String accentLabel) {
        // The card colour sets the base surface, then the background is replaced by one that
        // combines the note's card style and colour.
        LinearLayout card = BibleUi.card(activity, CarnetAppearanceSheet.colorForCard(activity,note.getCardColor()));
        card.setBackground(CarnetAppearanceSheet.cardBackground(activity,note.getCardStyle(),note.getCardColor()));
        LinearLayout header = BibleUi.row(activity);
        FrameLayout symbol = new FrameLayout(activity);
        symbol.setBackground(BibleUi.rounded(activity,CarnetAppearanceSheet.colorForCard(activity,note.getCardColor()),15));
        symbol.addView(CarnetAppearanceSheet.icon(activity,note.getCardIcon(),CarnetAppearanceSheet.iconColor(activity,note.getCardColor())),new FrameLayout.LayoutParams(BibleUi.dp(activity,26),BibleUi.dp(activity,26),Gravity.CENTER));
        header.addView(symbol,new LinearLayout.LayoutParams(BibleUi.dp(activity,52),BibleUi.dp(activity,52)));
        LinearLayout text = BibleUi.column(activity); text.setPadding(BibleUi.dp(activity,10),0,BibleUi.dp(activity,4),0);
        TextView title = BibleUi.text(activity, note.getTitle().isEmpty() ? AppText.get(R.string.ui_sans_titre_679c674) : note.getTitle(),17,0xff111111);
        title.setTypeface(BibleUi.serif(activity,600)); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(title,new LinearLayout.LayoutParams(-1,-2));
        if (note.getUpdatedAt() > 0L) {
            TextView date = BibleUi.text(activity,formatDate(note.getUpdatedAt()),12,0xff70758d);
            date.setPadding(0,BibleUi.dp(activity,2),0,0); text.addView(date);
        }
        header.addView(text,new LinearLayout.LayoutParams(0,-2,1f));
        header.addView(BibleUi.iconButton(activity,"star",AppText.get(note.isFavorite()?R.string.ui_retirer_des_favoris_dcaac84:R.string.ui_ajouter_aux_favoris_7215549), () -> toggleNoteFavorite(note)),
                new LinearLayout.LayoutParams(BibleUi.dp(activity,42),BibleUi.dp(activity,42)));
        header.addView(BibleUi.iconButton(activity,"more",AppText.get(R.string.ui_actions_de_la_note_a3a0416), () -> showNoteActions(note)),
                new LinearLayout.LayoutParams(BibleUi.dp(activity,42),BibleUi.dp(activity,42)));
        // Child order matters here. The text column is detached from the header, the icon is
        // hidden, and a weighted spacer is inserted at index 0 so the star and menu buttons stay
        // on the right. The title block is then added to the card below the header.
        if (compactGridCards()) {
            // En grille compacte, l'icône est masquée et le titre passe sous la rangée des actions.
            header.removeView(text);
            symbol.setVisibility(View.GONE);
            header.addView(new View(activity),0,new LinearLayout.LayoutParams(0,1,1f));
            text.setPadding(0,BibleUi.dp(activity,6),0,0);
            card.addView(header);
            card.addView(text,new LinearLayout.LayoutParams(-1,-2));
        } else {
            card.addView(header);
        }
        String raw = SearchTextProjection.htmlVisibleText(note.getRawContent());
        // The preview is cut at 220 characters and trimmed, then "…" is added. A 300-character
        // note shows its first 220 characters plus the ellipsis. setMaxLines(3) can shorten it
        // further on screen.
        String preview = raw.length() > 220 ? raw.substring(0,220).trim()+"…" : raw;
        TextView body = BibleUi.text(activity,preview,15,0xff111111);
        body.setTypeface(BibleUi.serif(activity,400)); body.setGravity(Gravity.TOP); body.setMaxLines(3); body.setEllipsize(TextUtils.TruncateAt.END);
        body.setLineSpacing(BibleUi.dp(activity,2),1f); body.setPadding(0,BibleUi.dp(activity,10),0,BibleUi.dp(activity,10)); card.addView(body);
        BibleUi.rule(activity,card);
        LinearLayout bottom = BibleUi.row(activity);
        // One tag is always added. accentLabel comes first, then the note's theme label, and
        // finally the default reflection label when both are empty. Because of this, child 0
        // always exists for the compact layout below.
        if (!empty(accentLabel)) bottom.addView(tag(accentLabel,0xffe4ddff,0xff493bd5));
        else {
            if (!empty(noteThemeLabel(note))) bottom.addView(tag(noteThemeLabel(note),0xffe4ddff,0xff493bd5));
            else if (empty(accentLabel)) bottom.addView(tag(AppText.get(R.string.ui_reflexion_b9e9eaa),0xffe4ddff,0xff493bd5));
        }
        // In compact grid mode the bottom row stacks vertically, with the tag at full width and
        // the edit button beneath it. Otherwise a weighted spacer pushes the edit button to the
        // right.
        if (compactGridCards()) {
            bottom.setOrientation(LinearLayout.VERTICAL); bottom.setGravity(Gravity.START);
            bottom.getChildAt(0).setLayoutParams(new LinearLayout.LayoutParams(-1,-2));
        } else {
            bottom.addView(new View(activity),new LinearLayout.LayoutParams(0,1,1f));
        }
        bottom.addView(BibleUi.iconButton(activity,"pencil",AppText.get(R.string.ui_modifier_la_note_d8d17e4), () -> activity.openNote(note.getId())),
                new LinearLayout.LayoutParams(BibleUi.dp(activity,48),BibleUi.dp(activity,48))); card.addView(bottom);
        // Tapping anywhere on the card opens the note, the same as the pencil button. A long press
        // shows the same actions as the menu button in the header.
        card.setOnClickListener(v -> activity.openNote(note.getId()));
        card.setOnLongClickListener(v -> { showNoteActions(note); return true; });
        BibleUi.pressAnimation(card);
        appendFullCard(card);
    }

}
