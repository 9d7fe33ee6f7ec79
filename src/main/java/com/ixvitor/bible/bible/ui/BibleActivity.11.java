package com.ixvitor.bible.bible.ui;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import com.ixvitor.bible.bible.data.ModuleShareFile;
import com.ixvitor.bible.bible.format.ModuleName;
import com.ixvitor.bible.bible.importer.CollisionPolicy;
import com.ixvitor.bible.bible.importer.NoteExport;
import com.ixvitor.bible.bible.model.CommentaryEntry;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.Note;
import com.ixvitor.bible.bible.model.SearchHit;
import com.ixvitor.bible.bible.model.SearchScope;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.sync.BibleModuleSyncLock;
import com.ixvitor.bible.bible.text.VerseTextParser;
import com.ixvitor.bible.i18n.AppText;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONObject;

/**
 * Single activity that holds the navigation state for every screen: showRoute switches between
 * named routes such as "study", "editor", "article" and "modules", and those screens read the
 * fields below back through the accessors. Background work goes through services.execute, which
 * takes a worker, a success callback and an error callback. Most callbacks capture a generation
 * first and check isCurrent, so a result that arrives after the user has moved on is dropped.
 */
public final class BibleActivity extends AppCompatActivity {
  /**
   * Draft id and metadata are always set and cleared together: beginNoteSession fills them from
   * EditorDraftRegistry.restore, and clearEditor resets them to null.
   */
  private String activeDraftId;
  private ReaderState.DraftMetadata activeDraftMetadata;
  /**
   * Session string from importJobs().prepare, or the session given to commitImport; it is set
   * before the "modules" route is shown.
   */
  private String activeImportSession;
  /**
   * Panel shown on the study route, such as "note" or "compare"; openStudyPage and
   * changeStudySelection map their argument through studyPanel.
   */
  private String activePanel;
  /**
   * Set only when a search hit opens the article; showRawArticle clears it, and articleHit() then
   * falls back to articleIdentity.
   */
  private SearchHit articleHit;
  private ReaderState.ArticleIdentity articleIdentity;
  private String articleModuleId;
  private VerseRef articlePosition;
  private String articleRawHtml;
  private String articleSourceModuleId;
  private String articleTopic;
  private Note editorInitialNote;
  private String editorModuleId;
  private String editorNoteId;
  private VerseRef editorPosition;
  private VerseRange editorRange;
  /**
   * Uri of the import being prepared; it is cleared when the latest request succeeds or fails, but
   * not when a superseded request finishes.
   */
  private Uri incomingModuleShareUri;
  private BibleLinkRouter linkRouter;
  /**
   * Incremented by every startImport call; each callback compares its own captured value so that
   * only the newest request changes state.
   */
  private long moduleImportRequest;
  private ActivityResultLauncher<String[]> modulePicker;
  private ActivityResultLauncher<Intent> noteExporter;
  private ActivityResultLauncher<String[]> notePicker;
  /**
   * Path of a prepared export file that waits for the document picker; finishNoteExport reads it
   * once and resets it to null.
   */
  private String pendingExportNotePath;
  private String readerModuleId;
  private VerseRef readerPosition;
  private BibleServices services;
  private String studyModuleId;
  private String studyNoteId;
  private List<VerseRange> studyNoteRanges;
  private String studyNoteSourceLinks;
  private VerseRange studyRange;
  /**
   * Route to return to when leaving the study screen, such as "bible" or the route that was active
   * when openNote ran.
   */
  private String studyReturnRoute;
  /**
   * A word query kept only for the "resources" and "lexicon" panels; opening any other panel
   * clears it.
   */
  private String studyWordQuery;
  /**
   * True only during the showRoute call inside showRawArticle.
   */
  private boolean suppressWorkspaceSnapshot;
  private String route = "home";
  /**
   * Counter captured by showCommentaryEntry and openSearchHit before their background work; the
   * callbacks pass the captured value to isCurrent and drop their result when it no longer
   * matches.
   */
  private final AtomicLong renderGeneration = new AtomicLong();

