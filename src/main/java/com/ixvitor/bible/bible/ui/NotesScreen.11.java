/*
 * Builds the note editor and the action sheets for saved verse annotations. createEditor assembles
 * a form whose title, theme and body fields start disabled. It fills them first from the active
 * draft metadata or the initial note, then loads the stored note and the draft body in one
 * services.execute task, and only then enables everything through enableEditor. The generation
 * captured at creation is checked with activity.isCurrent before any callback touches views, so
 * results that arrive after the screen is replaced are dropped. The editorLoading and editorSaving
 * flags gate the text watchers that save the body to the draft store and copy title and theme into
 * the activity's draft metadata.
 */
package com.ixvitor.bible.bible.ui;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.BookmarkCategory;
import com.ixvitor.bible.bible.model.Note;
import com.ixvitor.bible.bible.model.VerseAnnotation;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.i18n.AppLanguage;
import com.ixvitor.bible.i18n.AppText;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public final class NotesScreen {
  private BibleActivity activity;
  private BibleServices services;
  /**
   * Token of the screen instance that built these views. Asynchronous callbacks compare it through
   * activity.isCurrent and do nothing once it no longer matches.
   */
  private long generation;
  private List<Note> notes = new ArrayList<>();
  /**
   * Searched by categoryColor. When it is empty, every lookup falls back to the default color.
   */
  private List<BookmarkCategory> categories = new ArrayList<>();
  private Button editorSaveButton;
  /**
   * While true, both text watchers skip persisting, so text changes made during a save write no
   * draft or metadata.
   */
  private boolean editorSaving;
  /**
   * Set true before the fields are filled and cleared only in the success path of the background
   * load. If the load fails or the note is gone, it stays true and the editor stays disabled.
   */
  private boolean editorLoading;
  /**
   * Built by createEditor. It turns on the inputs and buttons that were created disabled, and runs
   * once the load callback has populated the fields.
   */
  private Runnable enableEditor;
  /**
   * Holds the theme input of the most recently built editor.
   */
  private EditText noteThemeField;

  /**
   * Pairs the stored note with the draft body so one background task can hand both to the UI
   * callback. Either may be null.
   */
  private static final class EditorData {
    final Note note;
    final String draft;

    EditorData(Note note, String draft) {
      this.note = note;
      this.draft = draft;
    }
  }

  /**
   * Bookmarks offer three choices (open, change collection, delete) and every other type offers
   * two (open, delete). Any position not matched explicitly falls through to deletion.
   */
  private void showAnnotationActions(VerseAnnotation annotation) {
    if (annotation.getType() == VerseAnnotation.Type.BOOKMARK) {
      BibleChoiceSheet.show(activity, AppText.get(R.string.ui_collection_de_versets_f527457),
          new String[] {AppText.get(R.string.ui_ouvrir_le_passage_2a9bda5), AppText.get(R.string.ui_changer_de_collection_ee0f3e4), AppText.get(R.string.ui_supprimer_1acfc1c)},
          -1, position -> {
            if (position == 0) {
              openAnnotation(annotation);
            } else if (position == 1) {
              moveBookmark(annotation);
            } else {
              deleteAnnotation(annotation);
            }
          });
      return;
    }
    BibleChoiceSheet.show(activity, AppText.get(R.string.ui_surlignage_259954d),
        new String[] {AppText.get(R.string.ui_ouvrir_le_passage_2a9bda5), AppText.get(R.string.ui_supprimer_1acfc1c)},
        -1, position -> {
          if (position == 0) {
            openAnnotation(annotation);
          } else {
            deleteAnnotation(annotation);
          }
        });
  }

  private void moveBookmark(VerseAnnotation annotation) {
    VerseCollectionPicker.show(activity, services, annotation.getCategoryId(), categoryId -> {
      // Null means no collection, so two nulls count as the same target. Picking the current
      // collection returns without saving anything.
      boolean sameTarget = categoryId == null
          ? annotation.getCategoryId() == null
          : categoryId.equals(annotation.getCategoryId());
      if (sameTarget) {
        return;
      }
      // Copies every field of the annotation except the category id, keeping the same id and
      // revision.
      VerseAnnotation moved = new VerseAnnotation(
          annotation.getId(), annotation.getRange(), annotation.getModuleId(),
          categoryId, annotation.getColor(), annotation.getComment(),
          annotation.getType(), annotation.getStyleConfig(), annotation.getRevision());
      // Saves with the original annotation's revision as the second argument. On success the
      // entries are reloaded with an empty string, and on failure only a message is shown.
      services.execute(
          () -> services.personal().saveAnnotation(moved, annotation.getRevision()),
          saved -> loadEntries(""),
          error -> activity.feedback(
              AppText.get(R.string.ui_le_passage_na_pas_pu_etre_deplace_f938bd6)));
    });
  }

  /**
   * UNDERLINE and CIRCLE get their own labels. Every other type, BOOKMARK included, gets the
   * default label.
   */
  private String annotationStyleLabel(VerseAnnotation annotation) {
    if (annotation.getType() == VerseAnnotation.Type.UNDERLINE) {
      return AppText.get(R.string.ui_souligner_bb50234);
    }
    if (annotation.getType() == VerseAnnotation.Type.CIRCLE) {
      return AppText.get(R.string.ui_encercle_f3a58f5);
    }
    return AppText.get(R.string.ui_marquer_792f5bb);
  }

  /**
   * Opens the reader at the first verse of the range; the end of the range is not used.
   */
  private void openAnnotation(VerseAnnotation annotation) {
    VerseRef start = annotation.getRange().getStart();
    activity.openDirectReader(annotation.getModuleId(), start);
  }

  /**
   * An IOException from the lookup becomes the fixed unavailable text instead of propagating to
   * the caller.
   */
  private String referenceLabel(String moduleId, VerseRef start) {
    try {
      return services.referenceLabel(moduleId, start);
    } catch (IOException error) {
      return AppText.get(R.string.ui_reference_indisponible_7bc53a2);
    }
  }

  /**
   * A null id, an id not found in categories, or a color string that cannot be parsed all yield
   * the same default 0xffe4ddff.
   */
  private int categoryColor(String id) {
    if (id == null) {
      return 0xffe4ddff;
    }
    for (BookmarkCategory category : categories) {
      if (category.getId().equals(id)) {
        return parseColor(category.getColor(), 0xffe4ddff);
      }
    }
    return 0xffe4ddff;
  }

  /**
   * Checks a fixed set of hex codes case-insensitively first, then the palette from
   * VerseCollectionPicker.colorValues(). The palette is matched by index against a six-entry name
   * array, so a match at index i needs names[i] to exist. Anything else gets the generic
   * other-color label.
   */
  private String colorName(String color) {
    if ("#E7E0FF".equalsIgnoreCase(color)) return AppText.get(R.string.ui_lavande_645b892);
    if ("#CCF3F2".equalsIgnoreCase(color)) return AppText.get(R.string.ui_menthe_8737adc);
    if ("#FFDFD2".equalsIgnoreCase(color)) return AppText.get(R.string.ui_corail_088cc26);
    if ("#FFE89A".equalsIgnoreCase(color)) return AppText.get(R.string.ui_jaune_c5638e2);
    if ("#C7D6FF".equalsIgnoreCase(color)) return AppText.get(R.string.ui_bleu_5f31f55);
    if ("#D8E8CC".equalsIgnoreCase(color)) return AppText.get(R.string.ui_sauge_efbd633);
    String[] values = VerseCollectionPicker.colorValues();
    String[] names = new String[] {AppText.get(R.string.ui_lavande_645b892), AppText.get(R.string.ui_menthe_8737adc), AppText.get(R.string.ui_peche_9ed7fbf), AppText.get(R.string.ui_jaune_c5638e2), AppText.get(R.string.ui_bleu_5f31f55), AppText.get(R.string.ui_sauge_efbd633)};
    for (int i = 0; i < values.length; i++) {
      if (values[i].equalsIgnoreCase(color)) return names[i];
    }
    return AppText.get(R.string.ui_autre_couleur_b43bf4c);
  }

  /**
   * Null, empty or blank strings return the fallback without parsing. Color.parseColor throws
   * IllegalArgumentException for formats it does not know, and the RuntimeException catch turns
   * that into the fallback too. For example "#FFDFD2" gives 0xFFFFDFD2, while "abc" gives the
   * fallback.
   */
  private static int parseColor(String value, int fallback) {
    try {
      return value == null || value.trim().isEmpty() ? fallback : Color.parseColor(value);
    } catch (RuntimeException ignored) {
      return fallback;
    }
  }

  /**
   * Formats a millisecond timestamp as day, abbreviated month and four-digit year in the display
   * locale. A new formatter is made on every call, so no SimpleDateFormat instance is shared.
   */
  private static String formatDate(long timestamp) {
    return new SimpleDateFormat("d MMM yyyy", AppLanguage.displayLocale()).format(new Date(timestamp));
  }

  /**
   * Treats null and whitespace-only strings alike.
   */
  private static boolean empty(String value) {
    return value == null || value.trim().isEmpty();
  }

  /**
   * Returns the editor inside a scroll view whose content is centered at width 900. Fields and the
   * save and appearance buttons stay disabled until the stored note and the draft have been
   * applied, so the user cannot type or save over them.
   */
  private View createEditor() {
    LinearLayout content = BibleUi.column(activity);
    BibleUi.pad(activity, content);
    // Focus mode shows a fixed eyebrow instead of the localized one.
    String eyebrow = activity.isFocusMode() ? "Bible" : AppText.get(R.string.ui_carnet_5e843af);
    // A null editor note id means a new note is being written.
    String title = AppText.get(activity.editorNoteId() == null ? R.string.ui_nouvelle_note_47327c4 : R.string.ui_modifier_la_note_d8d17e4);
    content.addView(BibleUi.pageHeader(activity, title, eyebrow, activity::navigateBack, null, null, null));
    content.addView(BibleUi.heroTitle(activity, AppText.get(R.string.ui_ma_note_c008649)));
    LinearLayout card = BibleUi.card(activity, 0xfffdfdff);
    card.setPadding(BibleUi.dp(activity, 20), BibleUi.dp(activity, 20), BibleUi.dp(activity, 20), BibleUi.dp(activity, 20));
    card.addView(noteEditorLabel(AppText.get(R.string.ui_titre_de_la_note_27358a5)));
    EditText titleInput = noteEditorInput(AppText.get(R.string.ui_donnez_un_titre_a_votre_note_00b0f2b), false);
    card.addView(titleInput, new LinearLayout.LayoutParams(-1, BibleUi.dp(activity, 53)));
    TextView themeLabel = noteEditorLabel(AppText.get(R.string.note_theme_optional));
    themeLabel.setPadding(0, BibleUi.dp(activity, 19), 0, BibleUi.dp(activity, 9));
    card.addView(themeLabel);
    EditText themeInput = noteEditorInput(AppText.get(R.string.ui_sans_theme_09272a1), false);
    noteThemeField = themeInput;
    card.addView(themeInput, new LinearLayout.LayoutParams(-1, BibleUi.dp(activity, 53)));
    // The theme picker gets the same generation token and is attached to the theme input inside
    // the card.
    NoteThemePicker.attach(activity, services, generation, card, themeInput);
    TextView reference = BibleUi.subtitle(activity, AppText.get(R.string.ui_aucune_reference_liee_601c58f));
    reference.setPadding(0, BibleUi.dp(activity, 18), 0, BibleUi.dp(activity, 8));
    card.addView(reference);
    VerseRange range = activity.editorRange();
    // Without a range, the single editor position is used as the linked verse. With neither, the
    // reference line keeps its no-reference text.
    VerseRef selection = range == null ? activity.editorPosition() : range.getStart();
    if (selection != null) {
      reference.setText(AppText.get(R.string.ui_chargement_de_la_reference_60be058));
      String moduleId = activity.editorModuleId();
      VerseRef start = selection;
      // A bare position or a one-verse range (start equals end) shows one label. Otherwise the
      // start and end labels are joined with an en dash, as in "start – end".
      services.execute(() -> {
        String startLabel = services.referenceLabel(moduleId, start);
        return range == null || range.getStart().equals(range.getEnd())
            ? startLabel : startLabel + " – " + services.referenceLabel(moduleId, range.getEnd());
      }, label -> {
        // The result is ignored if a newer screen has replaced this one.
        if (activity.isCurrent(generation)) reference.setText(AppText.get(R.string.ui_reference_179ae82) + label);
      }, error -> {
        if (activity.isCurrent(generation)) reference.setText(AppText.get(R.string.ui_reference_indisponible_7bc53a2));
      });
    }
    TextView body = noteEditorLabel(AppText.get(R.string.ui_ma_reflexion_61bdda2));
    body.setPadding(0, BibleUi.dp(activity, 18), 0, BibleUi.dp(activity, 9));
    card.addView(body);
    EditText input = noteEditorInput(AppText.get(R.string.ui_ce_que_ce_passage_minspire_2ceda2e), true);
    input.setMinLines(9);
    card.addView(input, new LinearLayout.LayoutParams(-1, BibleUi.dp(activity, 260)));
    String noteId = activity.editorNoteId();
    String moduleId = activity.editorModuleId();
    Note initialNote = activity.editorInitialNote();
    // Reusing the active draft id continues the same draft; without one, a random UUID starts a
    // new draft.
    String draftId = activity.activeDraftId() == null ? UUID.randomUUID().toString() : activity.activeDraftId();
    // Appearance saved earlier for this draft id, or null if none was saved.
    CarnetAppearanceSheet.Appearance initialAppearance =
        EditorDraftRegistry.appearance(activity, draftId);
    // One-element arrays let the lambdas below replace the note and appearance after loading. The
    // save action reads whatever the arrays hold when it is clicked.
    Note[] loadedNote = new Note[] {initialNote};
    // The defaults CLASSIC, NEUTRAL and BOOK apply only to a new note; an existing note keeps its
    // stored card values.
    CarnetAppearanceSheet.Appearance[] appearance = new CarnetAppearanceSheet.Appearance[] {
        new CarnetAppearanceSheet.Appearance(
            initialNote == null ? "CLASSIC"
                : initialNote.getCardStyle(),
            initialNote == null ? "NEUTRAL"
                : initialNote.getCardColor(),
            initialNote == null ? "BOOK"
                : initialNote.getCardIcon())
    };
    Button appearanceButton = BibleUi.quietButton(activity,
        AppText.get(R.string.ui_personnaliser_lapparence_de_la_carte_9c5d83e),
        () -> CarnetAppearanceSheet.show(activity,
            appearance[0].style, appearance[0].color, appearance[0].icon,
            next -> {
              // Each pick is also written to the draft registry, so it comes back the next time
              // this draft id is opened.
              appearance[0] = next;
              EditorDraftRegistry.saveAppearance(activity, draftId, next);
            }));
    appearanceButton.setEnabled(false);
    LinearLayout.LayoutParams appearanceParams =
        new LinearLayout.LayoutParams(-1, -2);
    appearanceParams.topMargin = BibleUi.dp(activity, 12);
    card.addView(appearanceButton, appearanceParams);
    // A saved draft appearance takes priority over the note's own values.
    if (initialAppearance != null) {
      appearance[0] = initialAppearance;
    }
    // Draft metadata, when present, takes priority over the initial note for revision, title and
    // theme. For example, with no draft and no initial note, revision is 0 and title and theme are
    // empty strings.
    ReaderState.DraftMetadata draft = activity.activeDraftMetadata();
    long revision = draft == null
        ? initialNote == null ? 0L : initialNote.getRevision()
        : draft.getRevision();
    String initialTitle = draft == null
        ? initialNote == null ? "" : initialNote.getTitle()
        : draft.getTitle();
    String initialTheme = draft == null
        ? initialNote == null ? "" : initialNote.getThemeName()
        : draft.getFolder();
    // Stays true until the load callback finishes, so the setText calls made there write no drafts
    // or metadata.
    editorLoading = true;
    titleInput.setText(initialTitle);
    NoteThemePicker.setInitial(themeInput, draft == null
            ? initialNote == null ? null : initialNote.getThemeId()
            : draft.getNoteThemeId(),
        initialTheme);
    titleInput.setEnabled(false);
    themeInput.setEnabled(false);
    input.setEnabled(false);
    // Registers the draft with the activity right away, before anything is typed.
    activity.setDraft(draftId, draftMetadata(noteId, initialTitle, initialTheme,
        moduleId, range, revision));

    input.setOnFocusChangeListener((ignored, focused) -> {
    });
    // Body edits are written to the draft store as they happen.
    input.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence value, int start, int count, int after) {
      }
      public void onTextChanged(CharSequence value, int start, int before, int count) {
        if (!editorLoading && !editorSaving && activity.isCurrent(generation)) {
          String content = value.toString();
          services.execute(() -> {
            services.drafts().save(draftId, content);
            return null;
          }, ignored -> {}, error -> {
            if (activity.isCurrent(generation)) {
              activity.feedback(AppText.get(R.string.ui_le_brouillon_ne_peut_pas_etre_sauvegarde_1c63b0f));
            }
          });
        }
      }
      public void afterTextChanged(Editable editable) {
      }
    });
    // Shared by the title and theme fields: every change rebuilds the draft metadata from both
    // fields' current text. A lone editor position is widened to a one-verse range. The revision
    // comes from the current metadata, falling back to the value computed at creation.
    TextWatcher metadataWatcher = new TextWatcher() {
      public void beforeTextChanged(CharSequence value, int start, int count, int after) {
      }
      public void onTextChanged(CharSequence value, int start, int before, int count) {
        if (!editorLoading && !editorSaving && activity.isCurrent(generation)) {
          VerseRange current = activity.editorRange();
          if (current == null && activity.editorPosition() != null) {
            current = new VerseRange(activity.editorPosition(), activity.editorPosition());
          }
          ReaderState.DraftMetadata metadata = activity.activeDraftMetadata();
          activity.setDraft(draftId, draftMetadata(noteId, titleInput.getText().toString(),
              themeInput.getText().toString(), activity.editorModuleId(), current,
              metadata == null ? revision : metadata.getRevision()));
        }
      }
      public void afterTextChanged(Editable editable) {
      }
    };
    titleInput.addTextChangedListener(metadataWatcher);
    themeInput.addTextChangedListener(metadataWatcher);
    // The label depends on whether a verse was linked when the editor opened.
    Button linkVerse = BibleUi.quietButton(activity, AppText.get(selection == null ? R.string.ui_ajouter_un_verset_477da7d : R.string.ui_changer_le_verset_lie_8bdf719),
        () -> chooseNoteReference(reference, titleInput, themeInput));
    LinearLayout.LayoutParams linkParams = new LinearLayout.LayoutParams(-1, -2);
    linkParams.topMargin = BibleUi.dp(activity, 12);
    card.addView(linkVerse, linkParams);
    LinearLayout actions = BibleUi.row(activity);
    // Below 600dp the buttons are stacked full-width. Otherwise they share one row with weights 2
    // for save and 1 for cancel.
    boolean stackedActions = availableContentWidthDp() < 600;
    actions.setOrientation(stackedActions ? LinearLayout.VERTICAL
        : LinearLayout.HORIZONTAL);
    actions.setGravity(Gravity.CENTER_VERTICAL);
    // The return-to-text label is used only when both a verse and a module id are known.
    String saveLabel = AppText.get(selection != null && moduleId != null ? R.string.ui_enregistrer_et_revenir_au_texte_0361a13 : R.string.ui_enregistrer_la_note_f03300f);
    // Captures the arrays rather than their contents, so the save sees the loaded note and the
    // latest appearance.
    Runnable save = () -> saveNote(noteId, moduleId, range, draftId, revision, titleInput,
        themeInput, input, loadedNote, appearance);
    editorSaveButton = BibleUi.button(activity, saveLabel, save);
    editorSaveButton.setMinHeight(BibleUi.dp(activity, 56));
    editorSaveButton.setPadding(BibleUi.dp(activity, 20), BibleUi.dp(activity, 12), BibleUi.dp(activity, 20), BibleUi.dp(activity, 12));
    GradientDrawable saveBackground = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
        new int[] {BibleUi.accentStrong(activity), BibleUi.accentStrong(activity)});
    saveBackground.setCornerRadius(BibleUi.dp(activity, 17));
    editorSaveButton.setBackground(BibleUi.ripple(activity, saveBackground, 0x44ffffff));
    LinearLayout.LayoutParams saveParams = stackedActions
        ? new LinearLayout.LayoutParams(-1, -2)
        : new LinearLayout.LayoutParams(0, -2, 2);
    if (!stackedActions) {
      saveParams.rightMargin = BibleUi.dp(activity, 12);
    }
    editorSaveButton.setEnabled(false);
    actions.addView(editorSaveButton, saveParams);
    enableEditor = () -> {
      input.setEnabled(true);
      themeInput.setEnabled(true);
      titleInput.setEnabled(true);
      editorSaveButton.setEnabled(true);
      appearanceButton.setEnabled(true);
    };
    // Uses initialNote without a lookup when it was passed in or when there is no note id;
    // otherwise it fetches the note by id. The draft body is loaded in the same task.
    services.execute(() -> new EditorData(noteId == null || initialNote != null
        ? initialNote
        : services.personal().note(noteId), services.drafts().load(draftId)), data -> {
          if (!activity.isCurrent(generation)) {
            return;
          }
          Note loaded = data.note;
          // A note id that no longer resolves stops here. The fields stay disabled and
          // editorLoading stays true, while the draft stays in the store.
          if (noteId != null && loaded == null) {
            activity.feedback(
                AppText.get(R.string.ui_cette_note_nexiste_plus_le_brouillon_reste_conserve_1a8cd17));
            return;
          }
          loadedNote[0] = loaded;
          // A stored note's card appearance replaces the defaults unless the draft already carried
          // one.
          if (loaded != null && initialAppearance == null) {
            appearance[0] = new CarnetAppearanceSheet.Appearance(
                loaded.getCardStyle(), loaded.getCardColor(),
                loaded.getCardIcon());
          }
          // Title and theme come from the note only when there was no draft metadata, so earlier
          // draft edits are not overwritten.
          if (draft == null && loaded != null) {
            titleInput.setText(loaded.getTitle());
            NoteThemePicker.setInitial(themeInput, loaded.getThemeId(),
                loaded.getThemeName());
          }
          // A stored draft body takes priority over the note's raw content. With neither, the body
          // is empty.
          input.setText(data.draft != null ? data.draft
              : loaded == null ? "" : loaded.getRawContent());
          long loadedRevision = draft == null
              ? loaded == null ? revision : loaded.getRevision()
              : draft.getRevision();
          // The metadata is rewritten after the fields are filled, so it matches what is shown and
          // carries the loaded revision.
          activity.setDraft(draftId, draftMetadata(noteId, titleInput.getText().toString(),
              themeInput.getText().toString(), moduleId, range, loadedRevision));
          // Clearing the flag before enabling the fields lets later user edits reach the watchers.
          editorLoading = false;
          enableEditor.run();
        },
        error -> {
          // On failure the editor stays disabled and only a message is shown.
          if (activity.isCurrent(generation)) {
            activity.feedback(AppText.get(R.string.ui_la_note_ou_le_brouillon_na_pas_pu_etre_charge_revenez_au_c_78f0fc6));
          }
        });
    LinearLayout.LayoutParams cancelParams = stackedActions
        ? new LinearLayout.LayoutParams(-1, -2)
        : new LinearLayout.LayoutParams(0, -2, 1);
    if (stackedActions) {
      cancelParams.topMargin = BibleUi.dp(activity, 12);
    }
    // Cancel clears the editor state in the activity before returning to the notes list.
    actions.addView(BibleUi.quietButton(activity, AppText.get(R.string.ui_annuler_49ba329), () -> {
      activity.clearEditor();
      activity.openNotes();
    }), cancelParams);
    LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(-1, -2);
    actionsParams.topMargin = BibleUi.dp(activity, 16);
    card.addView(actions, actionsParams);
    content.addView(card);
    return BibleUi.scroll(activity, centeredContent(content, 900));
  }

  private TextView noteEditorLabel(String text) {
    TextView label = BibleUi.text(activity, text, 13, 0xff111111);
    label.setTypeface(BibleUi.sans(activity, 500));
    label.setPadding(0, 0, 0, BibleUi.dp(activity, 9));
    return label;
  }

  /**
   * Body inputs are multi-line, top-aligned, serif at 17sp with extra line spacing. Other inputs
   * are single-line, vertically centered and sans at 15sp.
   */
  private EditText noteEditorInput(String hint, boolean body) {
    EditText input = new EditText(activity);
    input.setHint(hint);
    input.setTextSize(body ? 17 : 15);
    input.setTypeface(body ? BibleUi.serif(activity, 400) : BibleUi.sans(activity, 400));
    input.setTextColor(BibleUi.textColor(activity, 0xff111111));
    input.setHintTextColor(BibleUi.textColor(activity, 0xff70758d));
    input.setGravity(body ? Gravity.TOP | Gravity.START : Gravity.CENTER_VERTICAL | Gravity.START);
    input.setSingleLine(!body);
    input.setPadding(BibleUi.dp(activity, 14), BibleUi.dp(activity, 13), BibleUi.dp(activity, 14), BibleUi.dp(activity, 13));
    input.setBackground(BibleUi.rounded(activity, 0xfff7f8fc, 16));
    // The text comes from the draft store, not from saved view state.
    input.setSaveEnabled(false);
    if (body) input.setLineSpacing(BibleUi.dp(activity, 4), 1);
    return input;
  }

}
