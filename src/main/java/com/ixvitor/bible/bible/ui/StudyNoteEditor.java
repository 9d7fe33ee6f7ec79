/*
 * Builds the note editor screen, loads the note or its autosaved draft on a background thread,
 * autosaves edits as JSON drafts and saves the note, its theme, card appearance and linked verse
 * ranges. create() builds the views and then calls load(), which decides between a stored note, a
 * passage-specific draft and a per-note draft. Each edit goes through changed(), which marks the
 * editor dirty, bumps editSequence and schedules persistDraft() after 300 ms. save() first writes
 * a pending draft, then the note, then its links, then a clean draft. Every background callback
 * checks activity.isCurrent(generation) first, so results that arrive after the screen has been
 * replaced are dropped.
 */
package com.ixvitor.bible.bible.ui;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.SqliteColumns;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.Note;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.repository.RevisionConflictException;
import com.ixvitor.bible.i18n.AppLanguage;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Reader-contextual note editor with durable autosave and optional Bible-verse links. */
public final class StudyNoteEditor {
    /**
     * generation is compared with activity.isCurrent in every asynchronous callback, so results
     * for a screen that is no longer current never touch these views.
     */
    private final BibleActivity activity; private final BibleServices services; private final long generation;
    /**
     * draftId is a deterministic key derived from the note id or the source passage, so reopening
     * the same note or passage finds the same draft; sourceRange is the first of sourceRanges, or
     * null when there are none.
     */
    private final String requestedNoteId, sourceModuleId, draftId; private final JSONArray sourceLinks; private final List<VerseRange> sourceRanges; private final VerseRange sourceRange;
    /**
     * draftWrite is a single Runnable instance, so handler.removeCallbacks can cancel a pending
     * debounced autosave before a new one is scheduled or a save starts.
     */
    private final Handler handler=new Handler(Looper.getMainLooper()); private final Runnable draftWrite=this::persistDraft;
    /**
     * These views are null until create() runs; setEnabled and updateCounter check for null before
     * using them.
     */
    private EditText title, body; private TextView counter, statusTitle, statusDetail; private LinkChipsLayout chips; private LinearLayout statusStrip; private Button addVerseButton, saveButton;
    /**
     * links holds the linked verses as JSON objects in the format built by link(); noteFolder and
     * noteThemeId mirror the theme field, and previousNote is the last loaded or saved note, used
     * to carry over its folder, format and favourite flag on save.
     */
    private JSONArray links=new JSONArray(); private String noteId, noteThemeId; private EditText themeField; private String noteFolder=""; private CarnetAppearanceSheet.Appearance cardAppearance=new CarnetAppearanceSheet.Appearance("CLASSIC", "NEUTRAL", "BOOK"); private Note previousNote;
    /**
     * loading starts as true so the text watchers ignore the setText calls made while the note is
     * filled in; editSequence counts edits so a late draft-write callback can tell whether newer
     * edits exist; orphaned means the note id is known but the note no longer exists.
     */
    private boolean loading=true, loadFailed, saving, dirty, orphaned, returnToTextOnSave; private long revision, savedAt, draftSavedAt, editSequence;

    /**
     * A null range becomes an empty list, which gives the draft identity "free" in the main
     * constructor.
     */
    public StudyNoteEditor(BibleActivity activity, BibleServices services, long generation, String noteId,
                            String moduleId, VerseRange range) {
        this(activity, services, generation, noteId, moduleId,
                range == null ? Collections.emptyList() : Collections.singletonList(range));
    }

    /**
     * Delegates with no contextual links, so the draft identity is derived from the note id or the
     * ranges.
     */
    public StudyNoteEditor(BibleActivity activity, BibleServices services, long generation, String noteId,
                            String moduleId, List<VerseRange> ranges) {
        this(activity, services, generation, noteId, moduleId, ranges, null);
    }

    /**
     * Builds the draft identity. For example, with no note id, module "M" and one range, the
     * identity is "passage:M:" followed by the start and end refs. Several ranges give "multi:"
     * plus start:end; pairs. An explicit note id always takes precedence, except that search links
     * replace a passage identity.
     */
    StudyNoteEditor(BibleActivity activity, BibleServices services, long generation, String noteId,
                            String moduleId, List<VerseRange> ranges, JSONArray contextualLinks) {
        this.activity = activity;
        this.services = services;
        this.generation = generation;
        this.requestedNoteId = noteId;
        this.sourceModuleId = moduleId;
        // Copies the caller's list, so later changes to it do not affect the editor's identity or
        // the links it seeds.
        this.sourceRanges = ranges == null
                ? Collections.<VerseRange>emptyList() : new ArrayList<>(ranges);
        this.sourceRange = sourceRanges.isEmpty() ? null : sourceRanges.get(0);
        // copy() round-trips through a JSON string, giving the editor its own array of link
        // objects.
        this.sourceLinks = contextualLinks == null ? null : copy(contextualLinks);
        this.noteId = noteId;
        // Joins every range as start:end; so a multi-range identity changes whenever any range or
        // the order of ranges changes.
        StringBuilder rangeKey = new StringBuilder();
        for (VerseRange sourceVerse : sourceRanges) {
            rangeKey.append(sourceVerse.getStart()).append(':').append(sourceVerse.getEnd()).append(';');
        }
        String identity = noteId != null ? "note:" + noteId
                : "passage:" + moduleId + ":" + (sourceRanges.isEmpty() ? "free"
                        : sourceRanges.size() == 1
                        ? sourceRange.getStart() + ":" + sourceRange.getEnd()
                        : "multi:" + rangeKey);
        // Contextual links without a note id key the draft on the serialized links, so each
        // distinct set of search passages gets its own draft.
        if (sourceLinks != null && noteId == null) identity = "search-passages:" + sourceLinks;
        // draftKey hashes the identity into a name-based UUID, so the same identity always yields
        // the same key.
        this.draftId = draftKey(identity);
    }

    /**
     * Builds the standard note editor, with header and verse links visible.
     */
    public View create() {
        return create(false);
    }

    /**
     * Builds the compact commentary variant, which hides the header, the linked-verse label, the
     * chips and the add-verse button.
     */
    public View createCommentary() {
        return create(true);
    }