  /**
   * A null or empty list is ignored. The list is copied, and its first range sets both the study
   * range and the reader position: for [John 3:16, Romans 5:8], studyRange becomes John 3:16.
   * Leftover source links and note id are cleared so the note panel shows only these references.
   */
  public void showStudyNoteReferences(String moduleId, List<VerseRange> ranges) {
    if (ranges == null || ranges.isEmpty()) return;
    studyNoteSourceLinks=null; studyNoteRanges = new ArrayList<>(ranges); studyModuleId = moduleId; studyRange = ranges.get(0); readerPosition = studyRange.getStart(); activePanel = "note"; studyNoteId = null; studyReturnRoute = "bible"; showRoute("study", false);
  }
  String studyNoteId() { return studyNoteId; }
  void setStudyNoteId(String id) { studyNoteId = id; }
  /**
   * queryOrNoteId is always stored as studyNoteId, whichever of the two it is, and only the two
   * word panels keep the previous studyWordQuery.
   */
  void openStudyPage(String value, String queryOrNoteId) { activePanel = studyPanel(value); if (!"resources".equals(activePanel) && !"lexicon".equals(activePanel)) studyWordQuery = null; studyNoteId = queryOrNoteId; showRoute("study", false); }
  /**
   * A null range leaves readerPosition where it was, but studyRange is still set to null.
   */
  void changeStudySelection(String moduleId, VerseRange range, String value) {
    studyWordQuery = null; studyModuleId = moduleId; studyRange = range; studyNoteId = null; if (range != null) readerPosition = range.getStart();
    activePanel = studyPanel(value); showRoute("study", false);
  }

  /**
   * A single verse becomes a one-verse range whose start and end are both ref. A null ref keeps
   * readerPosition and passes a null range to the comparison.
   */
  public void showComparison(VerseRef ref) {
    if (ref != null) readerPosition = ref;
    showComparison(readerModuleId, ref == null ? null : new VerseRange(ref, ref));
  }
  public void showComparison(String baseModuleId, VerseRange range) {
    // Note ranges, source links and note id are cleared so that the compare panel does not carry
    // state from a previously shown study note.
    studyWordQuery=null; studyNoteRanges=null; studyNoteSourceLinks=null; studyRange = range; studyModuleId = baseModuleId; studyNoteId = null;
    activePanel = "compare"; studyReturnRoute = "bible"; showRoute("study", false);
  }
  public void editNote(String noteId, String moduleId, VerseRef ref) {
    editNoteRange(noteId, moduleId, ref == null ? null : new VerseRange(ref, ref));
  }

  /**
   * The current draft is kept when its note id equals noteId. Objects.equals treats two nulls as
   * equal, so a new unsaved note reuses a draft started for a new note. In every other case the
   * draft state is dropped and the registry is asked to restore the draft for noteId.
   */
  private void beginNoteSession(String noteId) {
    if (activeDraftMetadata == null || !Objects.equals(noteId, activeDraftMetadata.getNoteId())) {
      activeDraftId = null;
      activeDraftMetadata = null;
      editorInitialNote = null;
      EditorDraftRegistry.Entry restored = EditorDraftRegistry.restore(this, noteId);
      if (restored != null) {
        activeDraftId = restored.id;
        activeDraftMetadata = restored.metadata;
      }
    }
  }

  public void editNoteRange(String noteId, String moduleId, VerseRange range) {
    beginNoteSession(noteId);
    // Cleared here because only editNote(Note) supplies a preloaded note; with a null value the
    // editor depends on the id and reference fields.
    editorInitialNote = null;
    // Without any target, reopen the reference of the restored draft.
    if (noteId == null && moduleId == null && range == null && activeDraftMetadata != null) {
      moduleId = activeDraftMetadata.getModuleId();
      range = activeDraftMetadata.getRange();
    }
    editorNoteId = noteId; editorModuleId = moduleId; editorRange = range;
    // The position is always the start of the range, or null when there is no range.
    editorPosition = range == null ? null : range.getStart();
    showRoute("editor", true);
  }
  /**
   * A null note falls through to the all-null editNoteRange call, which can reopen the restored
   * draft's reference.
   */
  public void editNote(Note note) {
    if (note == null) { editNote(null, null, null); return; }
    beginNoteSession(note.getId());
    editorInitialNote = note; editorNoteId = note.getId(); editorModuleId = note.getModuleId();
    editorRange = note.getRange(); editorPosition = note.getRef(); showRoute("editor", true);
  }
  public String editorNoteId() { return editorNoteId; }
  public String editorModuleId() { return editorModuleId; }
  public VerseRef editorPosition() { return editorPosition; }
  /**
   * Setting a reference collapses the range to a single verse, so any earlier multi-verse range is
   * lost.
   */
  public void setEditorReference(String moduleId, VerseRef position) {
    editorModuleId = moduleId;
    editorPosition = position;
    editorRange = position == null ? null : new VerseRange(position, position);
  }
  public VerseRange editorRange() {
    // When only a position is known, a one-verse range is built from it on each call. The result
    // is null only when both fields are null.
    return editorRange == null && editorPosition != null ? new VerseRange(editorPosition, editorPosition) : editorRange;
  }
  public Note editorInitialNote() { return editorInitialNote; }
  public void clearEditor() {
    // The registry entry is forgotten before the fields are cleared, because the note id comes
    // from activeDraftMetadata.
    if (activeDraftMetadata != null) EditorDraftRegistry.forget(this, activeDraftMetadata.getNoteId(), activeDraftId);
    editorNoteId = null; editorModuleId = null; editorPosition = null; editorRange = null; editorInitialNote = null;
    activeDraftId = null; activeDraftMetadata = null;
  }
  /**
   * Accepts any MIME type.
   */
  public void openModulePicker() { modulePicker.launch(new String[] { "*/*" }); }
  public void openNotesPicker() { notePicker.launch(new String[] {"text/plain", "text/*"}); }
  public void startImport(Uri uri) {
    if (uri == null) return;
    // Results of superseded import requests are ignored.
    long importGeneration = ++moduleImportRequest; long generation = navigationGeneration();
    incomingModuleShareUri = uri;
    services.execute(() -> services.importJobs().prepare(uri), session -> {
      // The session is dropped when the activity is finishing or destroyed, so no route change is
      // made on a dead activity.
      if (importGeneration != moduleImportRequest || isFinishing() || isDestroyed()) return;
      incomingModuleShareUri = null;
      activeImportSession = session.toString();
      if (isCurrent(generation)) showRoute("modules", true);
      else feedback(AppText.get(com.ixvitor.bible.R.string.ui_limport_est_pret_dans_bibliotheque_404761b));
    }, error -> { if (importGeneration == moduleImportRequest) { incomingModuleShareUri = null; if (isCurrent(generation))
      feedback(message(error, AppText.get(com.ixvitor.bible.R.string.ui_impossible_de_preparer_limport_5c4367e))); }});
  }
  /**
   * A message is shown at once because the copy is prepared in the background.
   */
  public void shareModule(ModuleDescriptor module) {
    if (module == null) return;
    feedback(AppText.get(com.ixvitor.bible.R.string.ui_preparation_du_module_a_partager_f4300da));
    services.execute(() -> {
      // When another install or transfer holds the sync lock, the IOException goes to the error
      // callback. The finally block releases the lock only after tryAcquire succeeded.
      if (!BibleModuleSyncLock.tryAcquire()) throw new IOException(AppText.get(com.ixvitor.bible.R.string.ui_une_installation_ou_un_transfert_de_module_est_en_cours_re_cb7424a));
      try { return ModuleShareFile.prepare(this, services.files(), module); }
      finally { BibleModuleSyncLock.release(); }
    }, copy -> {
      if (isFinishing() || isDestroyed()) return;
      try {
        // The authority must match the FileProvider declared for this package, or getUriForFile
        // throws IllegalArgumentException, which the catch below turns into a message.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", copy);
        Intent share = new Intent(Intent.ACTION_SEND)
            .setType("application/octet-stream")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, module.getOriginalFilename());
        // ClipData together with FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the
        // content uri.
        share.setClipData(ClipData.newUri(getContentResolver(), module.getOriginalFilename(), uri));
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share,
            AppText.get(com.ixvitor.bible.R.string.ui_partager_41bf076) + ModuleName.displayName(module.getOriginalFilename()) + " »"));
      } catch (RuntimeException exception) {
        feedback(message(exception, AppText.get(com.ixvitor.bible.R.string.ui_impossible_douvrir_le_partage_android_ef828cd)));
      }
    }, error -> feedback(message(error, AppText.get(com.ixvitor.bible.R.string.ui_impossible_de_preparer_le_module_a_partager_30f6db2))));
  }

  /**
   * After a successful import the notes screen is opened. There is no generation check, so this
   * navigation happens wherever the user is.
   */
  private void importNotes(Uri uri) {
    services.execute(() -> services.notesExchange().importText(uri, ""), note -> {
      feedback(AppText.get(com.ixvitor.bible.R.string.ui_note_importee_dans_le_carnet_6971076));
      openNotes();
    }, error -> feedback(message(error, AppText.get(com.ixvitor.bible.R.string.ui_impossible_dimporter_la_note_fb62249))));
  }
  /**
   * There is no generation check here either; a successful commit always records the session and
   * shows the modules route.
   */
  public void commitImport(String session, CollisionPolicy policy) {
    services.execute(() -> services.importJobs().commit(session, policy), importId -> {
      activeImportSession = session;
      showRoute("modules", true);
    }, error -> feedback(message(error, AppText.get(com.ixvitor.bible.R.string.ui_impossible_de_lancer_limport_d0c2eb4))));
  }
  public void openLibrary() { openModules(); }
  public void feedback(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }
  public void openFocusInterruptionSettings() {
    // The catch covers devices that have no screen for this settings action.
    try { startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)); }
    catch (Exception ignored) { feedback(AppText.get(com.ixvitor.bible.R.string.ui_ouvrez_les_reglages_android_pour_autoriser_ne_pas_deranger_d15feb0)); }
  }
  public void showArticle(String moduleId, VerseRef reference, String topic, String sourceModuleId) {
    openArticle(moduleId, reference, topic, sourceModuleId);
  }
  public String articleRawHtml() { return articleRawHtml; }
  /**
   * Search-hit articles return their stored hit; other articles build a hit from their identity,
   * or return null when there is no identity.
   */
  public SearchHit articleHit() {
    if (articleHit != null) return articleHit;
    return articleIdentity == null ? null : articleIdentity.toSearchHit();
  }
  public void showRawArticle(String moduleId, String html, String topic, VerseRef returnRef, String sourceModuleId) {
    // The snapshot is saved before any article field is overwritten, so it records the state that
    // is being left.
    saveActiveWorkspaceSnapshot();
    articleModuleId = moduleId;
    articlePosition = returnRef;
    articleTopic = topic;
    articleSourceModuleId = sourceModuleId;
    articleRawHtml = html;
    articleHit = null;
    // Raw articles get a topic identity that includes the return reference.
    articleIdentity = ReaderState.ArticleIdentity.topic(moduleId, topic, sourceModuleId, returnRef);
    suppressWorkspaceSnapshot=true;
    showRoute("article", true);
    suppressWorkspaceSnapshot=false;
  }
  public void showCommentaryEntry(String commentaryModuleId, CommentaryEntry entry, String topic, VerseRef reference, String sourceModuleId) {
    // The generation is read before the worker runs, so opening another screen meanwhile makes
    // isCurrent fail and the tab is not opened.
    long generation = renderGeneration.get();
    services.execute(() -> ReaderState.ArticleIdentity.commentaryEntry(
        commentaryModuleId, topic, sourceModuleId, reference, entry),
        identity -> {
          if (!isCurrent(generation)) return;
          openCommentaryTab(commentaryModuleId, topic, reference, identity,
              topic, sourceModuleId, entry.getRawHtml(), null);
        }, error -> { if (isCurrent(generation)) {
          feedback(AppText.get(com.ixvitor.bible.R.string.ui_le_commentaire_complet_na_pas_pu_etre_ouvert_6e98258)); }});
  }

  /**
   * Pairs the looked-up entry with its identity so the worker can return both as one result.
   */
  private static final class SearchArticle {
    final CommentaryEntry entry;
    final ReaderState.ArticleIdentity identity;
    SearchArticle(CommentaryEntry entry, ReaderState.ArticleIdentity identity) {
      this.entry = entry;
      this.identity = identity;
    }
  }

  private void showCommentarySearchHit(
      SearchHit hit, String html, String topic, ReaderState.ArticleIdentity identity) {
    openCommentaryTab(hit.getModuleId(), topic, hit.getRef(), identity, topic, hit.getModuleId(), html, hit);
  }
  public void openSearchHit(SearchHit hit) {
    // Only commentary hits can be opened; null hits and hits of other scopes get a message and no
    // background work.
    if (hit == null || hit.getScope() != SearchScope.COMMENTARY) {
      feedback(AppText.get(com.ixvitor.bible.R.string.ui_resultat_de_commentaire_indisponible_157a592));
      return;
    }
    long generation = renderGeneration.get();
    services.execute(() -> {
      CommentaryEntry entry = services.modules().commentaryEntry(hit);
      // A null entry means the hit no longer resolves, and the success callback reports that the
      // article is unavailable.
      return entry == null ? null : new SearchArticle(entry,
          ReaderState.ArticleIdentity.commentaryHit(hit, hit.getModuleId(), entry.getRawHtml()));
    }, article -> {
      if (!isCurrent(generation)) return;
      if (article == null) {
        feedback(AppText.get(com.ixvitor.bible.R.string.ui_cet_article_nest_plus_disponible_1eff576));
        return;
      }
      // The entry's marker is passed as the topic.
      showCommentarySearchHit(
          hit, article.entry.getRawHtml(), article.entry.getMarker(), article.identity);
    }, error -> { if (isCurrent(generation)) feedback(AppText.get(com.ixvitor.bible.R.string.ui_le_commentaire_complet_na_pas_pu_etre_ouvert_6e98258)); });
  }
  /**
   * Scans every profile item of type "NOTE" in order and returns the payload of the first whose id
   * matches. Null comes back both for an unknown id and for an item without a payload object.
   */
  public void openImportedNote(String id) {
    long generation = navigationGeneration();
    services.execute(() -> {
      for (JSONObject item : services.myBibleProfile().items("NOTE"))
        if (id.equals(item.optString("id"))) return item.optJSONObject("payload");
      return null;
    }, payload -> {
      if (!isCurrent(generation)) return;
      if (payload == null) {
        feedback(AppText.get(com.ixvitor.bible.R.string.ui_cette_note_importee_nexiste_plus_977eb9e));
        return;
      }
      TextView text = BibleUi.text(this, payload.optString("text"), 16, 0xFF111111);
      // Selectable so the user can copy parts of the note text.
      text.setTextIsSelectable(true);
      new BibleDialog.Builder(this)
          .setTitle(payload.optString("title", AppText.get(com.ixvitor.bible.R.string.ui_note_mybible_0407438)))
          .setView(BibleUi.scroll(this, text))
          .setPositiveButton(AppText.get(com.ixvitor.bible.R.string.ui_fermer_5ab4ec6), null).show();
    }, error -> feedback(AppText.get(com.ixvitor.bible.R.string.ui_la_note_importee_na_pas_pu_etre_ouverte_caf82b3)));
  }

  /**
   * The worker loads the note and checks whether any NOTE_LINKS payload has a matching noteId; the
   * two results travel as Object[] {Note, Boolean}. A linked note opens on the study note panel
   * and returns to the current route; an unlinked one opens in the editor.
   */
  public void openNote(String id) {
    long generation = navigationGeneration();
    services.execute(() -> {
      Note note = services.personal().note(id);
      boolean linked = false;
      for (JSONObject item : services.myBibleProfile().items("NOTE_LINKS")) {
        JSONObject payload = item.optJSONObject("payload");
        if (payload != null && id.equals(payload.optString("noteId"))) {
          linked = true;
          break;
        }
      }
      return new Object[] {note, linked};
    }, result -> {
      if (!isCurrent(generation)) return;
      Note note = (Note) result[0];
      if (note == null) {
        feedback(AppText.get(com.ixvitor.bible.R.string.ui_cette_note_nexiste_plus_f8e7a05));
      } else if (Boolean.TRUE.equals(result[1])) {
        studyReturnRoute = route; studyModuleId = note.getModuleId(); studyRange = note.getRange(); studyNoteId = note.getId();
        activePanel = "note"; showRoute("study", false);
      } else editNote(note);
    }, error -> feedback(AppText.get(com.ixvitor.bible.R.string.ui_la_note_na_pas_pu_etre_ouverte_cf98aeb)));
  }
  public void exportNote(String id) { loadNoteDocument(id, false); }
  public void shareNote(String id) { loadNoteDocument(id, true); }

  /**
   * rawText chooses the path: true shares the note as plain text, false offers the document export
   * formats.
   */
  private void loadNoteDocument(String id, boolean rawText) {
    services.execute(() -> services.personal().note(id), note -> {
      if (isFinishing() || isDestroyed()) return;
      if (note == null) feedback(AppText.get(com.ixvitor.bible.R.string.ui_cette_note_nexiste_plus_f8e7a05));
      else if (rawText) shareNoteText(note); else offerNoteDocument(note);
    }, error -> feedback(AppText.get(com.ixvitor.bible.R.string.ui_la_note_na_pas_pu_etre_lue_e2c3fcb)));
  }
  void shareNoteText(Note note) {
    // MyBible-format notes are parsed to their visible text, with book number 0 when the note has
    // no reference. Every other format is shared as its raw content.
    String text = note.getContentFormat() == Note.ContentFormat.MYBIBLE_TEXT
        ? VerseTextParser.parse(note.getRawContent(),
            note.getRef() == null ? 0 : note.getRef().getBookNumber(), java.util.Collections.emptyMap()).getVisibleText()
        : note.getRawContent();
    PlainTextShare.share(this, note.getTitle(), text);
  }
  /**
   * Runs in the background and ignores both the result and any error.
   */
  private void discardNoteExport(String path) {
    services.execute(() -> { services.notesExchange().discardPrepared(path); return null; },
        v -> {}, e -> {});
  }
  private void finishNoteExport(Uri target) {
    // The path is taken and reset before anything else, so a second picker result can never reuse
    // the same prepared file.
    String prepared = pendingExportNotePath; pendingExportNotePath = null;
    // A null target means no document was chosen, and the prepared file is discarded.
    if (prepared == null) return; if (target == null) { discardNoteExport(prepared); return; }
    services.execute(() -> { services.notesExchange().copyPrepared(prepared, target); return null; },
        result -> feedback(AppText.get(com.ixvitor.bible.R.string.ui_note_exportee_4ac378c)),
        error -> feedback(AppText.get(com.ixvitor.bible.R.string.note_export_failed)));
  }
  void offerNoteDocument(Note note) {
    // The chosen index is used directly on values(), so the labels must follow the declaration
    // order of NoteExport.Format.
    NoteExport.Format[] formats = NoteExport.Format.values();
    BibleChoiceSheet.show(this, AppText.get(com.ixvitor.bible.R.string.note_export_format),
        new String[] {"PDF", "DOCX", "TXT"}, -1, index -> {
          NoteExport.Format format = formats[index];
          services.execute(() -> services.notesExchange().prepare(note, format), file -> {
            // When the activity is already gone, the prepared file is discarded instead of being
            // left behind.
            if (isFinishing() || isDestroyed()) { discardNoteExport(file.getAbsolutePath()); return; }
            try {
              // The path is stored before launch so that finishNoteExport can find it. If launch
              // throws, the path is reset and the file discarded.
              pendingExportNotePath = file.getAbsolutePath();
              noteExporter.launch(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                  .addCategory(Intent.CATEGORY_OPENABLE).setType(format.mime).putExtra(Intent.EXTRA_TITLE, file.getName()));
            } catch (RuntimeException error) {
              pendingExportNotePath = null; discardNoteExport(file.getAbsolutePath());
              feedback(AppText.get(com.ixvitor.bible.R.string.note_export_failed));
            }
          }, error -> feedback(AppText.get(com.ixvitor.bible.R.string.note_export_failed)));
        });
  }
  /**
   * Accessors that the screens use to read the article state set by showRawArticle and by the
   * commentary paths.
   */
  public BibleLinkRouter linkRouter() { return linkRouter; }
  public String articleModuleId() { return articleModuleId; }
  public String articleTopic() { return articleTopic; }
  public String articleSourceModuleId() { return articleSourceModuleId; }
  public VerseRef articlePosition() { return articlePosition; }
  public ReaderState.ArticleIdentity articleIdentity() { return articleIdentity; }

}