    /**
     * Only a plain note opened from a single source module and range saves with the return-to-text
     * button label.
     */
    private View create(boolean commentaryMode) {
        // The save-button label depends on this flag, so it must be set before the button is
        // built.
        returnToTextOnSave = !commentaryMode && sourceModuleId != null && sourceRange != null;
        // Detaching the root view flushes any pending draft immediately instead of waiting for the
        // 300 ms debounce.
        LinearLayout root=new LinearLayout(activity){@Override protected void onDetachedFromWindow(){persistDraft();super.onDetachedFromWindow();}}; root.setOrientation(LinearLayout.VERTICAL);
        // Header with icon mark and page title; hidden in commentary mode.
        LinearLayout head=BibleUi.row(activity); head.setGravity(Gravity.CENTER_VERTICAL); FrameLayout mark=new FrameLayout(activity); mark.setBackground(BibleUi.rounded(activity,0xffe4ddff,20)); mark.addView(new BibleIconView(activity,"note",BibleUi.textColor(activity,0xff493bd5)),new FrameLayout.LayoutParams(dp(28),dp(28),Gravity.CENTER)); head.addView(mark,new LinearLayout.LayoutParams(dp(60),dp(60)));
        TextView pageTitle=BibleUi.text(activity, AppText.get(R.string.ui_ma_note_c008649),29,0xff111111); pageTitle.setTypeface(BibleUi.serif(activity,600)); LinearLayout.LayoutParams pageTitleLayout=new LinearLayout.LayoutParams(0,-2,1); pageTitleLayout.leftMargin=dp(14); head.addView(pageTitle,pageTitleLayout); LinearLayout.LayoutParams headLayout=new LinearLayout.LayoutParams(-1,-2); headLayout.bottomMargin=dp(15); if(!commentaryMode)root.addView(head,headLayout);
        LinearLayout card=BibleUi.card(activity,0xfffdfdff); int sidePadding=commentaryMode?16:20; card.setPadding(dp(sidePadding),dp(20),dp(sidePadding),dp(20));
        card.addView(fieldLabel(AppText.get(commentaryMode?R.string.ui_titre_facultatif_b95588e:R.string.ui_titre_de_la_note_27358a5))); title=input(AppText.get(commentaryMode?R.string.ui_titre_de_mon_commentaire_070ab91:R.string.ui_donnez_un_titre_a_votre_note_00b0f2b),false); card.addView(title,new LinearLayout.LayoutParams(-1,dp(53)));
        // The theme field is wired to NoteThemePicker, which resolves the typed or chosen theme to
        // an id read back through selectedId.
        TextView theme=fieldLabel(AppText.get(R.string.note_theme_optional)); theme.setPadding(0,dp(16),0,dp(9)); card.addView(theme); themeField=input(AppText.get(R.string.ui_sans_theme_09272a1),false); card.addView(themeField,new LinearLayout.LayoutParams(-1,dp(53))); NoteThemePicker.attach(activity,services,generation,card,themeField);
        // Ignores changes made during load or save, because those come from setInitial calls
        // rather than from the user and must not mark the note dirty.
        themeField.addTextChangedListener(new TextWatcher(){@Override public void beforeTextChanged(CharSequence s,int start,int count,int after){}@Override public void onTextChanged(CharSequence s,int start,int before,int count){if(!loading&&!saving){noteFolder=s.toString();noteThemeId=NoteThemePicker.selectedId(themeField);changed();}}@Override public void afterTextChanged(Editable s){}});
        TextView bodyLabel=fieldLabel(AppText.get(commentaryMode?R.string.ui_mon_commentaire_08c94b6:R.string.ui_ma_reflexion_61bdda2)); bodyLabel.setPadding(0,dp(21),0,dp(9)); card.addView(bodyLabel);
        body=input(AppText.get(commentaryMode?R.string.ui_ecrivez_votre_commentaire_sur_ce_passage_3206798:R.string.ui_ce_que_ce_passage_minspire_2ceda2e),true); body.setMinHeight(dp(commentaryMode?180:260)); body.setMinLines(commentaryMode?6:9); card.addView(body,new LinearLayout.LayoutParams(-1,-2));
        // The counter starts at zero and is refreshed by updateCounter on every title or body
        // change, including programmatic ones during load.
        counter=BibleUi.text(activity,"0/2000",12,0xff70758d); counter.setGravity(Gravity.END); counter.setPadding(0,dp(8),dp(2),0); card.addView(counter,new LinearLayout.LayoutParams(-1,-2));
        LinearLayout labelRow=BibleUi.row(activity); labelRow.setGravity(Gravity.CENTER_VERTICAL); labelRow.setPadding(0,dp(23),0,dp(10)); TextView links=fieldLabel(AppText.get(R.string.ui_versets_lies_ad562b8)); links.setPadding(0,0,0,0); labelRow.addView(links); labelRow.addView(BibleUi.text(activity,AppText.get(R.string.ui_optionnel_97776c8),12,0xff70758d)); if(!commentaryMode)card.addView(labelRow);
        chips=new LinkChipsLayout(); card.addView(chips,new LinearLayout.LayoutParams(-1,-2)); if(commentaryMode)chips.setVisibility(View.GONE);
        addVerseButton=BibleUi.quietButton(activity,AppText.get(R.string.ui_ajouter_un_verset_477da7d),this::chooseVerseModule); addVerseButton.setTextColor(BibleUi.textColor(activity,0xff493bd5)); addVerseButton.setGravity(Gravity.CENTER_VERTICAL|Gravity.START); addVerseButton.setBackground(BibleUi.ripple(activity,BibleUi.rounded(activity,0xfff6f3ff,15),0x227052ff)); LinearLayout.LayoutParams versesLayout=new LinearLayout.LayoutParams(-1,dp(48)); versesLayout.topMargin=dp(12); card.addView(addVerseButton,versesLayout); if(commentaryMode)addVerseButton.setVisibility(View.GONE);
        // Tapping the status strip retries load() only after a failed load and while no other load
        // runs; otherwise it does nothing.
        statusStrip=BibleUi.row(activity); statusStrip.setGravity(Gravity.CENTER_VERTICAL); statusStrip.setPadding(dp(13),dp(13),dp(13),dp(13)); statusStrip.setBackground(BibleUi.rounded(activity,0xffedf9f3,17)); statusStrip.addView(new BibleIconView(activity,"check",BibleUi.textColor(activity,0xff218060)),new LinearLayout.LayoutParams(dp(22),dp(22))); LinearLayout statusText=BibleUi.column(activity); statusTitle=BibleUi.text(activity,AppText.get(R.string.ui_chargement_01cba1d),13,0xff218060); statusTitle.setTypeface(BibleUi.sans(activity,500)); statusText.addView(statusTitle); statusDetail=BibleUi.text(activity,AppText.get(R.string.ui_votre_note_reste_privee_dbb676c),11,0xff70758d); statusText.addView(statusDetail); LinearLayout.LayoutParams statusTextLayout=new LinearLayout.LayoutParams(0,-2,1); statusTextLayout.leftMargin=dp(10); statusStrip.addView(statusText,statusTextLayout); statusStrip.setOnClickListener(v->{if(loadFailed&&!loading)load();}); LinearLayout.LayoutParams statusLayout=new LinearLayout.LayoutParams(-1,-2); statusLayout.topMargin=dp(21); statusLayout.bottomMargin=dp(15); card.addView(statusStrip,statusLayout);
        // The save button label depends on the commentary mode and on returnToTextOnSave computed
        // above.
        saveButton=BibleUi.button(activity,commentaryMode?AppText.get(R.string.ui_enregistrer_mon_commentaire_939d68d):AppText.get(returnToTextOnSave?R.string.ui_enregistrer_et_revenir_au_texte_0361a13:R.string.ui_enregistrer_la_note_f03300f),this::save); saveButton.setTextSize(15); saveButton.setTypeface(BibleUi.sans(activity,600)); GradientDrawable saveBg=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{0xff7657ef,0xff6550dd}); saveBg.setCornerRadius(dp(17)); saveButton.setBackground(BibleUi.ripple(activity,saveBg,0x44ffffff)); saveButton.setMinHeight(dp(56)); saveButton.setPadding(dp(20),dp(12),dp(20),dp(12)); card.addView(saveButton,new LinearLayout.LayoutParams(-1,-2)); root.addView(card);
        // Fields are disabled and load() is started only after all views exist, because load and
        // setEnabled write to statusTitle, the fields and the buttons.
        TextWatcher w=new TextWatcher(){@Override public void beforeTextChanged(CharSequence s,int a,int b,int c){}@Override public void onTextChanged(CharSequence s,int a,int b,int c){updateCounter();if(!loading&&!saving)changed();}@Override public void afterTextChanged(Editable e){}}; title.addTextChangedListener(w); body.addTextChangedListener(w); setEnabled(false); load(); return root;
    }

    /**
     * Writes the current text as a draft; it is called by the debounce, on detach, and may be
     * called by the owner.
     */
    public void persistDraft(){
        // Cancels any pending debounced write, so one call covers both the immediate and the
        // scheduled case.
        handler.removeCallbacks(draftWrite);
        // Nothing is persisted before the note has been loaded or while it is being saved.
        if(loading||saving||loadFailed||title==null||body==null)return;
        // The edit sequence is captured so that a callback arriving after further edits does not
        // report an older snapshot as the latest draft time.
        final long version=editSequence;final long capturedAt=System.currentTimeMillis();final String id=noteId;
        // The snapshot is serialized on the main thread, so the background task never reads the
        // EditText views.
        final String payload;try{payload=draftJson(id,revision,savedAt,capturedAt,dirty,title.getText().toString(),body.getText().toString(),links,noteFolder,cardAppearance).toString();}
        catch(JSONException e){activity.feedback(AppText.get(R.string.ui_le_brouillon_na_pas_pu_etre_prepare_3bfdfdc));return;}
        // On success, draftSavedAt takes capturedAt only if no edit happened since and no save is
        // running; on failure the status strip reports that the draft was not saved, but the text
        // stays in the fields.
        services.execute(()->{writeDraft(id,payload);return capturedAt;},savedAt->{if(activity.isCurrent(generation)&&version==editSequence&&!saving){draftSavedAt=savedAt;updateStatus();}},ignored->{if(activity.isCurrent(generation)&&version==editSequence){statusTitle.setText(AppText.get(R.string.ui_brouillon_non_sauvegarde_88c226d));statusDetail.setText(AppText.get(R.string.ui_votre_texte_reste_ouvert_reessayez_denregistrer_5eb37f2));}});
    }

    /**
     * Returns null for a new note until its first save assigns an id.
     */
    public String currentNoteId(){return noteId;}
    /**
     * Reloads from storage only when there are no unsaved edits and no load or save in progress,
     * so synced data never overwrites local edits.
     */
    void refreshSyncedData(){if(dirty||saving||loading)return;load();}

    /**
     * The item index maps to theme, card appearance, add verse, copy and share in that order; the
     * callbacks check the state again because it may have changed while the menu was open.
     */
    public void showOptions(){if(!activity.isCurrent(generation))return;if(loading||saving||loadFailed){activity.feedback(AppText.get(saving?R.string.ui_lenregistrement_est_en_cours_7a1e67b:R.string.ui_la_note_nest_pas_encore_disponible_bc24fb8));return;}String folder=noteFolder.isEmpty()?AppText.get(R.string.ui_sans_theme_09272a1):noteFolder;new BibleDialog.Builder(activity).setTitle(AppText.get(R.string.ui_options_de_la_note_d225d35)).setItems(new String[]{AppText.get(R.string.note_theme_prefix)+folder,AppText.get(R.string.ui_personnaliser_la_carte_ce00b27),AppText.get(R.string.ui_ajouter_un_verset_lie_f8ecab3),AppText.get(R.string.ui_copier_ma_reflexion_31af317),AppText.get(R.string.ui_partager_ma_note_c60c875)},(d,which)->{if(!activity.isCurrent(generation)||loading||saving)return;if(which==0)chooseFolder();else if(which==1)CarnetAppearanceSheet.show(activity,cardAppearance.style,cardAppearance.color,cardAppearance.icon,appearance->{if(!activity.isCurrent(generation)||loading||saving)return;cardAppearance=appearance;changed();});else if(which==2)chooseVerseModule();else if(which==3)copyReflection();else if(which==4)shareNote();}).show();}
    /**
     * The positive button is rewired after the dialog is shown, so the dialog stays open when a
     * load or save is running and closes only after the theme is applied; the chosen name is
     * normalized to NFC before it is stored.
     */
    private void chooseFolder(){if(loading||saving)return;LinearLayout layout=BibleUi.column(activity);layout.setPadding(dp(22),dp(4),dp(22),dp(8));EditText folder=input(AppText.get(R.string.note_theme_optional),false);NoteThemePicker.setInitial(folder,noteThemeId,noteFolder);layout.addView(folder,new LinearLayout.LayoutParams(-1,dp(54)));NoteThemePicker.attach(activity,services,generation,layout,folder);AlertDialog dialog=new BibleDialog.Builder(activity).setTitle(AppText.get(R.string.note_theme_label)).setView(layout).setNegativeButton(AppText.get(R.string.ui_annuler_49ba329),null).setPositiveButton(AppText.get(R.string.ui_choisir_b030d59),null).create();dialog.setOnShowListener(shown->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{String chosen=Normalizer.normalize(folder.getText().toString(),Normalizer.Form.NFC);if(loading||saving||!activity.isCurrent(generation))return;noteFolder=chosen;noteThemeId=NoteThemePicker.selectedId(folder);NoteThemePicker.setInitial(themeField,noteThemeId,noteFolder);changed();dialog.dismiss();}));dialog.show();}
    /**
     * Copies only the body text, using the title as the clip label; when no clipboard service is
     * available, the user gets a message instead.
     */
    private void copyReflection(){ClipboardManager clipboard=(ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);if(clipboard==null){activity.feedback(AppText.get(R.string.ui_le_presse_papiers_nest_pas_disponible_140f9f4));return;}clipboard.setPrimaryClip(ClipData.newPlainText(title.getText(),body.getText().toString()));activity.feedback(AppText.get(R.string.ui_reflexion_copiee_fc79044));}
    /**
     * The shared text is the title, a blank line, the body and then the link labels joined with "
     * · "; links without a JSON object are skipped; a missing title falls back to a generic
     * subject.
     */
    private void shareNote(){String noteTitle=title.getText().toString();StringBuilder text=new StringBuilder();if(!noteTitle.isEmpty())text.append(noteTitle).append("\n\n");text.append(body.getText());if(links.length()>0){text.append(AppText.get(R.string.ui_versets_lies_efe4bc9));for(int index=0;index<links.length();index++){JSONObject link=links.optJSONObject(index);if(index>0)text.append(" · ");if(link!=null)text.append(link.optString("label",""));}}Intent share=new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT,noteTitle.isEmpty()?AppText.get(R.string.ui_ma_note_biblique_c2f1911):noteTitle).putExtra(Intent.EXTRA_TEXT,text.toString());try{activity.startActivity(Intent.createChooser(share,AppText.get(R.string.ui_partager_ma_note_c60c875)));}catch(ActivityNotFoundException unavailable){activity.feedback(AppText.get(R.string.ui_aucune_application_de_partage_nest_disponible_970e3b3));}}

    /**
     * Resets the failure flag and disables editing before the background work, so the user cannot
     * edit while the contents are being replaced.
     */
    private void load(){loading=true;loadFailed=false;setEnabled(false);statusTitle.setText(AppText.get(R.string.ui_chargement_01cba1d));
        // Rejects a stored draft without version marker 1 as an IOException, which leads to the
        // retryable failure state; without a requested id, the note id comes from the draft.
        services.execute(()->{String raw=services.drafts().load(draftId);JSONObject draft=raw==null?null:new JSONObject(raw);if(draft!=null&&draft.optInt("studyNoteEditor")!=1)throw new IOException(AppText.get(R.string.ui_le_format_de_ce_brouillon_nest_pas_reconnu_176c4f2));String id=requestedNoteId;if(id==null&&draft!=null)id=nullable(draft.optString("noteId",null));
            // Reconciles the passage draft with the draft stored under the note's own key;
            // canonicalDraft returns whichever of the two is newer.
            draft=canonicalDraft(id,draft);
            Note requested=id==null?null:services.personal().note(id);
            // When one passage is opened with no draft, note id or search links, the most recently
            // updated note with the same module and the exact same range is reused instead of
            // creating a duplicate.
            if(draft==null&&requested==null&&requestedNoteId==null&&sourceLinks==null&&sourceRanges.size()==1&&sourceRange!=null)for(Note candidate:services.personal().notes(null))if(sameRange(candidate.getRange(),sourceRange)&&equal(candidate.getModuleId(),sourceModuleId)&&(requested==null||candidate.getUpdatedAt()>requested.getUpdatedAt()))requested=candidate;
            // Links come from the profile store. A note without stored links gets one link built
            // from its own anchor. A brand-new note without a draft is seeded from the search
            // links or else from each source range.
            if(requested!=null){id=requested.getId();draft=canonicalDraft(id,draft);}JSONArray loadedLinks=requested==null?new JSONArray():services.myBibleProfile().studyNoteLinks(requested.getId());if(loadedLinks==null)loadedLinks=new JSONArray();if(loadedLinks.length()==0&&requested!=null&&requested.getRange()!=null)loadedLinks.put(link(requested.getModuleId(),requested.getRange(),rangeLabel(requested.getModuleId(),requested.getRange())));if(draft==null&&requested==null&&sourceLinks!=null)loadedLinks=copy(sourceLinks);else if(draft==null&&requested==null)for(VerseRange sourceVerse:sourceRanges)loadedLinks.put(link(sourceModuleId,sourceVerse,rangeLabel(sourceModuleId,sourceVerse)));
            // A draft that is clean or identical to the stored note is dropped in favour of the note.
            if(draft!=null&&requested!=null){boolean stale=draft.optString("title").equals(requested.getTitle())&&draft.optString("body").equals(requested.getRawContent())&&draft.optString("folder",requested.getThemeName()).equals(requested.getThemeName())&&Objects.equals(draft.optString("noteThemeId",requested.getThemeId()),requested.getThemeId())&&draft.optString("cardStyle",requested.getCardStyle()).equals(requested.getCardStyle())&&draft.optString("cardColor",requested.getCardColor()).equals(requested.getCardColor())&&draft.optString("cardIcon",requested.getCardIcon()).equals(requested.getCardIcon())&&arraysEqual(draft.optJSONArray("links"),loadedLinks);if(!draft.optBoolean("dirty",true)||stale)draft=null;}
            // A known id without a stored note is treated as missing when it was explicitly
            // requested or the draft had a revision or save time, meaning the note once existed.
            boolean missing=id!=null&&requested==null&&(requestedNoteId!=null||draft!=null&&(draft.optLong("revision")>0||draft.optLong("savedAt")>0));
            // missingNoteId is non-null only in the missing case, which the UI thread turns into
            // the orphaned state.
            return new Loaded(requested,draft,loadedLinks,missing?id:null);}
            ,loaded->{if(!activity.isCurrent(generation))return;previousNote=loaded.note;noteFolder=loaded.note==null?"":loaded.note.getThemeName();noteThemeId=loaded.note==null?null:loaded.note.getThemeId();cardAppearance=new CarnetAppearanceSheet.Appearance(loaded.note==null?"CLASSIC":loaded.note.getCardStyle(),loaded.note==null?"NEUTRAL":loaded.note.getCardColor(),loaded.note==null?"BOOK":loaded.note.getCardIcon());JSONObject draft=loaded.draft;orphaned=loaded.missingNoteId!=null;noteId=loaded.note==null?loaded.missingNoteId:loaded.note.getId();revision=loaded.note==null?0:loaded.note.getRevision();savedAt=loaded.note==null?0:loaded.note.getUpdatedAt();
            // Draft values override the note values set just before. A draft is dirty when it says
            // so or when there is no note to compare with. The draft's revision is used only when
            // a note exists or is orphaned, so a later save checks against the revision the draft
            // was based on.
            if(draft!=null){title.setText(draft.optString("title",""));body.setText(draft.optString("body",""));links=copy(draft.optJSONArray("links"));noteFolder=draft.optString("folder",noteFolder);noteThemeId=draft.optString("noteThemeId",noteThemeId);cardAppearance=new CarnetAppearanceSheet.Appearance(draft.optString("cardStyle",cardAppearance.style),draft.optString("cardColor",cardAppearance.color),draft.optString("cardIcon",cardAppearance.icon));dirty=draft.optBoolean("dirty",true)||loaded.note==null;if(loaded.note!=null||orphaned)revision=draft.optLong("revision",revision);draftSavedAt=draft.optLong("draftSavedAt",0);}
            else{title.setText(loaded.note==null?"":loaded.note.getTitle());body.setText(loaded.note==null?"":loaded.note.getRawContent());links=copy(loaded.links);dirty=false;}
            // Applies the resolved theme to the field while loading is still true, so the theme
            // watcher does not record it as an edit.
            NoteThemePicker.setInitial(themeField,noteThemeId,noteFolder);
            // loading is cleared only after all setText calls, so none of them counted as edits; a
            // load failure leaves loadFailed set, which keeps autosave off and makes the status
            // strip a retry button.
            loading=false;renderLinks();updateCounter();setEnabled(true);updateStatus();if(orphaned)activity.feedback(AppText.get(R.string.ui_la_note_dorigine_nest_plus_disponible_son_brouillon_est_co_f8cc838));},e->{if(!activity.isCurrent(generation))return;loading=false;loadFailed=true;statusTitle.setText(AppText.get(R.string.ui_chargement_impossible_4c82ffb));statusDetail.setText(AppText.get(R.string.ui_touchez_ici_pour_reessayer_le_brouillon_reste_conserve_0d60e87));});}

    /**
     * Every user edit marks the editor dirty, bumps editSequence and restarts the 300 ms debounce,
     * so rapid typing produces one draft write after the pause.
     */
    private void changed(){dirty=true;editSequence++;updateStatus();setEnabled(true);handler.removeCallbacks(draftWrite);handler.postDelayed(draftWrite,300);}
    /**
     * An orphaned draft cannot be saved in place; after confirmation, the id, revision and
     * previous note are cleared and save() is called again, which gives the note a fresh random
     * UUID. All values are captured on the main thread before saving is set, and the pending draft
     * write is cancelled.
     */
    private void save(){if(loading||saving||loadFailed||!activity.isCurrent(generation)||!NoteThemePicker.validate(themeField))return;if(orphaned){new BibleDialog.Builder(activity).setTitle(AppText.get(R.string.ui_la_note_nexiste_plus_b9befab)).setMessage(AppText.get(R.string.ui_son_brouillon_reste_conserve_vous_pouvez_enregistrer_cette_70ba14b)).setNegativeButton(AppText.get(R.string.ui_garder_le_brouillon_ef5262a),null).setPositiveButton(AppText.get(R.string.ui_creer_une_nouvelle_note_2314b20),(dialog,which)->{if(!activity.isCurrent(generation))return;orphaned=false;noteId=null;revision=0;savedAt=0;previousNote=null;activity.setStudyNoteId(null);save();}).show();return;}handler.removeCallbacks(draftWrite);final String id=noteId==null?UUID.randomUUID().toString():noteId;final long expectedRevision=revision;final String t=title.getText().toString(),b=body.getText().toString();final JSONArray l=copy(links);final String folderName=noteFolder;final String selectedThemeId=noteThemeId;final CarnetAppearanceSheet.Appearance appearance=cardAppearance;final Note existing=previousNote;final long createdDraftAt=savedAt;saving=true;setEnabled(false);statusTitle.setText(AppText.get(R.string.ui_enregistrement_e7d5f23));statusDetail.setText(AppText.get(R.string.ui_sauvegarde_de_la_reflexion_et_des_versets_lies_6230b56));
        // A dirty draft is written first, so the text survives a failed save. The first link
        // becomes the note's anchor module and range. A revision conflict fails the whole save. A
        // link failure is collected rather than thrown, so the note counts as saved but stays
        // dirty. The final draft is marked clean only when the links were saved. showSavedNoteText
        // runs only when both note and links succeeded.
        services.execute(()->{String preparedDraft=draftJson(id,expectedRevision,createdDraftAt,System.currentTimeMillis(),true,t,b,l,folderName,appearance).toString();writeDraft(id,preparedDraft);JSONObject anchor=l.optJSONObject(0);VerseRange range=anchor==null?null:range(anchor);String anchorModule=anchor==null?null:nullable(anchor.optString("moduleId",null));VerseRef start=range==null?null:range.getStart(),end=range==null?null:range.getEnd();Note note=new Note(id,existing==null?"":existing.getFolder(),t,b,existing==null?Note.ContentFormat.TEXT:existing.getContentFormat(),anchorModule,start,end,existing!=null&&existing.isFavorite(),appearance.style,appearance.color,appearance.icon,expectedRevision,0).withTheme(selectedThemeId,folderName);Note saved=services.personal().saveNoteWithTheme(note,expectedRevision);Exception linkError=null;try{services.myBibleProfile().saveStudyNoteLinks(saved.getId(),l);}catch(Exception linkFailure){linkError=linkFailure;}Exception draftCopyError=null;try{writeDraft(saved.getId(),draftJson(saved.getId(),saved.getRevision(),saved.getUpdatedAt(),System.currentTimeMillis(),linkError!=null,t,b,l,folderName,appearance).toString());}catch(Exception draftFailure){draftCopyError=draftFailure;}return new Saved(saved,linkError,draftCopyError);},result->{if(!activity.isCurrent(generation))return;noteId=result.note.getId();previousNote=result.note;noteThemeId=result.note.getThemeId();noteFolder=result.note.getThemeName();NoteThemePicker.setInitial(themeField,noteThemeId,noteFolder);revision=result.note.getRevision();savedAt=result.note.getUpdatedAt();activity.setStudyNoteId(noteId);dirty=result.linksError!=null;saving=false;setEnabled(true);updateStatus();if(result.linksError!=null){statusTitle.setText(AppText.get(R.string.ui_versets_lies_non_enregistres_e5aa059));statusDetail.setText(AppText.get(R.string.ui_la_reflexion_est_enregistree_reessayez_pour_conserver_les__4845e89));activity.feedback(AppText.get(R.string.ui_la_reflexion_est_enregistree_mais_les_versets_lies_restent_e13b97b));}else if(result.draftError!=null)activity.feedback(AppText.get(R.string.ui_la_note_est_enregistree_la_copie_du_brouillon_na_pas_pu_et_c57f450));if(result.linksError==null)activity.showSavedNoteText(result.note);},failure->{if(!activity.isCurrent(generation))return;saving=false;dirty=true;setEnabled(true);updateStatus();if(failure instanceof RevisionConflictException){statusTitle.setText(AppText.get(R.string.ui_une_version_plus_recente_existe_97a83c7));statusDetail.setText(AppText.get(R.string.ui_votre_texte_est_conserve_dans_le_brouillon_0ab1afa));new BibleDialog.Builder(activity).setTitle(AppText.get(R.string.ui_la_note_a_change_3ea64e2)).setMessage(AppText.get(R.string.ui_une_autre_modification_a_ete_enregistree_votre_reflexion_r_8fb864c)).setPositiveButton(AppText.get(R.string.ui_garder_mon_brouillon_c9ac21b),null).show();}else activity.feedback(failure.getMessage()==null?AppText.get(R.string.ui_la_note_na_pas_pu_etre_enregistree_le_brouillon_reste_cons_e260ba5):failure.getMessage());});}

    /**
     * Only active Bible modules are offered; with exactly one, the chooser is skipped; with
     * several, the source module is preselected, and -1 means no preselection.
     */
    private void chooseVerseModule(){if(loading||saving)return;services.execute(()->{List<ModuleDescriptor> result=new ArrayList<>();for(ModuleDescriptor module:services.catalog().list())if(module.isActive()&&module.getType()==ModuleType.BIBLE)result.add(module);return result;},modules->{if(!activity.isCurrent(generation)||saving)return;if(modules.isEmpty()){activity.feedback(AppText.get(R.string.ui_installez_une_bible_depuis_modules_pour_ajouter_un_verset_c791997));return;}if(modules.size()==1){openReferenceInput(modules.get(0));return;}String[] labels=new String[modules.size()];int selected=-1;for(int i=0;i<modules.size();i++){labels[i]=modules.get(i).getAbbreviation();if(equal(modules.get(i).getId(),sourceModuleId))selected=i;}BibleChoiceSheet.showModules(activity,AppText.get(R.string.ui_traduction_du_verset_4f90c0b),labels,modules,selected,true,index->openReferenceInput(modules.get(index)));},e->{if(activity.isCurrent(generation))activity.feedback(AppText.get(R.string.ui_les_traductions_ne_sont_pas_disponibles_e8507ca));});}
    /**
     * Parsing runs on the main thread and only marks the field on syntax errors. Existence checks
     * and labelling run in the background with the add button disabled to prevent double
     * submission. A range already linked to the same module is refused, and the dialog closes only
     * after a link is added.
     */
    private void openReferenceInput(ModuleDescriptor module){services.execute(()->services.modules().books(module.getId()),books->{if(!activity.isCurrent(generation)||saving)return;LinearLayout content=BibleUi.column(activity);content.setPadding(dp(22),dp(4),dp(22),dp(8));content.addView(BibleUi.text(activity,module.getAbbreviation(),12,0xff70758d));EditText reference=input(AppText.get(R.string.ui_jean_3_16_ou_jean_3_1618_beb0d7a),false);reference.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);content.addView(reference,new LinearLayout.LayoutParams(-1,dp(54)));TextView help=BibleUi.text(activity,AppText.get(R.string.ui_saisissez_le_livre_le_chapitre_et_le_verset_1712397),12,0xff70758d);help.setPadding(0,dp(8),0,0);content.addView(help);AlertDialog dialog=new BibleDialog.Builder(activity).setTitle(AppText.get(R.string.ui_ajouter_un_verset_da571fe)).setView(content).setNegativeButton(AppText.get(R.string.ui_annuler_49ba329),null).setPositiveButton(AppText.get(R.string.ui_ajouter_87c57ed),null).create();dialog.setOnShowListener(shown->{Button add=dialog.getButton(AlertDialog.BUTTON_POSITIVE);add.setOnClickListener(v->{VerseRange range;try{range=parseReference(reference.getText().toString(),books,SqliteColumns.numbering(module));}catch(IllegalArgumentException invalid){reference.setError(AppText.get(R.string.ui_reference_invalide_exemple_jean_3_1618_67e96a5));return;}add.setEnabled(false);services.execute(()->{validateRange(module.getId(),range);return link(module.getId(),range,rangeLabel(module.getId(),range));},linked->{if(!activity.isCurrent(generation)||!dialog.isShowing())return;add.setEnabled(true);if(saving)return;for(int index=0;index<links.length();index++){JSONObject current=links.optJSONObject(index);if(current!=null&&sameLink(current,linked)){reference.setError(AppText.get(R.string.ui_ce_passage_est_deja_lie_a_la_note_7bec4d5));return;}}links.put(linked);renderLinks();changed();dialog.dismiss();}, failure->{if(!activity.isCurrent(generation)||!dialog.isShowing())return;add.setEnabled(true);reference.setError(failure.getMessage()==null?AppText.get(R.string.ui_ce_passage_nest_pas_disponible_dans_cette_traduction_22d5ede):failure.getMessage());});});});dialog.show();reference.requestFocus();dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);},e->{if(activity.isCurrent(generation))activity.feedback(AppText.get(R.string.ui_les_livres_de_cette_traduction_ne_sont_pas_disponibles_36fe4dd));});}
    /**
     * Parses the whole text first; if that fails, splits at the first hyphen, en dash or em dash
     * whose left side parses to a chapter and verse. The end may be a bare verse, "chapter:verse"
     * (also "." or ","), or a full reference. For example, if "John 3:16" parses, then "John
     * 3:16-18" gives end 3:18 and "John 3:16-4:2" gives end 4:2, both in the start book. Without a
     * dash the range is a single verse.
     */
    private static VerseRange parseReference(String value,List<Book> books,Numbering numbering){String text=value.trim();BiblePassagePickerSheet.ParsedInput start=BiblePassagePickerSheet.parseReference(text,books);String endText=null;if(start==null)for(int index=0;index<text.length();index++){char current=text.charAt(index);if(current=='-'||current=='–'||current=='—'){BiblePassagePickerSheet.ParsedInput parsedStart=BiblePassagePickerSheet.parseReference(text.substring(0,index).trim(),books);if(parsedStart!=null&&parsedStart.chapter>=1&&parsedStart.verse>=1){start=parsedStart;endText=text.substring(index+1).trim();break;}}}if(start==null||start.chapter<1||start.verse<1)throw new IllegalArgumentException();VerseRef first=new VerseRef(numbering,start.book.getBookNumber(),start.chapter,start.verse),end=first;if(endText!=null){if(endText.matches("\\d{1,3}"))end=new VerseRef(numbering,start.book.getBookNumber(),start.chapter,Integer.parseInt(endText));else if(endText.matches("\\d{1,3}\\s*[:.,]\\s*\\d{1,3}")){String[] parts=endText.split("\\s*[:.,]\\s*");end=new VerseRef(numbering,start.book.getBookNumber(),Integer.parseInt(parts[0]),Integer.parseInt(parts[1]));}else{BiblePassagePickerSheet.ParsedInput parsedEnd=BiblePassagePickerSheet.parseReference(endText,books);if(parsedEnd==null||parsedEnd.chapter<1||parsedEnd.verse<1)throw new IllegalArgumentException();end=new VerseRef(numbering,parsedEnd.book.getBookNumber(),parsedEnd.chapter,parsedEnd.verse);}}return new VerseRange(first,end);}
    /**
     * Throws IOException with a user-facing message, which openReferenceInput shows as the field
     * error; the module must still exist, be active and be a Bible.
     */
    private void validateRange(String moduleId,VerseRange range)throws IOException{ModuleDescriptor module=services.catalog().get(moduleId);if(module==null||!module.isActive()||module.getType()!=ModuleType.BIBLE)throw new IOException(AppText.get(R.string.ui_cette_traduction_nest_plus_disponible_fe9b923));
        // Both the start and the end chapter are looked up in the start book's chapter list before
        // the individual verses are checked.
        List<Integer> chapters=services.modules().chapters(moduleId,range.getStart().getBookNumber());if(!chapters.contains(range.getStart().getChapter())||!chapters.contains(range.getEnd().getChapter()))throw new IOException(AppText.get(R.string.ui_ce_chapitre_nexiste_pas_dans_cette_traduction_243dcdf));if(!hasVerse(moduleId,range.getStart())||!hasVerse(moduleId,range.getEnd()))throw new IOException(AppText.get(R.string.ui_ce_verset_nexiste_pas_dans_cette_traduction_ac4a2eb));}
    /**
     * Loads the whole chapter and scans for the verse number, so a missing verse returns false and
     * storage failures surface as IOException.
     */
    private boolean hasVerse(String moduleId,VerseRef requested)throws IOException{List<Verse> verses=services.modules().chapter(moduleId,requested.getBookNumber(),requested.getChapter());for(Verse verse:verses)if(verse.getRef().getVerse()==requested.getVerse())return true;return false;}
    /**
     * Rebuilds every chip from links; a link without a label shows book chapter:verse numbers.
     * Each remove button captures its index and builds a new array without that entry. The chip
     * width is a fixed allowance plus the measured label, capped at 280 dp, and the row is hidden
     * when there are no links.
     */
    private void renderLinks(){chips.removeAllViews();for(int index=0;index<links.length();index++){JSONObject l=links.optJSONObject(index);if(l==null)continue;String label=l.optString("label","");if(label.isEmpty())label=l.optInt("book")+" "+l.optInt("chapter")+":"+l.optInt("verse");LinearLayout chip=BibleUi.row(activity);chip.setGravity(Gravity.CENTER_VERTICAL);chip.setPadding(dp(11),0,dp(2),0);chip.setBackground(BibleUi.rounded(activity,0xfff0edff,15));chip.addView(new BibleIconView(activity,"book",BibleUi.textColor(activity,0xff493bd5)),new LinearLayout.LayoutParams(dp(17),dp(17)));TextView text=BibleUi.text(activity,label,12,0xff493bd5);text.setSingleLine(true);text.setEllipsize(TextUtils.TruncateAt.END);text.setPadding(dp(7),0,0,0);chip.addView(text,new LinearLayout.LayoutParams(0,-2,1));int id=index;chip.addView(BibleUi.iconButton(activity,"close",AppText.get(R.string.ui_retirer_c3dfc6b)+label+AppText.get(R.string.ui_de_la_note_3b04b3c),()->{if(loading||saving)return;JSONArray remaining=new JSONArray();for(int position=0;position<links.length();position++)if(position!=id)remaining.put(links.opt(position));links=remaining;renderLinks();changed();}),new LinearLayout.LayoutParams(dp(40),dp(40)));int width=Math.min(dp(280),dp(93)+Math.round(text.getPaint().measureText(label)));chips.addView(chip,new ViewGroup.LayoutParams(width,dp(40)));}chips.setVisibility(links.length()==0?View.GONE:View.VISIBLE);}
    /**
     * Flow layout: chips are placed left to right with 7 dp gaps and wrap to a new line when the
     * next chip would pass the available width, with no wrap for a line's first chip. onMeasure
     * and onLayout use the same rule, so the measured height matches the placement; each chip is
     * clamped to the available width and fixed at 40 dp high.
     */
    private final class LinkChipsLayout extends ViewGroup { LinkChipsLayout(){super(activity);} @Override protected void onMeasure(int wSpec,int hSpec){int width=MeasureSpec.getSize(wSpec),available=Math.max(1,width-getPaddingLeft()-getPaddingRight()),x=0,y=getPaddingTop(),line=0;for(int index=0;index<getChildCount();index++){View chip=getChildAt(index);chip.measure(MeasureSpec.makeMeasureSpec(Math.min(available,chip.getLayoutParams().width),MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(dp(40),MeasureSpec.EXACTLY));if(x>0&&x+chip.getMeasuredWidth()>available){y+=line+dp(7);x=0;line=0;}x+=chip.getMeasuredWidth()+dp(7);line=Math.max(line,chip.getMeasuredHeight());}setMeasuredDimension(width,resolveSize(y+line+getPaddingBottom()+dp(7),hSpec));} @Override protected void onLayout(boolean changed,int l,int t,int r,int b){int limit=r-l-getPaddingLeft()-getPaddingRight(),x=0,y=getPaddingTop(),line=0;for(int index=0;index<getChildCount();index++){View chip=getChildAt(index);if(x>0&&x+chip.getMeasuredWidth()>limit){y+=line+dp(7);x=0;line=0;}chip.layout(getPaddingLeft()+x,y,getPaddingLeft()+x+chip.getMeasuredWidth(),y+chip.getMeasuredHeight());x+=chip.getMeasuredWidth()+dp(7);line=Math.max(line,chip.getMeasuredHeight());}}}
    /**
     * Stores both ends of the range plus the numbering name, so range() can rebuild it; a null
     * module is stored as JSON null.
     */
    private JSONObject link(String moduleId,VerseRange range,String label)throws JSONException{VerseRef start=range.getStart(),end=range.getEnd();JSONObject json=new JSONObject();json.put("moduleId",moduleId==null?JSONObject.NULL:moduleId);json.put("numbering",start.getNumbering().name());json.put("book",start.getBookNumber());json.put("chapter",start.getChapter());json.put("verse",start.getVerse());json.put("endBook",end.getBookNumber());json.put("endChapter",end.getChapter());json.put("endVerse",end.getVerse());json.put("label",label);return json;}
    /**
     * A single verse shows one label, a range within one chapter appends only the end verse after
     * an en dash, and other ranges append the full end label. If labels are unavailable, the
     * fallback is numeric, for example "43 3:16–3:18".
     */
    private String rangeLabel(String moduleId,VerseRange range){try{String start=services.referenceLabel(moduleId,range.getStart());return range.getStart().equals(range.getEnd())?start:start+(range.getStart().getChapter()==range.getEnd().getChapter()?"–"+range.getEnd().getVerse():" – "+services.referenceLabel(moduleId,range.getEnd()));}catch(IOException unavailable){return range.getStart().getBookNumber()+" "+range.getStart().getChapter()+":"+range.getStart().getVerse()+(range.getStart().equals(range.getEnd())?"":"–"+range.getEnd().getChapter()+":"+range.getEnd().getVerse());}}
    /**
     * Missing end fields default to the start, so a link written with only a start is read as a
     * single verse; an unknown numbering name throws IllegalArgumentException.
     */
    private static VerseRange range(JSONObject json)throws JSONException{Numbering numbering=Numbering.valueOf(json.getString("numbering"));VerseRef start=new VerseRef(numbering,json.getInt("book"),json.getInt("chapter"),json.getInt("verse"));return new VerseRange(start,new VerseRef(numbering,json.optInt("endBook",start.getBookNumber()),json.optInt("endChapter",start.getChapter()),json.optInt("endVerse",start.getVerse())));}
    /**
     * Module ids are compared after nullable(), because optString on a JSON null yields the text
     * "null"; unreadable links never match.
     */
    private static boolean sameLink(JSONObject left,JSONObject right){try{return equal(nullable(left.optString("moduleId",null)),nullable(right.optString("moduleId",null)))&&sameRange(range(left),range(right));}catch(JSONException | IllegalArgumentException invalid){return false;}}
    /**
     * Order-sensitive and null-rejecting, so reordered links or a missing array count as different
     * from the stored note.
     */
    private static boolean arraysEqual(JSONArray left,JSONArray right){if(left==null||right==null||left.length()!=right.length())return false;for(int index=0;index<left.length();index++){JSONObject current=left.optJSONObject(index),expected=right.optJSONObject(index);if(current==null||expected==null||!sameLink(current,expected))return false;}return true;}
    /**
     * Two ranges match only when both ends are equal; a null on either side never matches.
     */
    private static boolean sameRange(VerseRange left,VerseRange right){return left!=null&&right!=null&&left.getStart().equals(right.getStart())&&left.getEnd().equals(right.getEnd());}

    /**
     * Converts density-independent pixels to pixels through BibleUi.
     */
    private int dp(int value){return BibleUi.dp(activity,value);}
    /**
     * A null source yields an empty array, and an unparsable array becomes
     * IllegalArgumentException.
     */
    private static JSONArray copy(JSONArray source){if(source==null)return new JSONArray();try{return new JSONArray(source.toString());}catch(JSONException invalid){throw new IllegalArgumentException("Invalid linked verses",invalid);}}
    /**
     * Carries the background load result to the main thread; missingNoteId is set only for an
     * orphaned note.
     */
    private static final class Loaded {final Note note;final JSONObject draft;final JSONArray links;final String missingNoteId;Loaded(Note note,JSONObject draft,JSONArray links,String missingNoteId){this.note=note;this.draft=draft;this.links=links;this.missingNoteId=missingNoteId;}}
    /**
     * Save is enabled only for an existing note or when the title, body or links have content, and
     * it is dimmed to 55 % opacity otherwise; this is recomputed only when setEnabled is called.
     */
    private void setEnabled(boolean enabled){if(title==null)return;title.setEnabled(enabled);body.setEnabled(enabled);if(themeField!=null)themeField.setEnabled(enabled);addVerseButton.setEnabled(enabled);saveButton.setEnabled(enabled&&(previousNote!=null||title.length()>0||body.length()>0||links.length()>0));saveButton.setAlpha(saveButton.isEnabled()?1f:.55f);}
    private TextView fieldLabel(String value){TextView text=BibleUi.text(activity,value,13,0xff111111);text.setTypeface(BibleUi.sans(activity,500));text.setPadding(0,0,0,dp(9));return text;}
    /**
     * The serif flag selects the multi-line body style; view state saving is turned off, so the
     * text comes only from load() and never from automatic view restoration.
     */
    private EditText input(String hint,boolean serif){EditText field=new EditText(activity);field.setHint(hint);field.setTextSize(serif?17:15);field.setTypeface(serif?BibleUi.serif(activity,400):BibleUi.sans(activity,400));field.setTextColor(BibleUi.textColor(activity,0xff111111));field.setHintTextColor(BibleUi.textColor(activity,0xff70758d));field.setGravity(serif?Gravity.TOP|Gravity.START:Gravity.CENTER_VERTICAL|Gravity.START);field.setSingleLine(!serif);field.setInputType((serif?InputType.TYPE_TEXT_FLAG_MULTI_LINE:0)|InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);field.setPadding(dp(14),dp(13),dp(14),dp(13));field.setBackground(BibleUi.rounded(activity,0xfff7f8fc,16));field.setSaveEnabled(false);if(serif)field.setLineSpacing(dp(4),1);return field;}
    /**
     * Loads the draft stored under the note's own key. A mismatched or unversioned one throws,
     * leaving the load failed. The stored one wins when its draftSavedAt is at least the
     * workspace's, with ties going to it, or when it is dirty and not behind in revision while the
     * workspace is clean.
     */
    private JSONObject canonicalDraft(String id,JSONObject workspace)throws Exception{if(id==null)return workspace;String raw=services.drafts().load(draftKey("note:"+id));if(raw==null)return workspace;JSONObject persisted=new JSONObject(raw);if(persisted.optInt("studyNoteEditor")!=1||!id.equals(persisted.optString("noteId")))throw new IOException(AppText.get(R.string.ui_le_brouillon_de_cette_note_est_invalide_il_reste_conserve_c35d92b));if(workspace==null)return persisted;boolean persistedIsNewer=persisted.optLong("draftSavedAt")>=workspace.optLong("draftSavedAt")||(persisted.optBoolean("dirty",true)&&!workspace.optBoolean("dirty",true)&&persisted.optLong("revision")>=workspace.optLong("revision"));return persistedIsNewer?persisted:workspace;}
    /**
     * Writes to the editor's own key and mirrors it under the note's own key. The mirror check
     * skips both writes when the stored copy is dirty, at least as new in revision, and either the
     * candidate is clean or the stored copy has a later draft time. This keeps a clean copy from
     * overwriting another pending edit.
     */
    private void writeDraft(String id,String payload)throws IOException{String authority=id==null?null:draftKey("note:"+id);if(authority!=null&&!draftId.equals(authority)){String raw=services.drafts().load(authority);if(raw!=null){try{JSONObject existing=new JSONObject(raw),candidate=new JSONObject(payload);if(existing.optBoolean("dirty",true)&&existing.optLong("revision")>=candidate.optLong("revision")&&(!candidate.optBoolean("dirty",true)||existing.optLong("draftSavedAt")>candidate.optLong("draftSavedAt")))return;}catch(JSONException invalid){throw new IOException(AppText.get(R.string.ui_le_brouillon_existant_reste_conserve_3cc8f99),invalid);}}}services.drafts().save(draftId,payload);if(authority!=null&&!draftId.equals(authority))services.drafts().save(authority,payload);}
    /**
     * Version marker 1 is what load() and canonicalDraft() check; noteThemeId is read from the
     * field, not from a parameter.
     */
    private JSONObject draftJson(String id,long expectedRevision,long acceptedSavedAt,long createdDraftAt,boolean pending,String noteTitle,String noteText,JSONArray noteLinks,String folder,CarnetAppearanceSheet.Appearance appearance)throws JSONException{JSONObject result=new JSONObject();result.put("studyNoteEditor",1);result.put("noteId",id==null?JSONObject.NULL:id);result.put("revision",expectedRevision);result.put("savedAt",acceptedSavedAt);result.put("draftSavedAt",createdDraftAt);result.put("dirty",pending);result.put("title",noteTitle);result.put("body",noteText);result.put("links",copy(noteLinks));result.put("folder",folder);result.put("noteThemeId",noteThemeId);result.put("cardStyle",appearance.style);result.put("cardColor",appearance.color);result.put("cardIcon",appearance.icon);return result;}
    /**
     * Counts code points, so a character outside the Basic Multilingual Plane counts once. Above
     * 2000 only the colour and the spoken description change, and the text is never cut.
     */
    private void updateCounter(){if(body==null||counter==null)return;String value=body.getText().toString();int length=value.codePointCount(0,value.length());counter.setText(length+"/2000");counter.setTextColor(BibleUi.textColor(activity,length>2000?0xffb77834:0xff70758d));counter.setContentDescription(length+AppText.get(R.string.ui_caracteres_repere_de_longueur_2000_caracteres_de507c9)+(length>2000?AppText.get(R.string.ui_votre_texte_est_conserve_integralement_bf46095):""));}
    /**
     * A clean note with an id shows its note save time; anything else shows the draft time. Zero
     * shows the no-save-yet message, and times are formatted as HH:mm in the display locale.
     */
    private void updateStatus(){if(loading||saving||loadFailed)return;if(orphaned){statusTitle.setText(AppText.get(R.string.ui_note_supprimee_brouillon_conserve_8f0c9d4));statusDetail.setText(AppText.get(R.string.ui_vous_pouvez_lenregistrer_comme_une_nouvelle_note_ce1fc52));return;}statusTitle.setText(AppText.get(!dirty&&noteId!=null?R.string.ui_enregistre_b5e5270:R.string.ui_brouillon_57d2d7a));long lastSave=!dirty&&noteId!=null?savedAt:draftSavedAt;statusDetail.setText(lastSave>0?AppText.get(R.string.ui_derniere_sauvegarde_c7638c9)+new SimpleDateFormat("HH:mm",AppLanguage.displayLocale()).format(new Date(lastSave)):AppText.get(R.string.ui_aucune_sauvegarde_pour_le_moment_8291a60));}
    /**
     * Versioned prefix plus identity hashed into a name-based UUID; equal identities always map to
     * the same key.
     */
    private static String draftKey(String identity){return UUID.nameUUIDFromBytes(("study-note-editor-v1:"+identity).getBytes(StandardCharsets.UTF_8)).toString();}
    /**
     * Treats null, empty and the literal text "null" as absent, matching how optString reports
     * JSON null.
     */
    private static String nullable(String value){return value==null||value.isEmpty()||"null".equals(value)?null:value;}
    /**
     * Null-safe equality: two nulls are equal, null and a value are not.
     */
    private static boolean equal(Object left,Object right){return left==null?right==null:left.equals(right);}
    /**
     * Carries the saved note plus the non-fatal link and draft-copy errors back to the main
     * thread.
     */
    private static final class Saved {final Note note;final Exception linksError,draftError;Saved(Note note,Exception linksError,Exception draftError){this.note=note;this.linksError=linksError;this.draftError=draftError;}}
}
