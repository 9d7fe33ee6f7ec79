/*
 * Shows one side pane of the tablet reader, which can display a Bible module, a lexicon, a
 * commentary or an atlas. The pane's kind decides which one, and its position lives in an
 * immutable TabletPaneState that saveState replaces and reports through onStateChanged. Every load
 * goes through services.executeIfCurrent: a producer does the work in the background and callbacks
 * handle the result. Each action bumps the volatile request counter, or biblePagingGeneration for
 * chapter paging, and a callback drops its result when its captured value is no longer current, so
 * only the newest action ever renders. In Bible mode up to three adjacent chapters share one
 * scroll body; neighbours are prefetched as the reader nears an edge and the far chapter is
 * trimmed. Scroll frames capture the visible verse, record it in state and report it to
 * onVerseVisible, while synchronizeScrollTo pushes positions in from the main reader. create must
 * run before any load, and destroy invalidates all pending work.
 */
package com.ixvitor.bible.bible.ui;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.SqliteColumns;
import com.ixvitor.bible.bible.link.LinkTarget;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.CommentaryEntry;
import com.ixvitor.bible.bible.model.DictionaryEntry;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.ParallelScrollAnchor;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.VerseMarkup;
import com.ixvitor.bible.bible.text.VerseTextParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONObject;

final class TabletParallelPane {
 /**
  * Upper bound on chapters kept in the body. When a prefetch pushes the count above it,
  * renderBible removes the chapter at the opposite end, but only if that chapter is fully out of
  * view, so four can stay loaded for a while.
  */
 private static final int MAX_LOADED_BIBLE_CHAPTERS=3;
 /**
  * Debounce for saving the scroll position. Each scroll frame reposts persistScrollState, so the
  * state is written 180 ms after the last frame rather than on every pixel of movement.
  */
 private static final long SCROLL_STATE_SAVE_DELAY_MS=180L;
 /**
  * Identity markers put on article text views. updateArticleAppearance compares tags by reference,
  * so these objects are how it finds the lexicon body (font size minus 2) and the commentary body
  * (font size minus 1).
  */
 private static final Object LEXICON_ARTICLE_TAG=new Object();
 private static final Object COMMENTARY_ARTICLE_TAG=new Object();
 private final BibleActivity activity;
 private final BibleServices services;
 private final ReaderScreen strongSupport;
 /**
  * Compared through activity.isCurrent in isCurrent, so a pane built for an earlier screen
  * generation stops acting on callbacks that arrive after the screen is rebuilt.
  */
 private final long generation;
 private final Handler handler=new Handler(Looper.getMainLooper());
 private final Consumer<ReaderState.TabletPaneState> onStateChanged;
 private final Consumer<String> onClose;
 private final BiConsumer<ParallelScrollAnchor,Book> onVerseVisible;
 private final VerseSelectionListener onVerseSelected;
 private final Runnable onStrongAvailabilityChanged;
 private final BiConsumer<ReaderState.TabletPaneState,Book> onActivated;
 /**
  * Immutable snapshot of the pane's position, never mutated in place. saveState and
  * updateVisibleReferenceState swap in a new instance, and loadBible captures the instance at
  * request time as its expected target.
  */
 private ReaderState.TabletPaneState state;
 /**
  * Verse currently shown by the main reader. It is the lookup key for commentaries and, when
  * parallel sync is on, the fallback book and chapter for Bible loads.
  */
 private VerseRef sourceReference;
 /**
  * Book from the main reader or from the last rendered chapter. It is used to find the same book
  * by name in another Bible, and its short name labels source references.
  */
 private Book mappingBook;
 private boolean strongAvailable;
 /**
  * True while a position pushed from elsewhere is being applied. Scroll frames raised during that
  * time neither report their anchor nor fire onActivated, so the position is not echoed back to
  * its sender.
  */
 private boolean applyingSynchronizedPosition;
 /**
  * Last verse for which the visible position was reported. onActivated fires only when the
  * captured verse differs from it, and loaders preset it so the first frame after a load stays
  * quiet.
  */
 private VerseRef lastReportedReference;
/**
 * Posted with a delay from processScrollFrame. The destroyed check keeps a save that is already
 * queued from running after destroy has persisted and torn down.
 */
private final Runnable persistScrollState=()->{
    if(this.destroyed){return;}
    persistCurrentScrollState();
};
private LinearLayout root;
 private LinearLayout header;
 private TextView moduleLabel;
 private TextView locationLabel;
 private TextView kindChip;
 private LinearLayout searchBox;
 private EditText search;
 private Runnable pendingSearch;
 private Runnable pendingSourceUpdate;
 private TextView status;
 private BibleReaderScrollView scroll;
 private LinearLayout body;
 /**
  * Monotonic action token. Every user-visible load increments it and captures the new value, and
  * results whose captured value no longer equals it are discarded. It is volatile so reads from
  * other threads see the latest increment.
  */
 private volatile long request;
 /**
  * Token for chapter prefetches only. Full loads and reuse also bump it, so a prefetch started
  * before a reload cannot append to the new content.
  */
 private volatile long biblePagingGeneration;
 private VerseRef lastCommentaryReference;
 /**
  * Last anchor received by synchronizeScrollTo, together with its source book. It is reapplied
  * after every full render so a late-arriving chapter lands on the synchronized verse; a user
  * touch or a module change clears it.
  */
 private ParallelScrollAnchor latestSyncAnchor;
 private Book latestSyncBook;
 /**
  * Chapter whose background load was started for synchronization. It suppresses duplicate requests
  * for the same chapter, and a later touch or local match bumps request to abandon that load.
  */
 private VerseRef pendingSyncReference;
 /**
  * Module, book, chapter and message of the last reported sync failure, so the same failure is
  * announced once until a sync succeeds.
  */
 private String lastSyncFailureKey;
 private boolean loadingBible;
 private boolean loadingNextBibleChapter;
 private boolean reachedBibleEnd;
 /**
  * Loaded chapter that contains the visible verse. The header, Strong refresh and word-mark
  * refresh follow it rather than the first or last chapter in the body.
  */
 private BiblePage currentBiblePage;
 /**
  * Chapters in the same top-to-bottom order as their views in body. Index 0 is the oldest chapter
  * and the last index is the newest, which the prefetch and trim logic rely on.
  */
 private final List<BiblePage> loadedBiblePages=new ArrayList<>();
 private Book currentBook;
 /**
  * Target set by centerReference. While it is set, synchronized anchors centre on this verse
  * instead of following the sender's fractional offset.
  */
 private Book navigationCenterBook;
 private VerseRef navigationCenterSource;
 private volatile boolean destroyed;
 /**
  * Cache of the module whose abbreviation is shown, so updateHeader touches the catalog only when
  * the module id changes.
  */
 private String headerModuleId;
 private String headerModuleName=com.ixvitor.bible.i18n.AppText.get(R.string.ui_choisir_un_module_6ac5f89);
 private TextView topicMore;
 private boolean updatingSearchText;
 private boolean loadingPreviousBibleChapter;
 private boolean reachedBibleBeginning;
 /**
  * Scroll offset and content height at the last prefetch check. A new check is skipped until the
  * scroll moves 96 dp or the content height changes, which stops repeated loads while the position
  * barely moves.
  */
 private int lastBiblePrefetchScrollY;
 private int lastBiblePrefetchContentHeight;
 private boolean hasBiblePrefetchScroll;
 /**
  * Coalesces scroll events into at most one processScrollFrame per animation frame.
  * pendingScrollWasSynchronized records whether the events in that batch came from a synchronized
  * scroll, because the flag may already be reset when the frame runs.
  */
 private boolean scrollFrameQueued;
 private boolean pendingScrollWasSynchronized;
 private final Runnable scrollFrame=this::processScrollFrame;
 /**
  * Viewport to restore after the next Bible render of the matching module, consumed once by
  * restoreThemeViewport.
  */
 private ReaderStudyReturnPosition themeReturnPosition;
 private boolean themeReturnActive;
 TabletParallelPane(BibleActivity activity,BibleServices services,ReaderScreen strongSupport,long generation,
 ReaderState.TabletPaneState state,VerseRef sourceReference,Book mappingBook,
 Consumer<ReaderState.TabletPaneState> onStateChanged,Consumer<String> onClose,
 BiConsumer<ParallelScrollAnchor,Book> onVerseVisible,VerseSelectionListener onVerseSelected,Runnable onStrongAvailabilityChanged,
 BiConsumer<ReaderState.TabletPaneState,Book> onActivated){
 this.activity=activity;
 this.services=services;
 this.strongSupport=strongSupport;
 this.generation=generation;
 this.state=state;
 this.sourceReference=sourceReference;
 this.mappingBook=mappingBook;
 this.onStateChanged=onStateChanged;
 this.onClose=onClose;
 this.onVerseVisible=onVerseVisible;
 this.onVerseSelected=onVerseSelected;
 this.onStrongAvailabilityChanged=onStrongAvailabilityChanged;
 this.onActivated=onActivated;
 }
 String getId(){
 return state.getId();
 }
 /**
  * Walks the rendered verse rows, which are tagged with their VerseRef, and returns
  * strongSupport's mapping for the first row that contains the screen point. Returns null for
  * non-Bible panes, before rendering, or when no row is hit.
  */
 VerseRef selectionReferenceAtScreenPoint(float x,float y){
 if(!isBible()||strongSupport==null||body==null||currentBook==null){return null;}
 for(int index=0;index<body.getChildCount();index++){
 View child=body.getChildAt(index);
 Object tag=child.getTag();
 if(tag instanceof VerseRef&&ContinuousVerseLayout.containsScreenPoint(child,x,y)){
 return strongSupport.selectionReferenceForParallel((VerseRef)tag,currentBook);
 }
 }
 return null;
 }
 /**
  * Builds the view tree in the order header, search box, status line, scroll body, then starts the
  * first load for the current kind. Every loader writes into status, body and scroll, so this must
  * run before any of them.
  */
 View create(){
 root=BibleUi.column(activity);
root.setBackground(BibleUi.rounded(activity,-131585,22));
 root.setClipToOutline(true);
 root.setElevation(BibleUi.dp(activity,1));
 header=BibleUi.row(activity);
 header.setGravity(Gravity.CENTER_VERTICAL);
header.setPadding(BibleUi.dp(activity,10),0,BibleUi.dp(activity,7),0);
header.setBackground(BibleUi.rounded(activity,BibleUi.background(activity),19));
 header.setMinimumHeight(BibleUi.dp(activity,48));
LinearLayout.LayoutParams headerParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
 headerParams.setMargins(BibleUi.dp(activity,6),BibleUi.dp(activity,6),BibleUi.dp(activity,6),BibleUi.dp(activity,5));
 root.addView(header,headerParams);
 HorizontalScrollView controlScroller=new HorizontalScrollView(activity);
 controlScroller.setHorizontalScrollBarEnabled(false);
 controlScroller.setFillViewport(false);
 LinearLayout controlRow=BibleUi.row(activity);
 controlScroller.addView(controlRow,new HorizontalScrollView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
 header.addView(controlScroller,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
 TextView kind=BibleUi.text(activity,kindLabel(state.getKind()),12,-9415937);
 kindChip=kind;
 kind.setTypeface(BibleUi.sans(activity,600));
 kind.setGravity(Gravity.CENTER);
 kind.setSingleLine(true);
 kind.setEllipsize(TextUtils.TruncateAt.END);
 kind.setMaxWidth(BibleUi.dp(activity,72));
 kind.setMinimumHeight(BibleUi.dp(activity,48));
 kind.setPadding(BibleUi.dp(activity,8),0,BibleUi.dp(activity,8),0);
 kind.setBackground(BibleUi.rounded(activity,-1778177,18));
 kind.setContentDescription(com.ixvitor.bible.i18n.AppText.get(R.string.ui_type_du_panneau_4851058)+kindLabel(state.getKind())+com.ixvitor.bible.i18n.AppText.get(R.string.ui_toucher_pour_changer_ade7f1f));
 // Tapping the kind chip opens the kind list. The kind only changes once a module of the new kind
 // is picked in chooseModule.
 kind.setOnClickListener(view->chooseKind());
 controlRow.addView(kind,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
 BibleUi.pressAnimation(kind);
 moduleLabel=BibleUi.text(activity,com.ixvitor.bible.i18n.AppText.get(R.string.ui_choisir_un_module_6ac5f89),13,-15658735);
 moduleLabel.setTypeface(BibleUi.sans(activity,500));
 moduleLabel.setSingleLine(true);
 moduleLabel.setEllipsize(TextUtils.TruncateAt.END);
moduleLabel.setPadding(BibleUi.dp(activity,9),0,BibleUi.dp(activity,5),0);
moduleLabel.setMinimumHeight(BibleUi.dp(activity,48));
 moduleLabel.setMinWidth(BibleUi.dp(activity,96));
 moduleLabel.setMaxWidth(BibleUi.dp(activity,180));
 controlRow.addView(moduleLabel,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
 moduleLabel.setOnClickListener(view->chooseModule(state.getKind()));
 BibleUi.pressAnimation(moduleLabel);
 locationLabel=BibleUi.text(activity,"",13,-9415937);
 locationLabel.setTypeface(BibleUi.sans(activity,600));
 locationLabel.setGravity(Gravity.CENTER);
 locationLabel.setSingleLine(true);
 locationLabel.setEllipsize(TextUtils.TruncateAt.END);
 locationLabel.setMinimumHeight(BibleUi.dp(activity,48));
 locationLabel.setMinWidth(BibleUi.dp(activity,80));
 locationLabel.setMaxWidth(BibleUi.dp(activity,240));
locationLabel.setPadding(BibleUi.dp(activity,7),0,BibleUi.dp(activity,7),0);
locationLabel.setBackground(BibleUi.rounded(activity,-1778177,18));
 controlRow.addView(locationLabel,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
 locationLabel.setOnClickListener(view->chooseBook());
 BibleUi.pressAnimation(locationLabel);
 // Closing is delegated to the owner with this pane's id; the pane does not tear itself down here.
 FrameLayout close=BibleUi.iconButton(activity,"close",com.ixvitor.bible.i18n.AppText.get(R.string.ui_fermer_ce_panneau_bcc42d8),()->onClose.accept(state.getId()));
LinearLayout.LayoutParams closeParams=new LinearLayout.LayoutParams(BibleUi.dp(activity,48),BibleUi.dp(activity,48));
 closeParams.leftMargin=BibleUi.dp(activity,4);
 header.addView(close,closeParams);
 // Called here so the search box is inserted into root between the header and the status line.
 buildLexiconSearch();
 status=BibleUi.text(activity,com.ixvitor.bible.i18n.AppText.get(R.string.ui_chargement_01cba1d),13,-9407091);
 status.setPadding(BibleUi.dp(activity,12),BibleUi.dp(activity,3),BibleUi.dp(activity,12),BibleUi.dp(activity,3));
 status.setGravity(Gravity.CENTER_VERTICAL);
status.setMinimumHeight(BibleUi.dp(activity,34));
 root.addView(status,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
 body=new ContinuousVerseLayout(activity);
 scroll=new BibleReaderScrollView(activity);
 scroll.enableRebasedFling();
 scroll.addView(body);
 scroll.setVerticalScrollBarEnabled(false);
 scroll.setFillViewport(true);
 scroll.setClipToPadding(false);
 // Ignores horizontal-only changes and changes made by centring. Events are merged into one posted
 // frame, and the synchronized flag is captured now because it may be restored before that frame
 // runs.
 scroll.setOnScrollChangeListener((view,x,y,oldX,oldY)->{
 if(y==oldY||scroll.isCentering()){return;}
 pendingScrollWasSynchronized=applyingSynchronizedPosition;
 if(scrollFrameQueued){return;}
 scrollFrameQueued=true;
 scroll.postOnAnimation(scrollFrame);
 });
 // A touch takes precedence over synchronization. It abandons an in-flight sync load by bumping
 // request (only when one is pending), drops stored anchors so a late one cannot yank the view,
 // resets the prefetch throttle and makes this pane the active context.
 scroll.setOnUserTouch(()->{
 hasBiblePrefetchScroll=false;
 if(pendingSyncReference!=null){request++;}
 latestSyncAnchor=null;
latestSyncBook=null;
 pendingSyncReference=null;
 if(isBible()&&strongSupport!=null){strongSupport.onTabletPaneTouched(state.getId());}
 activateHeaderContext();
 });
 // Weight 1 with zero height makes the scroll area take all height left below the header, search
 // box and status line.
 root.addView(new ReaderSelectionHost(activity,scroll),new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
 updateHeader();
 updateSearchVisibility();
 // Dictionary-style kinds either reopen the saved topic or list topics for the saved query; other
 // kinds load a Bible or a commentary.
 if(usesDictionarySearch(state.getKind())){
 if(state.getTopic()!=null){
 if("map".equals(state.getKind())){loadMapEntry(state.getTopic());}
 else{loadDictionaryEntry(state.getTopic());}
 }
 else{loadTopics(state.getQuery());}
 }
 else if(isBible()){loadBible();} else{loadCommentary();}
 return root;
 }
 /**
  * Handles one coalesced scroll frame. It captures the verse 64 dp below the top (only for
  * user-driven Bible scrolls), switches currentBiblePage and the header when that verse is in
  * another loaded chapter, and records the verse in state. It then reposts the debounced save and
  * checks prefetching; only user scrolls report their anchor and check the top edge.
  */
 private void processScrollFrame(){
 scrollFrameQueued=false;
 // Skips frames while centring or while the content is being rebased, since positions are in flux
 // then; the next real scroll queues a new frame.
 if(!isCurrent()||scroll==null||body==null||scroll.isCentering()||scroll.isRebasingContent()){return;}
 boolean changedByProgrammaticLayout=pendingScrollWasSynchronized;
 pendingScrollWasSynchronized=false;
 int y=scroll.getScrollY();
 ParallelScrollAnchor capturedAnchor=!changedByProgrammaticLayout
 &&!applyingSynchronizedPosition&&isBible()?
 VerseScrollGeometry.capture(body,0,y,BibleUi.dp(activity,64)):null;
 VerseRef visibleAnchor=capturedAnchor==null?null:capturedAnchor.reference;
 BiblePage visiblePage=pageFor(visibleAnchor);
 if(visiblePage!=null&&visiblePage!=currentBiblePage){
 currentBiblePage=visiblePage;
 currentBook=visiblePage.book;
 updateHeader();
 }
 // Only a change in numbering, book, chapter or verse updates state, so small scrolls within one
 // verse do no work.
 if(visibleAnchor!=null&&(state.getNumbering()!=visibleAnchor.getNumbering()||
 state.getBookNumber()!=visibleAnchor.getBookNumber()||
 state.getChapter()!=visibleAnchor.getChapter()||
 state.getVerse()!=visibleAnchor.getVerse())){
 updateVisibleReferenceState(visibleAnchor);
 }
 handler.removeCallbacks(persistScrollState);
 handler.postDelayed(persistScrollState,SCROLL_STATE_SAVE_DELAY_MS);
 // Programmatic or non-Bible scrolls must not send their position back to the main reader. They
 // only check for a forward prefetch, because the content may now be short below.
 if(changedByProgrammaticLayout||applyingSynchronizedPosition||!isBible()){
 maybeLoadNextBibleChapter();
 return;
 }
 reportCurrentScrollAnchor(capturedAnchor);
 // onActivated fires once per newly visible verse, not on every frame.
 if(visibleAnchor!=null&&!visibleAnchor.equals(lastReportedReference)){
 lastReportedReference=visibleAnchor;
 if(onActivated!=null){onActivated.accept(state,currentBook);}
 }
 maybeLoadPreviousBibleChapter();
 maybeLoadNextBibleChapter();
 }
 /**
  * Builds the query field used by lexicon and atlas panes. Each edit cancels the current request
  * at once and schedules a debounced topic load, while the history binding keeps separate
  * histories for maps and lexicons.
  */
 private void buildLexiconSearch(){
 searchBox=BibleUi.row(activity);
 searchBox.setGravity(Gravity.CENTER_VERTICAL);
 searchBox.setPadding(BibleUi.dp(activity,10),0,BibleUi.dp(activity,10),0);
 searchBox.setBackground(BibleUi.rounded(activity,BibleUi.background(activity),18));
searchBox.addView(new BibleIconView(activity,"search",BibleUi.textColor(activity,-9407091)),new LinearLayout.LayoutParams(BibleUi.dp(activity,19),BibleUi.dp(activity,19)));
 search=new EditText(activity);
 search.setSingleLine(true);
 search.setTextSize(13);
 search.setTypeface(BibleUi.sans(activity,400));
 search.setTextColor(BibleUi.textColor(activity,-15658735));
 search.setHintTextColor(BibleUi.textColor(activity,-9407091));
 search.setHint(com.ixvitor.bible.i18n.AppText.get("map".equals(state.getKind())?R.string.ui_rechercher_une_carte_ef05f3f:R.string.ui_rechercher_un_mot_ou_strong_3c08297));
 search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
 search.setBackgroundColor(Color.TRANSPARENT);
 search.setPadding(BibleUi.dp(activity,8),0,0,0);
 search.setText(state.getQuery());
searchBox.addView(search,new LinearLayout.LayoutParams(0,BibleUi.dp(activity,42),1));
LinearLayout.LayoutParams searchParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,BibleUi.dp(activity,42));
 searchParams.setMargins(BibleUi.dp(activity,8),0,BibleUi.dp(activity,8),BibleUi.dp(activity,5));
 SearchHistoryUi.bind(activity,searchBox,search,
 ()->{
 // History key supplier: null turns history off for Bible and commentary panes.
 if(!usesDictionarySearch(state.getKind())){return null;}
 return "map".equals(state.getKind())?"maps"
 :"lexicon";
 },
 this::isCurrent);
 root.addView(searchBox,searchParams);
 search.addTextChangedListener(new TextWatcher(){
 @Override public void beforeTextChanged(CharSequence s,int start,int count,int after){}
 @Override public void onTextChanged(CharSequence sequence,int start,int before,int count){
 // Skips edits made by updateSearchVisibility, which only restore saved text and must not start a
 // search or reset the topic.
 if(updatingSearchText){return;}
 // Bumping request here invalidates a running topic load immediately, even before the debounced
 // search starts, and the "more" button is disabled for the same reason.
 request++;
 if(topicMore!=null){topicMore.setEnabled(false);}
 String query=sequence==null?"":sequence.toString().trim();
 // A new query clears the open topic and resets the scroll to 0, so results start at the top.
 saveState(state.getModuleId(),null,0,0,0,query,null,0);
 if(pendingSearch!=null){handler.removeCallbacks(pendingSearch);}
 pendingSearch=()->loadTopics(query);
 // Typing waits 240 ms so each keystroke does not query the module, while clearing the field lists
 // all topics on the next loop pass.
 handler.postDelayed(pendingSearch,query.isEmpty()?0:240);
 }
 @Override public void afterTextChanged(Editable s){}
 });
 }
 /**
  * Syncs the search box with the current kind. Non-Bible panes also drop any navigation centre and
  * turn off the scroll view's Bible edges; an empty saved query is filled from the kind's search
  * history and saved.
  */
 private void updateSearchVisibility(){
 if(searchBox==null||search==null){return;}
 if(scroll!=null&&!isBible()){navigationCenterSource=null;scroll.disableBibleEdges();}
 searchBox.setVisibility(usesDictionarySearch(state.getKind())?View.VISIBLE:View.GONE);
 search.setHint(com.ixvitor.bible.i18n.AppText.get("map".equals(state.getKind())?R.string.ui_rechercher_une_carte_ef05f3f:R.string.ui_rechercher_un_mot_ou_strong_3c08297));
 String restored=state.getQuery();
 if(restored.isEmpty()&&usesDictionarySearch(state.getKind())){
 restored=SearchHistoryUi.store(activity).last("map".equals(state.getKind())?"maps":"lexicon");
 if(!restored.isEmpty()){
 saveState(state.getModuleId(),null,0,0,0,restored,state.getTopic(),state.getScrollY());
 }
 }
 // Only writes the field when the text differs, with the watcher guard set, so restoring does not
 // count as typing.
 if(!search.getText().toString().equals(restored)){
 updatingSearchText=true;
 search.setText(restored);
 updatingSearchText=false;
 }
 }
 /**
  * Index 0 (Bible) is preselected when the current kind is not in the list.
  */
 private void chooseKind(){
 String[] kinds={"bible","lexicon","commentary","map"};
 String[] labels={"Bible",com.ixvitor.bible.i18n.AppText.get(R.string.ui_lexique_95a57ca),com.ixvitor.bible.i18n.AppText.get(R.string.ui_commentaire_bcb916a),com.ixvitor.bible.i18n.AppText.get(R.string.ui_carte_8bb6835)};
 int selected=0;
 for(int index=0;index<kinds.length;index++){if(kinds[index].equals(state.getKind())){selected=index;}}
 BibleChoiceSheet.show(activity,com.ixvitor.bible.i18n.AppText.get(R.string.ui_type_de_vue_1a4f680),labels,selected,choice->chooseModule(kinds[choice]));
 }
 /**
  * Lists active modules of the target kind in the background, sorted by abbreviation ignoring
  * case, and shows them in a sheet. A choice saves a new state (kind, module, starting reference,
  * kept query) and starts the matching loader; nothing changes if the list is empty or the current
  * module is picked again.
  */
 private void chooseModule(String targetKind){
 services.executeIfCurrent(
 this::isCurrent,
 ()->{
 List<ModuleDescriptor> result=new ArrayList<>();
 for(ModuleDescriptor descriptor:services.catalog().list()){
 if(descriptor.isActive()&&matchesKind(descriptor,targetKind)){result.add(descriptor);}
 }
 result.sort((left,right)->left.getAbbreviation()
 .compareToIgnoreCase(right.getAbbreviation()));
 return result;
 },
 modules->{
 if(!isCurrent()){return;}
 if(modules.isEmpty()){activity.feedback(emptyForKind(targetKind));return;}
 String[] labels=new String[modules.size()];
 int selected=-1;
 for(int index=0;index<modules.size();index++){
 ModuleDescriptor descriptor=modules.get(index);
 String book=com.ixvitor.bible.bible.format.ModuleName.displayName(descriptor.getOriginalFilename());
 // A label is just the abbreviation when the display name is empty or equals it ignoring case;
 // otherwise it is "abbreviation — name".
 labels[index]=book.isEmpty()||descriptor.getAbbreviation().equalsIgnoreCase(book)
 ?descriptor.getAbbreviation():descriptor.getAbbreviation()+" — "+book;
 // selected stays -1 when the current module is not of the target kind, so the sheet opens with
 // nothing highlighted.
 if(descriptor.getId().equals(state.getModuleId())){selected=index;}
 }
 BibleChoiceSheet.showModules(
 activity,com.ixvitor.bible.i18n.AppText.get(R.string.ui_choisir_482c60f)+kindLabel(targetKind).toLowerCase(Locale.ROOT),
 labels,modules,selected,isBibleKind(targetKind),
 choice->{
 ModuleDescriptor chosen=modules.get(choice);
 if(chosen.getId().equals(state.getModuleId())&&targetKind.equals(state.getKind())){return;}
 // The book now on screen becomes the mapping book, so the new Bible can find the same book by
 // number or name.
 if(currentBook!=null){mappingBook=currentBook;}
 boolean sameKind=targetKind.equals(state.getKind());
// A switch from another kind starts a Bible at the main reader's verse. Staying on Bible keeps
// this pane's own numbering, book, chapter and verse, so switching translations keeps the passage.
Numbering bibleNumbering=isBibleKind(targetKind)?sourceNumbering():null;
int bibleBook=isBibleKind(targetKind)&&sourceReference!=null?sourceReference.getBookNumber():0;
int bibleChapter=isBibleKind(targetKind)&&sourceReference!=null?sourceReference.getChapter():0;
int bibleVerse=isBibleKind(targetKind)&&sourceReference!=null?sourceReference.getVerse():0;
if(sameKind&&isBibleKind(targetKind)){
bibleNumbering=state.getNumbering();
bibleBook=state.getBookNumber();
bibleChapter=state.getChapter();
bibleVerse=state.getVerse();
}
boolean dictionary=usesDictionarySearch(targetKind);
 saveState(chosen.getId(),bibleNumbering,bibleBook,bibleChapter,bibleVerse,
 dictionary&&sameKind?state.getQuery():"",dictionary&&sameKind?state.getTopic():null,0,targetKind);
 // Cleared so the header and loaders do not carry the previous module's book into the new one.
 currentBook=null;
 updateHeader();
 updateSearchVisibility();
 if(dictionary){
 if(state.getTopic()!=null){
 if("map".equals(targetKind)){loadMapEntry(state.getTopic());}
 else{loadDictionaryEntry(state.getTopic());}
 }
 else{loadTopics(state.getQuery());}
 }
 else if(isBibleKind(targetKind)){loadBible();} else{loadCommentary();}
 });
 },
 failure->{
 if(isCurrent()){activity.feedback(com.ixvitor.bible.i18n.AppText.get(R.string.ui_la_liste_des_modules_na_pas_pu_etre_chargee_311ca7f));}
 });
 }
 /**
  * Dictionary modules are split by atlas metadata: atlas modules are maps, all others are
  * lexicons.
  */
 private boolean matchesKind(ModuleDescriptor descriptor,String kind){
 if("bible".equals(kind)){return descriptor.getType()==ModuleType.BIBLE;}
 if("commentary".equals(kind)){return descriptor.getType()==ModuleType.COMMENTARY;}
 if("map".equals(kind)){return descriptor.getType()==ModuleType.DICTIONARY&&isAtlas(descriptor);}
 return "lexicon".equals(kind)&&descriptor.getType()==ModuleType.DICTIONARY&&!isAtlas(descriptor);
 }
 private static boolean isBibleKind(String kind){
 return "bible".equals(kind);
 }
 private boolean isBible(){
 return isBibleKind(state.getKind());
 }
 private static boolean usesDictionarySearch(String kind){
 return "lexicon".equals(kind)||"map".equals(kind);
 }
 private Numbering sourceNumbering(){
 return sourceReference==null?null:sourceReference.getNumbering();
 }
 private static String emptyForKind(String kind){
 if("bible".equals(kind)){return com.ixvitor.bible.i18n.AppText.get(R.string.ui_aucune_bible_installee_importez_en_une_depuis_modules_adc3f12);}
if("lexicon".equals(kind)){return com.ixvitor.bible.i18n.AppText.get(R.string.ui_aucun_lexique_installe_importez_en_un_depuis_modules_05ecec6);}
if("commentary".equals(kind)){return com.ixvitor.bible.i18n.AppText.get(R.string.ui_aucun_commentaire_installe_importez_en_un_depuis_modules_1be469a);}
return com.ixvitor.bible.i18n.AppText.get(R.string.ui_aucun_atlas_biblique_installe_importez_en_un_depuis_module_f20e9f7);
 }
 private static String kindLabel(String kind){
 if("lexicon".equals(kind)){return com.ixvitor.bible.i18n.AppText.get(R.string.ui_lexique_95a57ca);}
 if("commentary".equals(kind)){return com.ixvitor.bible.i18n.AppText.get(R.string.ui_commentaire_bcb916a);}
 if("map".equals(kind)){return com.ixvitor.bible.i18n.AppText.get(R.string.ui_carte_8bb6835);}
 return "Bible";
 }
 /**
  * First step of the passage picker: books come from the pane's module, and only books present in
  * it are offered. Picking a book moves to chapters, while a direct reference opens at once.
  */
 private void chooseBook(){
 if(!isBible()){return;}
 String moduleId=state.getModuleId();
 services.executeIfCurrent(
 this::isCurrent,
 ()->services.modules().books(moduleId),
 books->{
 if(!isCurrent()){return;}
 ArrayList<Book> presentBooks=new ArrayList<>();
 for(Book book:books){if(book.isPresent()){presentBooks.add(book);}}
 if(presentBooks.isEmpty()){
 activity.feedback(com.ixvitor.bible.i18n.AppText.get(R.string.ui_aucun_livre_nest_disponible_dans_cette_bible_850cac8));
 return;
 }
 BiblePassagePickerSheet.showBooks(
 activity,presentBooks,state.getBookNumber(),
 new BiblePassagePickerSheet.Listener(){
 @Override public void onBookSelected(Book book){
 // Chapter 0 and verse 1 mark "book chosen, chapter pending"; the picker then offers that book's
 // chapters.
 saveState(state.getModuleId(),state.getNumbering(),book.getBookNumber(),0,1,
 state.getQuery(),state.getTopic(),0);
 chooseChapter(book);
 }
 @Override public void onChapterSelected(int chapter){}
 @Override public void onReferenceSelected(Book book,int chapter,int verse){
 openSmartReference(book,chapter,verse);
 }
 },
 ()->{});
 },
 failure->{if(isCurrent()){activity.feedback(com.ixvitor.bible.i18n.AppText.get(R.string.ui_les_livres_nont_pas_pu_etre_charges_8b5bd66));}});
 }
 private void chooseChapter(Book book){
 chooseChapter(book,state.getChapter());
 }
 private void chooseChapter(Book book,int selectedChapter){
 String moduleId=state.getModuleId();
 // Loads the book list and chapter list together in one background call so the chapter sheet can
 // also switch books.
 services.executeIfCurrent(
 this::isCurrent,
 ()->new PassageChoices(
 services.modules().books(moduleId),
 services.modules().chapters(moduleId,book.getBookNumber())),
 choices->{
 if(!isCurrent()){return;}
 if(choices.chapters.isEmpty()){
 activity.feedback(com.ixvitor.bible.i18n.AppText.get(R.string.ui_aucun_chapitre_disponible_dans_ce_livre_5f4993a));
 return;
 }
 BiblePassagePickerSheet.showChapters(
 activity,book.getLongName(),choices.books,choices.chapters,
 book.getBookNumber(),selectedChapter,
 new BiblePassagePickerSheet.Listener(){
 @Override public void onBookSelected(Book selectedBook){
 saveState(state.getModuleId(),state.getNumbering(),selectedBook.getBookNumber(),
 0,1,state.getQuery(),state.getTopic(),0);
 chooseChapter(selectedBook);
 }
 // A chapter choice moves on to the verse list of that chapter.
 @Override public void onChapterSelected(int chapter){chooseVerse(book,chapter);}
 @Override public void onReferenceSelected(Book selectedBook,int chapter,int verse){
 openSmartReference(selectedBook,chapter,verse);
 }
 },
 ()->chooseBook());
 },
 failure->{if(isCurrent()){activity.feedback(com.ixvitor.bible.i18n.AppText.get(R.string.ui_les_chapitres_nont_pas_pu_etre_charges_efff8f2));}});
 }
 private void chooseVerse(Book book,int chapter){
 String moduleId=state.getModuleId();
 services.executeIfCurrent(
 this::isCurrent,
 ()->services.modules().chapter(moduleId,book.getBookNumber(),chapter),
 verses->{
 if(!isCurrent()){return;}
 ArrayList<Integer> verseNumbers=new ArrayList<>();
 // The verse sheet offers exactly the verse numbers stored in the chapter, which may have gaps.
 for(Verse verse:verses){verseNumbers.add(verse.getRef().getVerse());}
 BiblePassagePickerSheet.showVerses(
 activity,book.getLongName()+" "+chapter,verseNumbers,
 verse->openSmartReference(book,chapter,verse),
 ()->chooseChapter(book,chapter));
 },
 failure->{if(isCurrent()){activity.feedback(com.ixvitor.bible.i18n.AppText.get(R.string.ui_les_versets_ne_sont_pas_disponibles_439d4e5));}});
 }
 /**
  * Opens an exact reference in this pane's Bible. In the background it checks that the chapter
  * exists, the module is still an active Bible with the pane's numbering, and the verse exists,
  * then builds the page. Any check failure throws IOException, so all of them share the one
  * failure message below.
  */
 private void openSmartReference(Book book,int chapter,int verse){
 if(!isCurrent()||book==null||chapter<1||verse<1){return;}
 if(strongSupport!=null){strongSupport.onTabletPaneTouched(state.getId());}
 String moduleId=state.getModuleId();
 Numbering expectedNumbering=state.getNumbering();
 // Only the most recent pick may render. The predicate and the callback both compare against this
 // captured token.
 long actionRequest=++request;
 services.executeIfCurrent(
 ()->isCurrent()&&actionRequest==request,
 ()->{
 if(!services.modules().chapters(moduleId,book.getBookNumber()).contains(chapter)){
 throw new java.io.IOException(com.ixvitor.bible.i18n.AppText.get(R.string.ui_le_chapitre_demande_nexiste_pas_dans_ce_livre_320095b));
 }
 ModuleDescriptor selected=services.catalog().get(moduleId);
 if(selected==null||!selected.isActive()||
 selected.getType()!=ModuleType.BIBLE){
 throw new java.io.IOException(com.ixvitor.bible.i18n.AppText.get(R.string.ui_cette_bible_nest_plus_disponible_0897f13));
 }
 Numbering selectedNumbering=
 com.ixvitor.bible.bible.data.SqliteColumns.numbering(selected);
 // A pane with no numbering yet accepts any module numbering; otherwise references are not mapped
 // across versifications.
 if(expectedNumbering!=null&&expectedNumbering!=selectedNumbering){
 throw new java.io.IOException(com.ixvitor.bible.i18n.AppText.get(R.string.ui_numerotation_differente_aucune_correspondance_verifiee_pou_f30c777));
 }
 List<Verse> verses=services.modules()
 .chapter(moduleId,book.getBookNumber(),chapter);
 boolean verseExists=false;
 for(Verse item:verses){
 if(item.getRef().getVerse()==verse){verseExists=true;break;}
 }
 if(!verseExists){
 throw new java.io.IOException(com.ixvitor.bible.i18n.AppText.get(R.string.ui_le_verset_demande_nexiste_pas_dans_ce_chapitre_f143890));
 }
 int fontScale=ImportedReaderStyle.fontScalePercent(ImportedReaderStyle.firstPayload(
 services.myBibleProfile().items("READING_PREFERENCES")));
 List<JSONObject> wordMarks=services.myBibleProfile()
 .wordMarksForChapter(book.getBookNumber(),chapter);
 return new BiblePage(selected,book,selectedNumbering,chapter,
 verses,fontScale,wordMarks);
 },
 page->{
 if(!isCurrent()||actionRequest!=request){return;}
 // Scroll 0 lets loadBible first try to reuse an already loaded chapter, centring on the verse
 // instead of rendering again.
 saveState(moduleId,page.numbering,book.getBookNumber(),chapter,verse,
 state.getQuery(),state.getTopic(),0);
 loadBible(page);
 },
 failure->{
 if(isCurrent()){activity.feedback(com.ixvitor.bible.i18n.AppText.get(R.string.ui_cette_reference_nest_pas_disponible_dans_ce_module_7522d7c));}
 });
 }
 /**
  * Returns true when the requested chapter is already in the body and can just be scrolled to.
  * This requires no saved scroll offset, a loaded page with the same module, book and chapter, an
  * unchanged layout key, and that exact verse (at least 1) in the page. Otherwise it returns false
  * and loadBible reloads fully.
  */
 private boolean reuseLoadedBibleChapter(){
 if(!isCurrent()||state.getModuleId()==null||state.getScrollY()!=0){return false;}
 for(BiblePage page:loadedBiblePages){
 if(!page.descriptor.getId().equals(state.getModuleId())||
 page.book.getBookNumber()!=state.getBookNumber()||page.chapter!=state.getChapter()||
 page.views.isEmpty()){continue;}
 if(ReaderLayoutMemory.changed(activity,ReaderLayoutMemory.key(
 activity,page.descriptor.getId(),state.getId()),services.appearance())){continue;}
 VerseRef target=new VerseRef(page.numbering,page.book.getBookNumber(),page.chapter,
 Math.max(1,state.getVerse()));
 boolean exactVerse=false;
 for(Verse verse:page.verses){
 if(target.equals(verse.getRef())){exactVerse=true;break;}
 }
 // A missing verse in the matching page ends the search, since no other page can hold that book
 // and chapter.
 if(!exactVerse){return false;}
 // Both tokens are bumped so in-flight loads and prefetches for the old position are dropped.
 long actionRequest=++request;
 biblePagingGeneration++;
 loadingNextBibleChapter=false;
 loadingPreviousBibleChapter=false;
 loadingBible=false;
 pendingSyncReference=null;
 hasBiblePrefetchScroll=false;
 currentBiblePage=page;
 currentBook=page.book;
 mappingBook=page.book;
 updateHeader();
 applyNavigationCenter();
 scrollToBibleVerse(target);
 // The preset reference keeps the next frame from firing onActivated again. The post runs the
 // report after the centring request, and it is dropped if another action started meanwhile.
 if(activity.parallelSyncEnabled()&&onVerseVisible!=null){
 lastReportedReference=target;
 scroll.post(()->{
 if(isCurrent()&&actionRequest==request){reportCurrentScrollAnchor();}
 });
 }
 return true;
 }
 return false;
 }
 private void loadBible(){
 loadBible(null);
 }
 /**
  * Full Bible load. It resets paging and Strong availability, then renders a prepared page or
  * resolves one in the background. The book is the saved book, else the mapping book by number
  * (when numberings agree), else a present book with the same long or short name, else the first
  * present book; the chapter is the saved one, else the source's, else the first.
  */
 private void loadBible(BiblePage preparedPage){
 if(reuseLoadedBibleChapter()){return;}
 biblePagingGeneration++;
 currentBiblePage=null;
 loadedBiblePages.clear();
loadingNextBibleChapter=false;
 reachedBibleEnd=false;
 loadingPreviousBibleChapter=false;
 reachedBibleBeginning=false;
 hasBiblePrefetchScroll=false;
setStrongAvailable(false);
 if(state.getModuleId()==null){
 showMessage(com.ixvitor.bible.i18n.AppText.get(R.string.ui_choisissez_une_bible_installee_ca0b1bc));
 return;
 }
 loadingBible=true;
 long actionRequest=++request;
 showMessage(com.ixvitor.bible.i18n.AppText.get(R.string.ui_chargement_de_la_bible_093d796));
 // Snapshot of the state at request time; the load is resolved against it.
 ReaderState.TabletPaneState expected=state;
 // Source reference and mapping book feed resolution only when parallel sync is on; otherwise the
 // pane keeps its own saved position.
 boolean useSource=activity.parallelSyncEnabled();
 Book sourceMappingBook=useSource?mappingBook:null;
 VerseRef sourceRef=useSource?sourceReference:null;
 Consumer<BiblePage> renderPage=page->{
 if(!isCurrent()||actionRequest!=request){return;}
 loadingBible=false;
 boolean layoutChanged=ReaderLayoutMemory.changed(activity,ReaderLayoutMemory.key(
 activity,page.descriptor.getId(),state.getId()),services.appearance());
 // The saved offset is reused only when the layout is unchanged and the same book and chapter
 // render. For example, saved John 3 at y 1200 restores 1200 for John 3 but uses 0 for John 4.
 int restoredScroll=!layoutChanged&&
 expected.getBookNumber()==page.book.getBookNumber()&&
 expected.getChapter()==page.chapter
 ?expected.getScrollY():0;
 // The topic is cleared and the verse is at least 1, so a saved verse of 0 becomes verse 1.
 saveState(page.descriptor.getId(),page.numbering,page.book.getBookNumber(),
 page.chapter,Math.max(1,expected.getVerse()),expected.getQuery(),null,restoredScroll);
 updateHeader();
 renderBible(page);
 applyNavigationCenter();
 int selectedVerse=Math.max(1,expected.getVerse());
 // With no usable saved offset, the view is positioned after layout: a pending sync anchor wins,
 // otherwise the saved verse is centred.
 if(expected.getScrollY()==0||layoutChanged){
 scroll.post(()->{
 if(!isCurrent()||actionRequest!=request){return;}
 if(latestSyncAnchor!=null&&activity.parallelSyncEnabled()){
 applySynchronizedAnchor(latestSyncAnchor);
 return;
 }
 scrollToBibleVerse(new VerseRef(page.numbering,
 page.book.getBookNumber(),page.chapter,selectedVerse));
 });
 }
 // Presetting the reference stops the first scroll frame from treating the initial verse as a
 // change.
 if(activity.parallelSyncEnabled()&&onVerseVisible!=null){
 lastReportedReference=new VerseRef(page.numbering,page.book.getBookNumber(),page.chapter,selectedVerse);
 scroll.post(this::reportCurrentScrollAnchor);
 }
 restoreThemeViewport(actionRequest);
 };
 if(preparedPage!=null){renderPage.accept(preparedPage);return;}
 services.executeIfCurrent(
 ()->isCurrent()&&actionRequest==request,
 ()->{
 ModuleDescriptor descriptor=services.catalog().get(expected.getModuleId());
 if(descriptor==null||!descriptor.isActive()||descriptor.getType()!=ModuleType.BIBLE){
 throw new java.io.IOException(com.ixvitor.bible.i18n.AppText.get(R.string.ui_cette_bible_nest_plus_disponible_0897f13));
 }
 List<Book> books=services.modules().books(descriptor.getId());
 Book selectedBook=findBook(books,expected.getBookNumber());
 Numbering numbering=com.ixvitor.bible.bible.data.SqliteColumns.numbering(descriptor);
 // Both the pane's saved numbering and the source numbering must equal the module's; a different
 // versification is refused, not mapped.
 boolean numberingMatches=expected.getNumbering()==null||expected.getNumbering()==numbering;
 boolean sourceNumberingMatches=sourceRef==null||sourceRef.getNumbering()==numbering;
 if(!numberingMatches||!sourceNumberingMatches){
 throw new java.io.IOException(com.ixvitor.bible.i18n.AppText.get(R.string.ui_numerotation_differente_aucune_correspondance_verifiee_pou_f30c777));
 }
 if(!numberingMatches){selectedBook=null;}
 Numbering expectedNumbering=expected.getNumbering()==null?
 (sourceRef==null?Numbering.UNKNOWN:sourceRef.getNumbering()):expected.getNumbering();
 if(selectedBook==null||!selectedBook.isPresent()){
 if(sourceMappingBook!=null&&
 numbering==expectedNumbering){
 selectedBook=findBook(books,sourceMappingBook.getBookNumber());
 }
 if((selectedBook==null||!selectedBook.isPresent())&&sourceMappingBook!=null){
 for(Book candidate:books){
 if(!candidate.isPresent()){continue;}
 if(sameName(candidate.getLongName(),sourceMappingBook.getLongName())||
 sameName(candidate.getShortName(),sourceMappingBook.getShortName())){
 selectedBook=candidate;
 break;
 }
 }
 }
 }
 // If a book was asked for, by saved state or by the main reader, its absence is an error rather
 // than a quiet jump to the first book.
 boolean requiresExplicitBook=expected.getBookNumber()>0||sourceRef!=null||
 sourceMappingBook!=null;
 if((selectedBook==null||!selectedBook.isPresent())&&requiresExplicitBook){
 throw new java.io.IOException(com.ixvitor.bible.i18n.AppText.get(R.string.ui_le_livre_courant_est_absent_de_cette_bible_2c003ce));
 }
 if(selectedBook==null||!selectedBook.isPresent()){
 for(Book book:books){if(book.isPresent()){selectedBook=book;break;}}
 }
 if(selectedBook==null){
 throw new java.io.IOException(com.ixvitor.bible.i18n.AppText.get(R.string.ui_cette_bible_ne_contient_aucun_livre_lisible_edf91cf));
 }
 List<Integer> chapters=
 services.modules().chapters(descriptor.getId(),selectedBook.getBookNumber());
 int selectedChapter=expected.getChapter()>0?expected.getChapter():
 (sourceRef==null?0:sourceRef.getChapter());
 // Only an unset chapter falls back to the first available; a requested chapter that is missing
 // fails.
 if(selectedChapter>0&&!chapters.contains(selectedChapter)){
 throw new java.io.IOException(com.ixvitor.bible.i18n.AppText.get(R.string.ui_le_chapitre_courant_est_absent_de_cette_bible_3b52646));
 }
 if(selectedChapter<=0){
 selectedChapter=chapters.isEmpty()?0:chapters.get(0);
 }
 if(selectedChapter<=0){
 throw new java.io.IOException(com.ixvitor.bible.i18n.AppText.get(R.string.ui_aucun_chapitre_nest_disponible_dans_ce_livre_2504ff6));
 }
 int initialFontScale=ImportedReaderStyle.fontScalePercent(
 ImportedReaderStyle.firstPayload(
 services.myBibleProfile().items("READING_PREFERENCES")));
 List<JSONObject> initialWordMarks=services.myBibleProfile()
 .wordMarksForChapter(selectedBook.getBookNumber(),selectedChapter);
 return new BiblePage(
 descriptor,selectedBook,numbering,selectedChapter,
 services.modules().chapter(descriptor.getId(),selectedBook.getBookNumber(),
 selectedChapter),
 initialFontScale,initialWordMarks);
 },
 renderPage,
 failure->{
 if(!isCurrent()||actionRequest!=request){return;}
 loadingBible=false;
 // Messages thrown above are already user-facing, so a non-blank IOException message is shown as
 // is; anything else gets the generic failure text.
 showMessage(failure instanceof java.io.IOException&&
 failure.getMessage()!=null&&
 !failure.getMessage().trim().isEmpty()
 ?failure.getMessage()
 :com.ixvitor.bible.i18n.AppText.get(R.string.ui_cette_bible_na_pas_pu_etre_ouverte_b46f40c));
 });
 }
 private void renderBible(BiblePage page){
 renderBible(page,0);
 }
 /**
  * Renders one chapter. direction 0 replaces all content, -1 prepends an earlier chapter and 1
  * appends a later one. A page from another module is ignored, and when strongSupport is busy with
  * a selection the call is deferred and reruns itself later.
  */
 private void renderBible(BiblePage page,int direction){
 if(!isCurrent()||!page.descriptor.getId().equals(state.getModuleId())){return;}
 if(strongSupport!=null&&strongSupport.deferSelectionRender(
 scroll,()->renderBible(page,direction))){return;}
 String pageLayoutKey=ReaderLayoutMemory.key(activity,page.descriptor.getId(),state.getId());
 boolean layoutChanged=direction==0&&ReaderLayoutMemory.changed(activity,pageLayoutKey,services.appearance());
 // For an in-place re-render of the visible chapter, after a layout change or with several
 // chapters loaded, the verse 72 dp below the top is captured first so it can be found again after
 // offsets shift.
 ParallelScrollAnchor resyncAnchor=direction==0&&(layoutChanged||loadedBiblePages.size()>1)&&
 currentBiblePage!=null&&
 currentBiblePage.book.getBookNumber()==page.book.getBookNumber()&&
 currentBiblePage.chapter==page.chapter
 ?VerseScrollGeometry.capture(body,0,scroll.getScrollY(),BibleUi.dp(activity,72)):null;
 // For a prepend, the first view of the top chapter is the anchor. After layout the scroll becomes
 // old scroll + (new top − old top): at scroll 300 with the anchor at 0, prepending 1800 px gives
 // 2100, so the text on screen does not move.
 View oldestAnchorView=direction<0&&!loadedBiblePages.isEmpty()?
 loadedBiblePages.get(0).views.get(0):null;
 // Any fling is stopped first so it does not fight the rebased position.
 if(direction<0){scroll.stopFlingBeforeRebase();}
 int anchorTop=oldestAnchorView==null?0:oldestAnchorView.getTop();
 int anchorScroll=oldestAnchorView==null?0:scroll.getScrollY();
 if(direction==0){
 scroll.resetContentMotion();
 if(strongSupport!=null){strongSupport.prepareSelectionSurface(
 scroll,page.descriptor,page.book);}
 currentBiblePage=page;
 currentBook=page.book;
 mappingBook=page.book;
 loadedBiblePages.clear();
 reachedBibleBeginning=false;
 reachedBibleEnd=false;
 body.removeAllViews();
 updateHeader();
 }
 if(direction<0){loadedBiblePages.add(0,page);}else{loadedBiblePages.add(page);}
 int insertPosition=direction<0?0:body.getChildCount();
 // views is rebuilt so index 0 is the title and index i+1 is the row for verse i;
 // projectMappedAnchor relies on this layout.
 page.views.clear();
 TextView title=BibleUi.text(activity,page.book.getLongName()+" "+page.chapter,22,-15658735);
 // The title is tagged with its page, not a VerseRef, so verse lookups by tag skip it.
 title.setTag(page);
 title.setTypeface(BibleUi.serif(activity,700));
title.setPadding(BibleUi.dp(activity,12),BibleUi.dp(activity,12),BibleUi.dp(activity,12),BibleUi.dp(activity,9));
 body.addView(title,insertPosition++);
 page.views.add(title);
 boolean serif=services.appearance().isSerif();
 // Verse text uses the appearance size minus 1, at least 13 sp, then the imported scale. At 18 sp
 // that is 17 sp before scaling, and at 12 sp it is 13 sp.
 float compactFont=ImportedReaderStyle.effectiveFontSizeSp(Math.max(13,services.appearance().getFontSizeSp()-1),page.fontScalePercent);
 int markupIndex=0;
 boolean availableStrongForm=false;
 for(Verse verse:page.verses){
 LinearLayout row=ContinuousVerseLayout.row(activity,
 services.appearance().isContinuousVerses());
 row.setGravity(Gravity.TOP);
 row.setTag(verse.getRef());
 TextView number=BibleUi.text(activity,Integer.toString(verse.getRef().getVerse()),12,-9415937);
 number.setTypeface(BibleUi.sans(activity,600));
 number.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
 number.setPadding(0,BibleUi.dp(activity,5),0,0);
 row.addView(number,new LinearLayout.LayoutParams(BibleUi.dp(activity,25),ViewGroup.LayoutParams.WRAP_CONTENT));
 // markups is parallel to verses, so the index advances once per verse in the same order.
 VerseMarkup markup=page.markups.get(markupIndex++);
 if(!markup.getStrongNumbers().isEmpty()){availableStrongForm=true;}
 String visibleText=markup.getVisibleText();
 // Leading and trailing whitespace is trimmed by hand, keeping the offsets into visibleText for
 // the selection gesture. For "  In the beginning " the start is 2, the end 18, and the text is
 // "In the beginning".
 int selectedStart=0;
 int selectedEnd=visibleText.length();
 while(selectedStart<selectedEnd&&isTrimWhitespace(visibleText.charAt(selectedStart))){
 selectedStart++;
 }
 while(selectedEnd>selectedStart&&isTrimWhitespace(visibleText.charAt(selectedEnd-1))){
 selectedEnd--;
 }
 String text=visibleText.substring(selectedStart,selectedEnd);
 TextView verseText=ContinuousVerseLayout.text(activity,text.isEmpty()?com.ixvitor.bible.i18n.AppText.get(R.string.ui_verset_vide_787c439):text,compactFont,-15658735,services.appearance().isContinuousVerses());
 verseText.setTypeface(serif?BibleUi.serif(activity,400):BibleUi.sans(activity,400));
 verseText.setGravity(Gravity.START|Gravity.TOP);
 verseText.setLineSpacing(BibleUi.dp(activity,2),1f);
 verseText.setPadding(BibleUi.dp(activity,3),BibleUi.dp(activity,3),BibleUi.dp(activity,10),BibleUi.dp(activity,5));
 row.addView(verseText,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
 if(strongSupport!=null){
 // A selection gesture on the verse text opens the verse menu as a long press; the last callback
 // only activates this pane.
 strongSupport.attachTabletSelectionGesture(
 verseText,markup,compactFont,selectedStart,selectedEnd,verse.getRef(),
 page.descriptor.getId(),page.book,
 ()->{
 activateHeaderContext();
 if(onVerseSelected!=null){
 onVerseSelected.onSelected(verseText,verse.getRef(),page.book,true);
 }
 },
 this::activateHeaderContext);
 }
 ImportedWordMarkRenderer.apply(verseText,text,
 ImportedWordMarkRenderer.forVerse(page.wordMarks,verse.getRef()),
 page.descriptor.getAbbreviation(),verse.getRef());
 row.setContentDescription(page.book.getLongName()+" "+page.chapter+":"+
 verse.getRef().getVerse()+com.ixvitor.bible.i18n.AppText.get(R.string.ui_version_parallele_9f96f74));
 // A tap reports a plain selection and a long press a long-press selection; both first make this
 // pane the active context.
 row.setOnClickListener(view->{
 activateHeaderContext();
 if(onVerseSelected!=null){
 onVerseSelected.onSelected(row,verse.getRef(),page.book,false);
 }
 });
 row.setOnLongClickListener(view->{
 activateHeaderContext();
 if(onVerseSelected!=null){
 onVerseSelected.onSelected(row,verse.getRef(),page.book,true);
 }
 return true;
 });
 BibleUi.pressAnimation(row);
LinearLayout.LayoutParams rowParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
 rowParams.leftMargin=BibleUi.dp(activity,7);
 rowParams.rightMargin=BibleUi.dp(activity,5);
 body.addView(row,insertPosition++,rowParams);
 page.views.add(row);
 if(strongSupport!=null){
 strongSupport.registerSelectionRow(
 scroll,verse.getRef(),row,verseText,visibleText);
 strongSupport.attachParallelVerseHandle(number,verse.getRef());
 strongSupport.attachParallelVerseHandle(row,verse.getRef());
 }
 }
 scroll.enableBibleEdges(body);
 // A full render takes Strong availability from this chapter alone. An appended or prepended
 // chapter can turn it on but never off.
 setStrongAvailable(availableStrongForm||
 (direction!=0&&strongAvailable));
 if(strongSupport!=null){strongSupport.selectionSurfaceRendered(scroll);}
 // The empty-chapter notice joins the page's views so it is removed together with the chapter.
 if(page.verses.isEmpty()){
 TextView empty=BibleUi.subtitle(activity,com.ixvitor.bible.i18n.AppText.get(R.string.ui_aucun_verset_dans_ce_chapitre_816229e));
 body.addView(empty,insertPosition++);
 page.views.add(empty);
 }
 // Records the appearance this layout key was rendered with, so later ReaderLayoutMemory.changed
 // checks compare against it.
 ReaderLayoutMemory.rendered(activity,pageLayoutKey,services.appearance());
 status.setVisibility(View.GONE);
 if(direction!=0){
 // After prepending, the newest chapter is the trim candidate; after appending, the oldest. Either
 // removal declines while that chapter is still in view.
 if(loadedBiblePages.size()>MAX_LOADED_BIBLE_CHAPTERS){
 if(direction<0){removeNewestBibleChapter();} else{removeOldestBibleChapter();}
 }
 if(direction<0&&oldestAnchorView!=null){
 int previousScroll=anchorScroll;
 scroll.afterContentLayout(()->{
 if(!isCurrent()||oldestAnchorView.getParent()!=body){return;}
 int rebasedTarget=Math.max(0,previousScroll+
 oldestAnchorView.getTop()-anchorTop);
 scroll.finishContentRebase(rebasedTarget);
 lastBiblePrefetchScrollY=rebasedTarget;
 hasBiblePrefetchScroll=true;
 });
 }
 return;
 }
 // Positioning after a full render: a sync anchor first, then the captured in-place anchor, then
 // the saved offset.
 scroll.post(()->{
 if(latestSyncAnchor!=null&&activity.parallelSyncEnabled()){
 applySynchronizedAnchor(latestSyncAnchor);
 return;
 }
 if(resyncAnchor!=null){
 Integer target=VerseScrollGeometry.project(
 body,0,resyncAnchor,BibleUi.dp(activity,72));
 if(target!=null){scroll.scrollTo(0,target);}
 return;
 }
 scroll.scrollTo(0,state.getScrollY());
 });
 }
 /**
  * Removes the top chapter only when its last view ends at or above the scroll top. The scroll is
  * then rebased by the shift of the next chapter's title: at scroll 2500 with that title moving
  * from 1600 to 0, the new scroll is 900.
  */
 private void removeOldestBibleChapter(){
 BiblePage oldest=loadedBiblePages.get(0);
 if(oldest.views.isEmpty()||
 oldest.views.get(oldest.views.size()-1).getBottom()>
 scroll.getScrollY()){return;}
 loadedBiblePages.remove(0);
 View firstRemaining=loadedBiblePages.get(0).views.get(0);
 int anchorTop=firstRemaining.getTop();
 int previousScroll=scroll.getScrollY();
 scroll.stopFlingBeforeRebase();
 if(strongSupport!=null){strongSupport.forgetSelectionRows(scroll,oldest.verses);}
 for(View view:oldest.views){body.removeView(view);}
 // Cleared so the removed chapter can be prefetched again when the reader scrolls back up.
 reachedBibleBeginning=false;
 scroll.afterContentLayout(()->{
 if(!isCurrent()||firstRemaining.getParent()!=body){return;}
 int rebasedTarget=Math.max(0,previousScroll+firstRemaining.getTop()-anchorTop);
 scroll.finishContentRebase(rebasedTarget);
 lastBiblePrefetchScrollY=rebasedTarget;
 hasBiblePrefetchScroll=true;
 });
 }
 /**
  * Removes the bottom chapter only when its first view starts below the viewport. Content above is
  * untouched, so no scroll rebase is needed.
  */
 private void removeNewestBibleChapter(){
 BiblePage newest=loadedBiblePages.get(loadedBiblePages.size()-1);
 if(newest.views.isEmpty()||
 newest.views.get(0).getTop()<scroll.getScrollY()+scroll.getHeight()){
 return;
 }
 loadedBiblePages.remove(loadedBiblePages.size()-1);
 if(strongSupport!=null){strongSupport.forgetSelectionRows(scroll,newest.verses);}
 for(View view:newest.views){body.removeView(view);}
 reachedBibleEnd=false;
 if(currentBiblePage==newest){
 currentBiblePage=loadedBiblePages.get(loadedBiblePages.size()-1);
 currentBook=currentBiblePage.book;
 }
 }
 void setThemeReturnPosition(ReaderStudyReturnPosition position,boolean activate){
 themeReturnPosition=position;
 themeReturnActive=activate;
 }
 /**
  * Returns the visible verse with its row's distance from the top of the scroll view on screen.
  * Returns null when the pane is not a Bible, nothing is rendered, or the row has no height yet.
  */
 ReaderStudyReturnPosition captureThemeReturnPosition(){
 VerseRef visibleVerse=isBible()?visibleBibleVerse():null;
 if(visibleVerse==null||body==null||scroll==null){return null;}
 for(int index=0;index<body.getChildCount();index++){
 View child=body.getChildAt(index);
 if(!visibleVerse.equals(child.getTag())||child.getHeight()<=0){continue;}
 int[] scrollLocation=new int[2];
 int[] childLocation=new int[2];
 scroll.getLocationOnScreen(scrollLocation);
 child.getLocationOnScreen(childLocation);
 return new ReaderStudyReturnPosition(state.getModuleId(),visibleVerse,
 childLocation[1]-scrollLocation[1],false);
 }
 return null;
 }
 /**
  * Consumes the stored return position once the matching module renders. Post-layout, restoreRowAt
  * puts that verse's row back at its saved distance from the top, then activates the pane if
  * asked. A different module leaves the position stored.
  */
 private void restoreThemeViewport(long actionRequest){
 ReaderStudyReturnPosition position=themeReturnPosition;
 if(position==null||!position.moduleId.equals(state.getModuleId())){return;}
 themeReturnPosition=null;
 boolean activate=themeReturnActive;
 scroll.post(()->{
 if(!isCurrent()||request!=actionRequest){return;}
 scroll.restoreRowAt(body,()->{
 for(int index=0;index<body.getChildCount();index++){
 if(position.reference.equals(body.getChildAt(index).getTag())){
 return body.getChildAt(index);
 }
 }
 return null;
 },()->isCurrent()&&request==actionRequest,position.viewportTop,
 ()->{if(activate){activateHeaderContext();}});
 });
 }
 boolean hasStrongNumbers(){
 return isBible()&&strongAvailable;
 }
 void chooseModuleFromGlobalHeader(){
 if(isBible()&&!destroyed){chooseModule("bible");}
 }
 void chooseKindFromGlobalHeader(){
 if(isCurrent()){chooseKind();}
 }
 void choosePassageFromGlobalHeader(){
 if(isBible()&&!destroyed){chooseBook();}
 }
 /**
  * Makes this Bible pane the active context. It clears the sync flag so its own scrolls report
  * again, saves the visible verse and scroll, and passes the state and book to onActivated.
  */
 private void activateHeaderContext(){
 if(!isBible()||destroyed||onActivated==null){return;}
 applyingSynchronizedPosition=false;
 VerseRef visible=visibleBibleVerse();
 if(visible!=null&&scroll!=null){
 saveState(state.getModuleId(),visible.getNumbering(),visible.getBookNumber(),visible.getChapter(),
 visible.getVerse(),state.getQuery(),state.getTopic(),scroll.getScrollY());
 }
 onActivated.accept(state,currentBook);
 }
 /**
  * Saves the scroll, then re-renders only the current chapter in place, so other loaded chapters
  * are dropped and prefetched again as needed.
  */
 void refreshStrongVisibility(){
 if(!isBible()||currentBiblePage==null||destroyed){return;}
 saveState(state.getModuleId(),state.getNumbering(),state.getBookNumber(),state.getChapter(),
 state.getVerse(),state.getQuery(),state.getTopic(),
 scroll==null?state.getScrollY():scroll.getScrollY());
 renderBible(currentBiblePage);
 }
 void queueOriginalStrongForms(){
 if(!isBible()||destroyed||strongSupport==null){return;}
 for(BiblePage page:loadedBiblePages){strongSupport.queueOriginalStrongMarkups(page.markups);}
 }
 /**
  * onStrongAvailabilityChanged runs only on an actual change, not on every render.
  */
 private void setStrongAvailable(boolean available){
 if(strongAvailable==available){return;}
 strongAvailable=available;
 if(onStrongAvailabilityChanged!=null){onStrongAvailabilityChanged.run();}
 }
 /**
  * Also counts Unicode space separators such as no-break space, which Character.isWhitespace does
  * not.
  */
 private static boolean isTrimWhitespace(char value){
 return Character.isWhitespace(value)||Character.isSpaceChar(value);
 }
 private void loadTopics(String query){
 loadTopics(query,0);
 }
 /**
  * Loads one page of topics. offset 0 clears the body and shows a loading line; a larger offset
  * appends to the list. The module must be an active dictionary whose atlas flag matches the pane
  * kind, else a stale module id fails.
  */
 private void loadTopics(String query,int offset){
 boolean atlas="map".equals(state.getKind());
 if(state.getModuleId()==null){
 showMessage(com.ixvitor.bible.i18n.AppText.get(atlas?R.string.ui_choisissez_un_atlas_installe_cd42b08:R.string.ui_choisissez_un_lexique_installe_37f8755));
 return;
 }
 long actionRequest=++request;
 if(topicMore!=null){topicMore.setEnabled(false);}
 if(offset==0){
 showMessage(com.ixvitor.bible.i18n.AppText.get(query!=null&&!query.isEmpty()
 ?R.string.ui_recherche_af77627
 :(atlas?R.string.ui_cartes_disponibles_7239c32:R.string.ui_entrees_du_lexique_bf7c00e)));
 }
 String moduleId=state.getModuleId();
 services.executeIfCurrent(
 ()->isCurrent()&&actionRequest==request,
 ()->{
 ModuleDescriptor descriptor=services.catalog().get(moduleId);
 if(descriptor==null||!descriptor.isActive()||
 descriptor.getType()!=ModuleType.DICTIONARY||isAtlas(descriptor)!=atlas){
 throw new java.io.IOException(com.ixvitor.bible.i18n.AppText.get(R.string.ui_ce_module_nest_plus_disponible_cec5fa6));
 }
 return DictionaryTopicPage.load(services.modules(),moduleId,query,offset);
 },
 page->{
 if(isCurrent()&&actionRequest==request){renderTopics(page,query);}
 },
 failure->{
 if(!isCurrent()||actionRequest!=request){return;}
 // A failed follow-up page keeps the existing list and re-arms the "more" button to retry the same
 // offset.
 if(offset>0){
 if(topicMore!=null){
 topicMore.setEnabled(true);
 topicMore.setOnClickListener(view->{
 if(isCurrent()&&actionRequest==request){loadTopics(query,offset);}
 });
 }
 activity.feedback(com.ixvitor.bible.i18n.AppText.get(R.string.ui_reessayer_895d416));
 return;
 }
 showMessage(com.ixvitor.bible.i18n.AppText.get(atlas
 ?R.string.ui_les_cartes_de_cet_atlas_ne_sont_pas_disponibles_de1a72e
 :R.string.ui_les_entrees_de_ce_lexique_ne_sont_pas_disponibles_8a78e37));
 });
 }
 /**
  * Renders a topic page. A first page replaces the body, while a later page replaces only the old
  * "more" button. The status shows the running total, for example offset 50 plus 50 topics with
  * more available gives "100+" and the label.
  */
 private void renderTopics(DictionaryTopicPage page,String query){
 List<String> topics=page.topics;
 if(page.offset==0){body.removeAllViews();}
 else if(topicMore!=null){body.removeView(topicMore);}
 topicMore=null;
 status.setVisibility(View.VISIBLE);
 boolean atlas="map".equals(state.getKind());
 status.setText(topics==null||topics.isEmpty()?
 com.ixvitor.bible.i18n.AppText.get(query==null||query.isEmpty()
 ?(atlas?R.string.ui_aucune_carte_dans_cet_atlas_16156c5:
 R.string.ui_ce_lexique_ne_contient_aucune_entree_3f2da98)
 :R.string.ui_aucun_resultat_trouve_fedb1f2):
 page.offset+topics.size()+(page.hasMore?"+":"")+com.ixvitor.bible.i18n.AppText.get(R.string.ui_elements_118539f));
 if(topics==null){return;}
 for(String item:topics){
 // Blank topic names are skipped, though they still count in the total and the next offset.
 if(item==null||item.trim().isEmpty()){continue;}
 TextView row=BibleUi.text(activity,item,15,-15658735);
 row.setTypeface(BibleUi.sans(activity,500));
 row.setGravity(Gravity.CENTER_VERTICAL);
 row.setPadding(BibleUi.dp(activity,12),0,BibleUi.dp(activity,12),0);
row.setBackground(BibleUi.ripple(activity,BibleUi.rounded(activity,BibleUi.background(activity),16),577786623));
LinearLayout.LayoutParams rowParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,BibleUi.dp(activity,42));
 rowParams.setMargins(BibleUi.dp(activity,7),BibleUi.dp(activity,3),BibleUi.dp(activity,7),BibleUi.dp(activity,3));
 body.addView(row,rowParams);
 row.setOnClickListener(view->{
 // Opening a topic stores it with scroll 0, so a restored pane reopens that entry at the top.
 saveState(state.getModuleId(),null,0,0,0,query,item,0);
 if("map".equals(state.getKind())){loadMapEntry(item);}
 else{loadDictionaryEntry(item);}
 });
 BibleUi.pressAnimation(row);
 }
 if(page.hasMore){
 // The button keeps the token current at render time; any later action makes it inert.
 long actionRequest=request;
 topicMore=BibleUi.quietButton(activity,com.ixvitor.bible.i18n.AppText.get(R.string.ui_resultats_suivants_f963362),
 ()->{
 if(isCurrent()&&actionRequest==request){
 loadTopics(query,page.offset+topics.size());
 }
 });
 topicMore.setTag("dictionary-topics-more");
 body.addView(topicMore,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
 }
 // Only a non-empty first page restores the saved scroll; appended pages keep the reader where
 // they are.
 if(topics.isEmpty()||page.offset!=0){return;}
 scroll.post(()->{if(isCurrent()){scroll.scrollTo(0,state.getScrollY());}});
 }
 /**
  * Opens a lexicon entry. A null entry means the topic is gone and shows a message instead of an
  * empty article.
  */
 private void loadDictionaryEntry(String topic){
 String moduleId=state.getModuleId();
 long actionRequest=++request;
 showMessage(com.ixvitor.bible.i18n.AppText.get(R.string.ui_ouverture_de_lentree_3ed65c0));
 services.executeIfCurrent(
 this::isCurrent,
 ()->services.dictionaryEntry(moduleId,topic),
 entry->{
 if(!isCurrent()||actionRequest!=request){return;}
 if(entry==null){
 showMessage(com.ixvitor.bible.i18n.AppText.get(R.string.ui_cette_entree_nest_plus_disponible_ad0c827));
 return;
 }
 renderDictionaryEntry(entry);
 },
 failure->{
 if(isCurrent()&&actionRequest==request){showMessage(com.ixvitor.bible.i18n.AppText.get(R.string.ui_cette_entree_na_pas_pu_etre_ouverte_60e07b9));}
 });
 }
 /**
  * Opens an atlas article. The background step checks the module is still an active atlas,
  * resolves includes and parses the blocks. The parse width is at least 900 px, so an 800 px
  * screen still parses at 900.
  */
 private void loadMapEntry(String topic){
 String moduleId=state.getModuleId();
 long actionRequest=++request;
 showMessage(com.ixvitor.bible.i18n.AppText.get(R.string.ui_ouverture_de_la_carte_6b52fec));
 services.executeIfCurrent(
 this::isCurrent,
 ()->{
 ModuleDescriptor descriptor=services.catalog().get(moduleId);
 if(descriptor==null||!descriptor.isActive()||!isAtlas(descriptor)){
 throw new java.io.IOException(com.ixvitor.bible.i18n.AppText.get(R.string.ui_cet_atlas_nest_plus_disponible_10990b1));
 }
 DictionaryEntry entry=services.modules().dictionaryEntry(moduleId,topic);
 if(entry==null){return null;}
 String resolved=ModuleArticleView.resolveAtlasIncludes(
 services,moduleId,entry.getDefinitionHtml());
 int maxWidth=Math.max(900,activity.getResources().getDisplayMetrics().widthPixels);
 return new AtlasPage(topic,SqliteColumns.numbering(descriptor),
 ModuleArticleView.parseAtlas(resolved,maxWidth));
 },
 page->{
 if(!isCurrent()||actionRequest!=request){return;}
 if(page==null){showMessage(com.ixvitor.bible.i18n.AppText.get(R.string.ui_cette_carte_nest_plus_disponible_19f31df));return;}
 // Stores the topic with scroll 0, matching the scroll to top below.
 saveState(state.getModuleId(),state.getNumbering(),state.getBookNumber(),
 state.getChapter(),state.getVerse(),state.getQuery(),topic,0);
 body.removeAllViews();
 status.setVisibility(View.GONE);
 ModuleArticleView.renderAtlasInline(activity,services,body,moduleId,
 page.title,page.numbering,page.blocks);
 TextView all=BibleUi.text(activity,com.ixvitor.bible.i18n.AppText.get(R.string.ui_toutes_les_cartes_b98f091),13,-9415937);
 all.setTypeface(BibleUi.sans(activity,600));
all.setPadding(BibleUi.dp(activity,11),BibleUi.dp(activity,8),0,BibleUi.dp(activity,8));
 // The "all maps" link goes at index 0, above the article that renderAtlasInline added.
 body.addView(all,0);
 all.setOnClickListener(view->{
 saveState(state.getModuleId(),null,0,0,0,state.getQuery(),null,0);
 loadTopics(state.getQuery());
 });
 scroll.post(()->scroll.scrollTo(0,0));
 BibleUi.enter(body);
 },
 failure->{
 if(isCurrent()&&actionRequest==request){showMessage(com.ixvitor.bible.i18n.AppText.get(R.string.ui_cette_carte_na_pas_pu_etre_ouverte_634db6a));}
 });
 }
 /**
  * Loads commentaries for the main reader's verse. It needs both a module and a source reference,
  * and the saved state then takes that reference as the pane's position.
  */
 private void loadCommentary(){
 String moduleId=state.getModuleId();
 VerseRef reference=sourceReference;
 if(moduleId==null){showMessage(com.ixvitor.bible.i18n.AppText.get(R.string.ui_choisissez_un_commentaire_installe_42ca07c));return;}
if(reference==null){showMessage(com.ixvitor.bible.i18n.AppText.get(R.string.ui_choisissez_un_passage_dans_la_bible_principale_30fad1a));return;}
 long actionRequest=++request;
showMessage(com.ixvitor.bible.i18n.AppText.get(R.string.ui_recherche_du_commentaire_ebbd961));
 services.executeIfCurrent(
 ()->isCurrent()&&actionRequest==request,
 ()->{
 ModuleDescriptor descriptor=services.catalog().get(moduleId);
 if(descriptor==null||!descriptor.isActive()||
 descriptor.getType()!=ModuleType.COMMENTARY){
 throw new java.io.IOException(com.ixvitor.bible.i18n.AppText.get(R.string.ui_ce_commentaire_nest_plus_disponible_3dbe1f0));
 }
 return services.modules().commentaries(moduleId,reference);
 },
 entries->{
 if(!isCurrent()||actionRequest!=request){return;}
 // Recorded so updateSourceReference does not reload for the same verse.
 lastCommentaryReference=reference;
 boolean sameVerse=state.getNumbering()==reference.getNumbering()&&
 state.getBookNumber()==reference.getBookNumber()&&
 state.getChapter()==reference.getChapter()&&state.getVerse()==reference.getVerse();
 saveState(moduleId,reference.getNumbering(),reference.getBookNumber(),
 reference.getChapter(),reference.getVerse(),state.getQuery(),
 state.getTopic(),sameVerse?state.getScrollY():0);
 renderCommentary(entries,reference);
 },
 failure->{
 if(isCurrent()&&actionRequest==request){showMessage(com.ixvitor.bible.i18n.AppText.get(R.string.ui_ce_commentaire_na_pas_pu_etre_charge_981b8aa));}
 });
 }
 /**
  * Shows one card per entry. Links are parsed with the pane's numbering or the reference's;
  * external links open outside, unsupported ones show feedback and the rest go through the router.
  */
 private void renderCommentary(List<CommentaryEntry> entries,VerseRef reference){
 body.removeAllViews();
 status.setVisibility(View.VISIBLE);
 status.setText(sourceReferenceLabel(reference));
 if(entries==null||entries.isEmpty()){
 TextView empty=BibleUi.text(activity,com.ixvitor.bible.i18n.AppText.get(R.string.ui_aucun_commentaire_pour_ce_verset_81cbdc3),15,-9407091);
empty.setPadding(BibleUi.dp(activity,13),BibleUi.dp(activity,12),BibleUi.dp(activity,13),BibleUi.dp(activity,12));
 body.addView(empty);
 return;
 }
 BibleLinkRouter linkRouter=new BibleLinkRouter(activity,services);
 for(CommentaryEntry item:entries){
 if(item==null){continue;}
 LinearLayout card=BibleUi.column(activity);
card.setPadding(BibleUi.dp(activity,12),BibleUi.dp(activity,10),BibleUi.dp(activity,12),BibleUi.dp(activity,10));
 card.setBackground(BibleUi.rounded(activity,BibleUi.background(activity),18));
LinearLayout.LayoutParams cardParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
 cardParams.setMargins(BibleUi.dp(activity,7),BibleUi.dp(activity,4),BibleUi.dp(activity,7),BibleUi.dp(activity,4));
 body.addView(card,cardParams);
 if(item.getMarker()!=null&&!item.getMarker().trim().isEmpty()){
 TextView marker=BibleUi.text(activity,item.getMarker(),12,-9415937);
 marker.setTypeface(BibleUi.sans(activity,600));
 card.addView(marker);
 }
 TextView text=BibleUi.text(activity,"",services.appearance().getFontSizeSp()-1,
 -15658735);
 text.setTag(COMMENTARY_ARTICLE_TAG);
 text.setTypeface(services.appearance().isSerif()
 ?BibleUi.serif(activity,400):BibleUi.sans(activity,400));
 text.setTextIsSelectable(true);
 text.setLineSpacing(BibleUi.dp(activity,3),1f);
 text.setText(ModuleTextFormatter.format(activity,item.getRawHtml(),href->{
 LinkTarget target=linkRouter.parse(href,state.getNumbering()==null?
 reference.getNumbering():state.getNumbering());
 if(target.getType()==LinkTarget.Type.EXTERNAL){
 linkRouter.openExternal(target,true);
 }
 else if(target.getType()==LinkTarget.Type.UNSUPPORTED){
activity.feedback(com.ixvitor.bible.i18n.AppText.get(R.string.ui_ce_lien_nest_pas_pris_en_charge_72ce3f8));
 }
 else{linkRouter.open(target,state.getModuleId());}
 }));
 card.addView(text,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
 }
 scroll.post(()->scroll.scrollTo(0,state.getScrollY()));
 BibleUi.enter(body);
 }
 /**
  * Receives the main reader's verse. Every pane updates its mapping book and labels; commentary
  * panes also reload for a new verse, with 180 ms debounce that replaces any pending reload.
  */
 void updateSourceReference(VerseRef reference,Book referenceBook){
 if(reference==null||destroyed){return;}
 sourceReference=reference;
 if(referenceBook!=null){mappingBook=referenceBook;}
 updateHeader();
 if(!"commentary".equals(state.getKind())){return;}
 if(!reference.equals(lastCommentaryReference)){
lastCommentaryReference=reference;
Runnable previous=pendingSourceUpdate;
if(previous!=null){handler.removeCallbacks(previous);}
pendingSourceUpdate=this::loadCommentary;
handler.postDelayed(pendingSourceUpdate,180);
 }
 }
 /**
  * Follows a position pushed from the main reader. If the chapter is already loaded it maps the
  * verse and scrolls at once. Otherwise it loads and checks that chapter in the background, then
  * renders it or scrolls. It returns early while a full load of that chapter is running, since
  * renderPage applies latestSyncAnchor.
  */
 void synchronizeScrollTo(ParallelScrollAnchor anchor,Book referenceBook){
 VerseRef reference=anchor==null?null:anchor.reference;
 if(!isBible()||reference==null||state.getModuleId()==null||destroyed){return;}
 latestSyncAnchor=anchor;
 latestSyncBook=referenceBook;
updateSourceReference(reference,referenceBook);
String expectedModuleId=state.getModuleId();
MappedReference loadedTarget=mapLoadedReference(reference,referenceBook);
if(loadedTarget!=null){
// The loaded chapter answers the request, so an in-flight sync load is abandoned.
if(pendingSyncReference!=null){request++;}
pendingSyncReference=null;
rememberSynchronizedReference(reference,referenceBook,expectedModuleId,loadedTarget);
// Only the verse field changes here, through updateVisibleReferenceState, so no onStateChanged is
// raised for synchronized motion.
if(state.getVerse()!=loadedTarget.verse){
VerseRef mappedReference=new VerseRef(loadedTarget.numbering,
loadedTarget.book.getBookNumber(),loadedTarget.chapter,loadedTarget.verse);
updateVisibleReferenceState(mappedReference);
}
applySynchronizedAnchor(anchor);
return;
}
// A full load of this chapter for the same book, matched by number or by name, is already running,
// and its render applies the stored anchor.
if(loadingBible&&state.getChapter()==reference.getChapter()){
if(state.getBookNumber()==reference.getBookNumber()){return;}
if(currentBook!=null&&referenceBook!=null&&
(sameName(currentBook.getLongName(),referenceBook.getLongName())||
sameName(currentBook.getShortName(),referenceBook.getShortName()))){
return;
}
}
// A load for this same chapter is already pending, so one more verse in that chapter needs no new
// request.
if(pendingSyncReference!=null&&
pendingSyncReference.getNumbering()==reference.getNumbering()&&
pendingSyncReference.getBookNumber()==reference.getBookNumber()&&
pendingSyncReference.getChapter()==reference.getChapter()){return;}
pendingSyncReference=reference;
long actionRequest=++request;
services.executeIfCurrent(
()->isCurrent()&&actionRequest==request,
()->{
ModuleDescriptor descriptor=services.catalog().get(expectedModuleId);
if(descriptor==null||!descriptor.isActive()||
descriptor.getType()!=ModuleType.BIBLE){
throw new java.io.IOException(com.ixvitor.bible.i18n.AppText.get(R.string.ui_cette_bible_nest_plus_disponible_0897f13));
}
Numbering numbering=
com.ixvitor.bible.bible.data.SqliteColumns.numbering(descriptor);
// Synchronization needs identical numbering; this Bible's versification is not mapped.
if(numbering!=reference.getNumbering()){
throw new java.io.IOException(com.ixvitor.bible.i18n.AppText.get(R.string.ui_numerotation_differente_aucune_correspondance_verifiee_pou_f30c777));
}
List<Book> books=services.modules().books(expectedModuleId);
Book selectedBook=numbering==reference.getNumbering()?
findBook(books,reference.getBookNumber()):null;
if(selectedBook==null&&referenceBook!=null){
for(Book candidate:books){
if(!candidate.isPresent()){continue;}
if(sameName(candidate.getLongName(),referenceBook.getLongName())||
sameName(candidate.getShortName(),referenceBook.getShortName())){
selectedBook=candidate;break;
}
}
}
if(selectedBook==null||!selectedBook.isPresent()){
throw new java.io.IOException(com.ixvitor.bible.i18n.AppText.get(R.string.ui_ce_livre_est_absent_de_cette_bible_5801710));
}
List<Integer> chapters=
services.modules().chapters(expectedModuleId,selectedBook.getBookNumber());
if(!chapters.contains(reference.getChapter())){
throw new java.io.IOException(com.ixvitor.bible.i18n.AppText.get(R.string.ui_ce_chapitre_est_absent_de_cette_bible_12092c3));
}
List<Verse> verses=services.modules()
.chapter(expectedModuleId,selectedBook.getBookNumber(),
reference.getChapter());
int selectedVerse=Math.max(1,reference.getVerse());
boolean verseExists=false;
for(Verse item:verses){
if(item.getRef().getVerse()==selectedVerse){verseExists=true;break;}
}
if(!verseExists){
throw new java.io.IOException(com.ixvitor.bible.i18n.AppText.get(R.string.ui_ce_verset_est_absent_de_cette_bible_37205dc));
}
int initialFontScale=ImportedReaderStyle.fontScalePercent(
ImportedReaderStyle.firstPayload(
services.myBibleProfile().items("READING_PREFERENCES")));
List<JSONObject> initialWordMarks=services.myBibleProfile()
.wordMarksForChapter(selectedBook.getBookNumber(),reference.getChapter());
BiblePage page=new BiblePage(
descriptor,selectedBook,numbering,reference.getChapter(),verses,
initialFontScale,initialWordMarks);
// verseIndex -1 marks a page not yet rendered, so projectMappedAnchor uses geometry instead.
return new MappedReference(page,-1,selectedVerse);
},
mappedReference->{
if(!isCurrent()||actionRequest!=request){return;}
// Sync may have been switched off while loading; the result is dropped then.
if(!activity.parallelSyncEnabled()){return;}
pendingSyncReference=null;
rememberSynchronizedReference(reference,referenceBook,
expectedModuleId,mappedReference);
boolean sameLocation=state.getNumbering()==mappedReference.numbering&&
state.getBookNumber()==mappedReference.book.getBookNumber()&&
state.getChapter()==mappedReference.chapter;
// A different chapter is saved with scroll 0 and rendered from the prepared page; renderPage then
// applies latestSyncAnchor.
if(!sameLocation){
saveState(expectedModuleId,mappedReference.numbering,
mappedReference.book.getBookNumber(),mappedReference.chapter,
mappedReference.verse,state.getQuery(),null,0);
currentBook=mappedReference.book;
loadBible(mappedReference.page);
return;
}
if(state.getVerse()!=mappedReference.verse){
saveState(expectedModuleId,mappedReference.numbering,
mappedReference.book.getBookNumber(),mappedReference.chapter,
mappedReference.verse,state.getQuery(),state.getTopic(),state.getScrollY());
}
if(latestSyncAnchor!=null){applySynchronizedAnchor(latestSyncAnchor);}
},
failure->{
if(!isCurrent()||actionRequest!=request||
!activity.parallelSyncEnabled()){return;}
pendingSyncReference=null;
String message=failure==null||failure.getMessage()==null||
failure.getMessage().trim().isEmpty()
?com.ixvitor.bible.i18n.AppText.get(R.string.ui_la_reference_nest_pas_disponible_e172921):failure.getMessage();
// The failure key ties together module, book, chapter and message, so repeated pushes for the same
// failing chapter show one notice.
String bookKey=referenceBook==null?
Integer.toString(reference.getBookNumber()):referenceBook.getShortName();
String failureKey=expectedModuleId+"|"+bookKey+"|"+
reference.getChapter()+"|"+message;
if(!failureKey.equals(lastSyncFailureKey)){
lastSyncFailureKey=failureKey;
activity.feedback(com.ixvitor.bible.i18n.AppText.get(R.string.ui_synchronisation_impossible_ec1580c)
+message);
}
});
}
/**
 * Finds the last loaded verse whose number is at or before the requested one, using a binary
 * search for the upper bound. With verses 1,2,3,5,6 a request for 4 gives verse 3 at index 2. A
 * request below the first verse gives null. Verse numbers must ascend.
 */
private MappedReference mapLoadedReference(VerseRef reference,Book referenceBook){
BiblePage page=pageFor(reference);
if(page==null||page.verses.isEmpty()){return null;}
// Binary search for the last loaded verse at or before the requested verse.
int low=0;
int high=page.verses.size();
while(low<high){
int middle=(low+high)>>>1;
if(page.verses.get(middle).getRef().getVerse()<=
reference.getVerse()){low=middle+1;}
else{high=middle;}
}
int index=low-1;
if(index<0){return null;}
int verse=page.verses.get(index).getRef().getVerse();
return verse<=0?null:new MappedReference(page,index,verse);
}
/**
 * Matches on numbering, book number and chapter; the verse is ignored.
 */
private BiblePage pageFor(VerseRef reference){
if(reference==null){return null;}
for(BiblePage page:loadedBiblePages){
if(page.numbering==reference.getNumbering()&&
page.book.getBookNumber()==reference.getBookNumber()&&
page.chapter==reference.getChapter()){return page;}
}
return null;
}
/**
 * Appends the next chapter when the space left below the viewport drops under max(520 dp, viewport
 * height). With body 6000, scroll 4800 and height 1000, 200 px remain, so it loads. It never runs
 * together with a backward load.
 */
private void maybeLoadNextBibleChapter(){
if(!isCurrent()||!isBible()||scroll==null||body==null||
scroll.isRebasingContent()||
loadedBiblePages.isEmpty()||loadingNextBibleChapter||loadingPreviousBibleChapter||reachedBibleEnd){return;}
if(scroll.getHeight()<=0||body.getHeight()<=0){return;}
// Throttle: a check is skipped within 96 dp of the last prefetch position while the content height
// is unchanged.
if(hasBiblePrefetchScroll&&
Math.abs(scroll.getScrollY()-lastBiblePrefetchScrollY)<BibleUi.dp(activity,96)&&
body.getHeight()==lastBiblePrefetchContentHeight){return;}
int remaining=body.getHeight()-scroll.getScrollY()-scroll.getHeight();
int threshold=Math.max(BibleUi.dp(activity,520),scroll.getHeight());
if(remaining>threshold){return;}
BiblePage anchor=loadedBiblePages.get(loadedBiblePages.size()-1);
String moduleId=anchor.descriptor.getId();
long pagingGeneration=++biblePagingGeneration;
loadingNextBibleChapter=true;
lastBiblePrefetchScrollY=scroll.getScrollY();
lastBiblePrefetchContentHeight=body.getHeight();
hasBiblePrefetchScroll=true;
services.executeIfCurrent(
()->isCurrent()&&pagingGeneration==biblePagingGeneration,
()->adjacentBiblePage(anchor,1),
next->{
if(!isCurrent()||pagingGeneration!=biblePagingGeneration){return;}
loadingNextBibleChapter=false;
// Dropped if the module changed or the bottom chapter is no longer the one this load started from.
if(!moduleId.equals(state.getModuleId())||loadedBiblePages.isEmpty()||
loadedBiblePages.get(loadedBiblePages.size()-1)!=anchor){return;}
if(next==null){reachedBibleEnd=true;return;}
lastBiblePrefetchScrollY=scroll.getScrollY();
hasBiblePrefetchScroll=true;
renderBible(next,1);
// Checks again after layout, so several short chapters can load in a row until the viewport is
// filled.
scroll.afterContentLayout(()->{
if(isCurrent()&&pagingGeneration==biblePagingGeneration){
maybeLoadNextBibleChapter();
}
});
},
failure->{
if(pagingGeneration!=biblePagingGeneration){return;}
loadingNextBibleChapter=false;
if(isCurrent()){activity.feedback(com.ixvitor.bible.i18n.AppText.get(R.string.ui_le_chapitre_suivant_na_pas_pu_etre_charge_a356241));}
});
}
/**
 * Prepends the previous chapter when the scroll is within 220 dp of the top. It waits while any
 * other load runs and uses the same 96 dp throttle.
 */
private void maybeLoadPreviousBibleChapter(){
if(!isCurrent()||!isBible()||scroll==null||body==null||
scroll.isRebasingContent()||
loadedBiblePages.isEmpty()||loadingPreviousBibleChapter||loadingNextBibleChapter||reachedBibleBeginning||scroll.getHeight()<=0){return;}
if(scroll.getScrollY()>BibleUi.dp(activity,220)){return;}
if(hasBiblePrefetchScroll&&
Math.abs(scroll.getScrollY()-lastBiblePrefetchScrollY)<BibleUi.dp(activity,96)&&
body.getHeight()==lastBiblePrefetchContentHeight){return;}
BiblePage anchor=loadedBiblePages.get(0);
String moduleId=anchor.descriptor.getId();
long pagingGeneration=++biblePagingGeneration;
loadingPreviousBibleChapter=true;
lastBiblePrefetchScrollY=scroll.getScrollY();
lastBiblePrefetchContentHeight=body.getHeight();
hasBiblePrefetchScroll=true;
services.executeIfCurrent(
()->isCurrent()&&pagingGeneration==biblePagingGeneration,
()->adjacentBiblePage(anchor,-1),
previous->{
if(!isCurrent()||pagingGeneration!=biblePagingGeneration){return;}
loadingPreviousBibleChapter=false;
if(!moduleId.equals(state.getModuleId())||loadedBiblePages.isEmpty()||
loadedBiblePages.get(0)!=anchor){return;}
// At the first chapter, a forward check is posted, because this backward load may have kept one
// from starting.
if(previous==null){
reachedBibleBeginning=true;
hasBiblePrefetchScroll=false;
scroll.post(this::maybeLoadNextBibleChapter);
return;
}
lastBiblePrefetchScrollY=scroll.getScrollY();
hasBiblePrefetchScroll=true;
renderBible(previous,-1);
},
failure->{
if(pagingGeneration!=biblePagingGeneration){return;}
loadingPreviousBibleChapter=false;
if(isCurrent()){activity.feedback(com.ixvitor.bible.i18n.AppText.get(R.string.ui_le_chapitre_precedent_na_pas_pu_etre_charge_c6643a4));}
});
}
/**
 * Finds the next (step 1) or previous (step -1) chapter by position in the book's chapter list. At
 * a book's edge, or when the anchor chapter is not listed, it walks the books that way, skipping
 * absent or empty ones, and takes the first chapter going forward or the last going back. Returns
 * null at either end of the Bible.
 */
private BiblePage adjacentBiblePage(BiblePage anchor,int step) throws java.io.IOException{
String moduleId=anchor.descriptor.getId();
List<Book> books=services.modules().books(moduleId);
List<Integer> chapters=
services.modules().chapters(moduleId,anchor.book.getBookNumber());
int currentIndex=chapters.indexOf(anchor.chapter);
Book targetBook=anchor.book;
int targetChapter=0;
int candidateIndex=currentIndex+step;
if(currentIndex>=0&&candidateIndex>=0&&candidateIndex<chapters.size()){
targetChapter=chapters.get(candidateIndex);
}
if(targetChapter==0){
int bookIndex=-1;
for(int index=0;index<books.size();index++){
if(books.get(index).getBookNumber()==anchor.book.getBookNumber()){
bookIndex=index;break;
}
}
for(int index=bookIndex+step;index>=0&&index<books.size();index+=step){
Book candidate=books.get(index);
if(!candidate.isPresent()){continue;}
List<Integer> candidateChapters=
services.modules().chapters(moduleId,candidate.getBookNumber());
if(candidateChapters.isEmpty()){continue;}
targetBook=candidate;
targetChapter=step<0?
candidateChapters.get(candidateChapters.size()-1):
candidateChapters.get(0);
break;
}
}
if(targetChapter==0){return null;}
List<JSONObject> wordMarks=services.myBibleProfile()
.wordMarksForChapter(targetBook.getBookNumber(),targetChapter);
// The neighbour inherits the anchor's module, numbering and font scale; only word marks are read
// again.
return new BiblePage(anchor.descriptor,targetBook,anchor.numbering,
targetChapter,services.modules().chapter(moduleId,
targetBook.getBookNumber(),targetChapter),anchor.fontScalePercent,wordMarks);
}
/**
 * A success clears the failure key, so the next failure is announced again, and takes the source
 * book as the mapping book.
 */
private void rememberSynchronizedReference(VerseRef sourceChapterReference,
Book referenceBook,String moduleId,MappedReference mappedReference){
lastSyncFailureKey=null;
if(referenceBook!=null){mappingBook=referenceBook;}
}
/**
 * Returns the verse 64 dp below the top, or the main reader's verse when no row can be captured.
 */
private VerseRef visibleBibleVerse(){
if(body==null||scroll==null){return null;}
ParallelScrollAnchor anchor=VerseScrollGeometry.capture(
body,0,scroll.getScrollY(),BibleUi.dp(activity,64));
return anchor==null?sourceReference:anchor.reference;
}
void setScrollFollowing(boolean following){
if(scroll!=null&&isBible()){scroll.setFollowing(following);}
}
/**
 * No report while applying a synchronized position or while centring, so those motions are not
 * sent back.
 */
void reportCurrentScrollAnchor(){
if(!isCurrent()||!isBible()||applyingSynchronizedPosition||
scroll==null||scroll.hasCenterTarget()||
onVerseVisible==null){return;}
reportCurrentScrollAnchor(VerseScrollGeometry.capture(
body,0,scroll.getScrollY(),BibleUi.dp(activity,64)));
}
private void reportCurrentScrollAnchor(ParallelScrollAnchor anchor){
if(!isCurrent()||!isBible()||applyingSynchronizedPosition||
scroll==null||scroll.hasCenterTarget()||
onVerseVisible==null||anchor==null){return;}
onVerseVisible.accept(anchor,currentBook);
}
/**
 * Saves the current scroll offset together with the visible verse for Bible panes; other kinds
 * keep their saved reference fields.
 */
private void persistCurrentScrollState(){
if(scroll==null||state==null){return;}
VerseRef visible=isBible()?visibleBibleVerse():null;
saveState(state.getModuleId(),
visible==null?state.getNumbering():visible.getNumbering(),
visible==null?state.getBookNumber():visible.getBookNumber(),
visible==null?state.getChapter():visible.getChapter(),
visible==null?state.getVerse():visible.getVerse(),
state.getQuery(),state.getTopic(),scroll.getScrollY());
}
/**
 * Records a new visible verse without raising onStateChanged; the debounced save publishes it
 * later. The header refreshes only when numbering, book or chapter changed.
 */
private void updateVisibleReferenceState(VerseRef reference){
if(reference==null){return;}
boolean bookChanged=state.getNumbering()!=reference.getNumbering()
||state.getBookNumber()!=reference.getBookNumber()
||state.getChapter()!=reference.getChapter();
state=new ReaderState.TabletPaneState(state.getId(),state.getKind(),
state.getModuleId(),reference.getNumbering(),reference.getBookNumber(),
reference.getChapter(),reference.getVerse(),state.getQuery(),
state.getTopic(),state.getScrollY());
if(bookChanged){updateHeader();}
}
void onHostPause(){
handler.removeCallbacks(persistScrollState);
persistCurrentScrollState();
}
/**
 * Re-applies text colours to rendered Bible content after resume: verse numbers get the muted
 * colour, while titles and notices get the main text colour.
 */
void onHostResume(){
if(destroyed||!isBible()||currentBiblePage==null||body==null){return;}
int color=BibleUi.textColor(activity,-15658735);
int mutedColor=BibleUi.textColor(activity,-9415937);
for(int index=0;index<body.getChildCount();index++){
View child=body.getChildAt(index);
if(child instanceof TextView){((TextView)child).setTextColor(color);}
else if(child instanceof LinearLayout&&child.getTag() instanceof VerseRef){
LinearLayout row=(LinearLayout)child;
if(row.getChildCount()>=2){
View indexView=row.getChildAt(0);
View textView=row.getChildAt(1);
if(indexView instanceof TextView){
((TextView)indexView).setTextColor(mutedColor);
}
if(textView instanceof TextView){
((TextView)textView).setTextColor(color);
}
}
}
}
body.invalidate();
if(scroll!=null){scroll.invalidate();}
if(root!=null){root.invalidate();}
}
/**
 * Centres the pane on a main-reader verse. The anchor uses fraction 0.5, and the stored navigation
 * source makes later synchronized anchors centre on it as well.
 */
void centerReference(VerseRef reference,Book referenceBook){
if(!isBible()||reference==null){return;}
navigationCenterSource=reference;
navigationCenterBook=referenceBook;
synchronizeScrollTo(new ParallelScrollAnchor(reference,0.5),referenceBook);
applyNavigationCenter();
}
void cancelNavigationCenter(){
navigationCenterSource=null;
if(scroll!=null){scroll.cancelCenter();}
}
/**
 * Centres on the loaded verse at or before the navigation source; does nothing until that chapter
 * is loaded.
 */
private void applyNavigationCenter(){
if(navigationCenterSource==null){return;}
MappedReference target=mapLoadedReference(
navigationCenterSource,navigationCenterBook);
if(target==null){return;}
scrollToBibleVerse(new VerseRef(target.numbering,target.book.getBookNumber(),
target.chapter,target.verse));
}
/**
 * Captures the verse at mid-viewport and centres on it.
 */
void centerVisibleForFocus(){
ParallelScrollAnchor anchor=VerseScrollGeometry.capture(
body,0,scroll.getScrollY(),scroll.getHeight()/2);
if(anchor!=null){scrollToBibleVerse(anchor.reference);}
}
/**
 * Applies a synchronized anchor. A pending centre request takes precedence. Otherwise the mapped
 * verse's row is located and the scroll set with the flag raised, so the scroll listener marks
 * that motion as synchronized; the old flag value is then restored.
 */
private void applySynchronizedAnchor(ParallelScrollAnchor anchor){
if(navigationCenterSource!=null||scroll.hasCenterTarget()){
applyNavigationCenter();
return;
}
MappedReference target=mapLoadedReference(anchor.reference,latestSyncBook);
if(target==null||scroll==null){return;}
VerseRef reference=new VerseRef(target.page.numbering,
target.page.book.getBookNumber(),target.page.chapter,target.verse);
Integer targetScroll=projectMappedAnchor(
target,anchor,BibleUi.dp(activity,64));
if(targetScroll==null){return;}
boolean previous=applyingSynchronizedPosition;
applyingSynchronizedPosition=true;
lastReportedReference=reference;
scroll.scrollTo(0,targetScroll);
applyingSynchronizedPosition=previous;
}
/**
 * Computes the scroll offset for an anchor within the mapped verse's row. The row sits at
 * views[verseIndex+1] because views[0] is the title. Its bottom extends to the next row's top, or
 * to the first verse row of the next loaded chapter. Unrendered targets fall back to geometry, and
 * an unmeasured row yields null.
 */
private Integer projectMappedAnchor(MappedReference target,
ParallelScrollAnchor anchor,int preferredOffset){
BiblePage page=target.page;
int rowIndex=target.verseIndex+1;
if(page==null||rowIndex<=0||rowIndex>=page.views.size()){
return VerseScrollGeometry.project(
body,0,anchor,preferredOffset);
}
View row=page.views.get(rowIndex);
if(row.getHeight()<=0){return null;}
int top=row.getTop();
int bottom=row.getBottom();
if(target.verseIndex+1<page.verses.size()){
View next=page.views.get(rowIndex+1);
if(next.getTop()>top){bottom=next.getTop();}
}
else{
int pageIndex=loadedBiblePages.indexOf(page);
for(int index=pageIndex+1;index<loadedBiblePages.size();index++){
BiblePage nextPage=loadedBiblePages.get(index);
if(nextPage.verses.isEmpty()||nextPage.views.size()<2){continue;}
View nextFirst=nextPage.views.get(1);
if(nextFirst.getTop()>top){bottom=nextFirst.getTop();}
break;
}
}
return anchor.project(top,bottom,preferredOffset);
}
/**
 * Asks the scroll view to centre the row tagged with this reference. The row is looked up at
 * centring time, and the request is abandoned once the pane stops being a current Bible pane.
 */
private void scrollToBibleVerse(VerseRef target){
if(!isBible()||body==null||scroll==null){return;}
scroll.centerOn(body,()->{
for(int index=0;index<body.getChildCount();index++){
View child=body.getChildAt(index);
if(target.equals(child.getTag())){return child;}
}
return null;
},()->isCurrent()&&isBible(),null);
}
/**
 * Compares each loaded chapter's marks with the new ones as sorted JSON strings and does nothing
 * if all match. Otherwise it re-renders every loaded chapter with its new marks, reusing verses
 * and parsed markup: the first replaces the content and the rest are appended. The verse 72 dp
 * below the top is then restored.
 */
void refreshWordMarks(List<JSONObject> updatedMarks){
if(currentBiblePage==null||destroyed){return;}
ParallelScrollAnchor anchor=VerseScrollGeometry.capture(
body,0,scroll.getScrollY(),BibleUi.dp(activity,72));
List<BiblePage> pages=new ArrayList<>(loadedBiblePages);
boolean changed=false;
for(BiblePage page:pages){
List<String> current=new ArrayList<>();
List<String> updated=new ArrayList<>();
for(JSONObject item:page.wordMarks){current.add(item.toString());}
for(JSONObject item:updatedMarks){
if(item.optInt("bookNumber",-1)==page.book.getBookNumber()&&
item.optInt("chapter",-1)==page.chapter){
updated.add(item.toString());
}
}
Collections.sort(current);
Collections.sort(updated);
if(!current.equals(updated)){
changed=true;
break;
}
}
if(!changed){return;}
BiblePage activeOriginal=currentBiblePage;
int pageIndex=0;
for(BiblePage page:pages){
List<JSONObject> pageMarks=new ArrayList<>();
for(JSONObject item:updatedMarks){
if(item.optInt("bookNumber",-1)==page.book.getBookNumber()&&
item.optInt("chapter",-1)==page.chapter){
pageMarks.add(item);
}
}
BiblePage refreshed=new BiblePage(page.descriptor,page.book,page.numbering,
page.chapter,page.verses,page.fontScalePercent,pageMarks,page.markups);
renderBible(refreshed,pageIndex++==0?0:1);
// renderBible makes the first page current, so the page that was current before is pointed back to
// its refreshed copy.
if(page==activeOriginal){currentBiblePage=refreshed;}
}
currentBook=currentBiblePage==null?currentBook:currentBiblePage.book;
if(anchor!=null){
long refresh=request;
scroll.post(()->{
if(!isCurrent()||refresh!=request||scroll.hasCenterTarget()){return;}
Integer target=VerseScrollGeometry.project(
body,0,anchor,BibleUi.dp(activity,72));
if(target!=null){scroll.scrollTo(0,target);}
});
}
}
/**
 * Bible panes re-render the current chapter; other panes update their article text in place.
 */
void previewAppearance(){
if(isBible()){refreshStrongVisibility();}
else if(body!=null&&!destroyed){updateArticleAppearance(body);}
}
/**
 * Walks the view tree and resizes only text views tagged as articles, using the appearance size
 * minus the reduction and at least 1 sp.
 */
private void updateArticleAppearance(View view){
if(view instanceof TextView){
TextView text=(TextView)view;
float reduction;
if(text.getTag()==LEXICON_ARTICLE_TAG){reduction=2f;}
else if(text.getTag()==COMMENTARY_ARTICLE_TAG){reduction=1f;}
else{return;}
text.setTextSize(Math.max(1f,services.appearance().getFontSizeSp()-reduction));
text.setTypeface(services.appearance().isSerif()
?BibleUi.serif(activity,400):BibleUi.sans(activity,400));
return;
}
if(view instanceof ViewGroup){
ViewGroup group=(ViewGroup)view;
for(int index=0;index<group.getChildCount();index++){
updateArticleAppearance(group.getChildAt(index));
}
}
}
/**
 * Builds the entry view: a back link to the results, the title, any non-blank detail lines, then
 * the definition at the appearance size minus 2. The saved scroll is restored after layout.
 */
private void renderDictionaryEntry(DictionaryEntry entry){
body.removeAllViews();
status.setVisibility(View.VISIBLE);
status.setText(com.ixvitor.bible.i18n.AppText.get(R.string.ui_entree_du_lexique_3a845de));
TextView back=BibleUi.text(activity,com.ixvitor.bible.i18n.AppText.get(R.string.ui_resultats_70ed7f5),13,-9415937);
back.setTypeface(BibleUi.sans(activity,600));
back.setPadding(BibleUi.dp(activity,11),BibleUi.dp(activity,6),0,BibleUi.dp(activity,4));
body.addView(back);
back.setOnClickListener(view->{
saveState(state.getModuleId(),null,0,0,0,state.getQuery(),null,0);
loadTopics(state.getQuery());
});
TextView title=BibleUi.text(activity,entry.getTopic(),22,-15658735);
title.setTypeface(BibleUi.serif(activity,700));
title.setPadding(BibleUi.dp(activity,11),BibleUi.dp(activity,5),BibleUi.dp(activity,11),BibleUi.dp(activity,4));
body.addView(title);
if(entry.getLexeme()!=null&&!entry.getLexeme().trim().isEmpty()){
addDetailLine(com.ixvitor.bible.i18n.AppText.get(R.string.ui_mot_ca58074)+entry.getLexeme());
}
if(entry.getTransliteration()!=null&&!entry.getTransliteration().trim().isEmpty()){
addDetailLine(entry.getTransliteration());
}
if(entry.getPronunciation()!=null&&!entry.getPronunciation().trim().isEmpty()){
addDetailLine(entry.getPronunciation());
}
if(entry.getShortDefinition()!=null&&!entry.getShortDefinition().trim().isEmpty()){
addDetailLine(entry.getShortDefinition());
}
TextView content=BibleUi.text(activity,"",services.appearance().getFontSizeSp()-2,
-15658735);
content.setTag(LEXICON_ARTICLE_TAG);
content.setTypeface(services.appearance().isSerif()
?BibleUi.serif(activity,400):BibleUi.sans(activity,400));
// Links in lexicon definitions do nothing when tapped.
content.setText(ModuleTextFormatter.format(
activity,entry.getDefinitionHtml(),href->{}));
content.setGravity(Gravity.START|Gravity.TOP);
content.setTextIsSelectable(true);
content.setPadding(BibleUi.dp(activity,11),BibleUi.dp(activity,5),BibleUi.dp(activity,11),BibleUi.dp(activity,24));
body.addView(content);
status.setVisibility(View.GONE);
scroll.post(()->scroll.scrollTo(0,state.getScrollY()));
BibleUi.enter(body);
}
private void addDetailLine(String text){
TextView line=BibleUi.text(activity,text,13,-9407091);
line.setPadding(BibleUi.dp(activity,11),BibleUi.dp(activity,3),BibleUi.dp(activity,11),BibleUi.dp(activity,3));
body.addView(line);
}
/**
 * Clears the body before showing the message, so a message always replaces the content.
 */
private void showMessage(String text){
if(status==null){return;}
body.removeAllViews();
status.setVisibility(View.VISIBLE);
status.setText(text);
}
/**
 * The pane header is hidden for Bible panes, which are driven through the chooseXFromGlobalHeader
 * methods instead. Other kinds show a module label, which is refreshed from the catalog only when
 * the module id changes and keeps the placeholder if the lookup fails.
 */
private void updateHeader(){
if(header!=null){
header.setVisibility(isBible()?View.GONE:View.VISIBLE);
}
if(kindChip!=null){
String kindText=kindLabel(state.getKind());
if(!kindText.contentEquals(kindChip.getText())){
kindChip.setText(kindText);
kindChip.setContentDescription(com.ixvitor.bible.i18n.AppText.get(R.string.ui_type_du_panneau_4851058)+kindText+com.ixvitor.bible.i18n.AppText.get(R.string.ui_toucher_pour_changer_ade7f1f));
}
}
if(isBible()||moduleLabel==null){return;}
String currentModuleId=state.getModuleId();
if(!Objects.equals(currentModuleId,headerModuleId)){
headerModuleId=currentModuleId;
headerModuleName=com.ixvitor.bible.i18n.AppText.get(R.string.ui_choisir_un_module_6ac5f89);
if(headerModuleId!=null){
try{
ModuleDescriptor descriptor=services.catalog().get(headerModuleId);
if(descriptor!=null){headerModuleName=descriptor.getAbbreviation();}
}catch(java.io.IOException ignored){
}
}
}
if(!headerModuleName.contentEquals(moduleLabel.getText())){
moduleLabel.setText(headerModuleName);
}
// The source-reference label is shown for commentary panes and hidden for lexicon and atlas panes.
boolean locationVisible=isBible()||"commentary".equals(state.getKind());
locationLabel.setVisibility(locationVisible?View.VISIBLE:View.GONE);
if(isBible()){
String book=currentBook!=null&&currentBook.getBookNumber()==state.getBookNumber()?
currentBook.getShortName():(state.getBookNumber()>0?com.ixvitor.bible.i18n.AppText.get(R.string.ui_livre_f3cec49)+state.getBookNumber():com.ixvitor.bible.i18n.AppText.get(R.string.ui_passage_9e4ccf3));
String text=state.getChapter()<=0?com.ixvitor.bible.i18n.AppText.get(R.string.ui_passage_9e4ccf3):book+" "+state.getChapter();
if(!text.contentEquals(locationLabel.getText())){locationLabel.setText(text);}
}
else if(locationVisible){
String reference=sourceReferenceLabel(sourceReference);
if(!reference.contentEquals(locationLabel.getText())){locationLabel.setText(reference);}
}
// A commentary pane's status line mirrors the source reference.
if("commentary".equals(state.getKind())){
String commentaryReference=sourceReferenceLabel(sourceReference);
if(!commentaryReference.contentEquals(status.getText())){status.setText(commentaryReference);}
}
}
private void saveState(String moduleId,Numbering numbering,int bookNumber,int chapter,int verse,
String query,String topic,int scrollY){
saveState(moduleId,numbering,bookNumber,chapter,verse,query,topic,scrollY,state.getKind());
}
/**
 * Swaps in a new state and notifies onStateChanged. A call identical to the current state does
 * nothing. A module or kind change drops sync anchors and the loading flag, and clears Strong
 * availability unless the pane stays on the same Bible module. The header refreshes when module,
 * kind, numbering, book or chapter changed.
 */
private void saveState(String moduleId,Numbering numbering,int bookNumber,int chapter,int verse,
String query,String topic,int scrollY,String kind){
if(Objects.equals(state.getModuleId(),moduleId)&&state.getNumbering()==numbering&&
state.getBookNumber()==bookNumber&&state.getChapter()==chapter&&state.getVerse()==verse&&
Objects.equals(state.getQuery(),query)&&Objects.equals(state.getTopic(),topic)&&
state.getScrollY()==scrollY&&state.getKind().equals(kind)){return;}
boolean headerChanged=!Objects.equals(state.getModuleId(),moduleId)||
!state.getKind().equals(kind)||state.getNumbering()!=numbering||
state.getBookNumber()!=bookNumber||state.getChapter()!=chapter;
if(!Objects.equals(state.getModuleId(),moduleId)||!state.getKind().equals(kind)){
loadingBible=false;
latestSyncAnchor=null;
latestSyncBook=null;
pendingSyncReference=null;
boolean sameBibleIdentity=isBibleKind(kind)&&kind.equals(state.getKind())&&
Objects.equals(state.getModuleId(),moduleId);
if(strongAvailable&&!sameBibleIdentity){
setStrongAvailable(false);
}
}
state=new ReaderState.TabletPaneState(state.getId(),kind,moduleId,numbering,bookNumber,chapter,verse,
query,topic,scrollY);
if(onStateChanged!=null){onStateChanged.accept(state);}
if(headerChanged){updateHeader();}
}
/**
 * Saves the scroll before setting destroyed, since later work checks that flag. Bumping both
 * tokens makes every pending callback drop its result, and queued frames, searches and commentary
 * reloads are removed.
 */
void destroy(){
handler.removeCallbacks(persistScrollState);
if(scroll!=null){scroll.removeCallbacks(scrollFrame);}
scrollFrameQueued=false;
pendingScrollWasSynchronized=false;
persistCurrentScrollState();
destroyed=true;
if(strongSupport!=null){strongSupport.unregisterSelectionSurface(scroll);}
request++;
biblePagingGeneration++;
if(pendingSearch!=null){handler.removeCallbacks(pendingSearch);}
if(pendingSourceUpdate!=null){handler.removeCallbacks(pendingSourceUpdate);}
if(root!=null){root.animate().cancel();}
if(scroll!=null){scroll.setOnScrollChangeListener(null);}
}
private boolean isCurrent(){
return !destroyed&&activity.isCurrent(generation);
}
/**
 * A descriptor is an atlas when its metadata has a "type" key whose trimmed value is "atlas", both
 * compared ignoring case.
 */
private static boolean isAtlas(ModuleDescriptor descriptor){
if(descriptor==null){return false;}
for(Map.Entry<String,String> entry:descriptor.getMetadata().entrySet()){
if("type".equalsIgnoreCase(entry.getKey())&&
"atlas".equalsIgnoreCase(entry.getValue().trim())){return true;}
}
return false;
}
private static Book findBook(List<Book> books,int bookNumber){
if(books==null){return null;}
for(Book book:books){if(book.getBookNumber()==bookNumber){return book;}}
return null;
}
/**
 * Trimmed, case-insensitive name comparison; a null on either side never matches.
 */
private static boolean sameName(String left,String right){
return left!=null&&right!=null&&
left.trim().toLowerCase(Locale.ROOT).equals(
right.trim().toLowerCase(Locale.ROOT));
}
/**
 * Formats a source reference as the mapping book's short name plus chapter:verse. Without a
 * mapping book it uses a generic book label with the number, and without a reference a
 * placeholder.
 */
private String sourceReferenceLabel(VerseRef reference){
if(reference==null){return com.ixvitor.bible.i18n.AppText.get(R.string.ui_passage_principal_f9cb6bd);}
Book book=mappingBook;
String bookName=book!=null?
book.getShortName():com.ixvitor.bible.i18n.AppText.get(R.string.ui_livre_f3cec49)+reference.getBookNumber();
return bookName+" "+reference.getChapter()+":"+reference.getVerse();
}
Book currentBook(){
return currentBook;
}
boolean isBiblePane(){
return isBible();
}
interface VerseSelectionListener{
void onSelected(View anchor,VerseRef reference,Book book,boolean longPress);
}
/**
 * One chapter as loaded for display. Markup is parsed once when built unless supplied, so
 * re-renders reuse it, and renderBible fills views with the title followed by one row per verse.
 */
private static final class BiblePage{
final ModuleDescriptor descriptor;
final Book book;
final Numbering numbering;
final int chapter;
final List<Verse> verses;
final int fontScalePercent;
final List<JSONObject> wordMarks;
final List<VerseMarkup> markups;
final List<View> views=new ArrayList<>();
BiblePage(ModuleDescriptor descriptor,Book book,Numbering numbering,int chapter,
List<Verse> verses,int fontScalePercent,List<JSONObject> wordMarks){
this(descriptor,book,numbering,chapter,verses,fontScalePercent,wordMarks,null);
}
BiblePage(ModuleDescriptor descriptor,Book book,Numbering numbering,int chapter,
List<Verse> verses,int fontScalePercent,List<JSONObject> wordMarks,List<VerseMarkup> markups){
if(markups!=null){
this.markups=markups;
}else{
this.markups=new ArrayList<>();
if(verses!=null){
for(Verse verse:verses){
this.markups.add(VerseTextParser.parse(verse.getRawText(),
verse.getRef().getBookNumber(),descriptor.getMetadata()));
}
}
}
this.descriptor=descriptor;
this.book=book;
this.numbering=numbering;
this.chapter=chapter;
this.verses=verses==null?Collections.emptyList():verses;
this.fontScalePercent=fontScalePercent;
this.wordMarks=wordMarks==null?Collections.emptyList():wordMarks;
}
}
/**
 * A verse chosen for synchronization. When built from a page, verseIndex points into the page's
 * verses; -1 means that position is unknown.
 */
private static final class MappedReference{
final Numbering numbering;
final Book book;
final int chapter;
final BiblePage page;
final int verseIndex;
final int verse;
MappedReference(Numbering numbering,Book book,int chapter,int verse){
this.numbering=numbering;
this.book=book;
this.chapter=chapter;
this.page=null;
this.verseIndex=-1;
this.verse=verse;
}
MappedReference(BiblePage page,int verseIndex,int verse){
this.page=page;
this.numbering=page.numbering;
this.book=page.book;
this.chapter=page.chapter;
this.verseIndex=verseIndex;
this.verse=verse;
}
}
/**
 * Books and chapters fetched together for the chapter sheet.
 */
private static final class PassageChoices{
final List<Book> books;
final List<Integer> chapters;
PassageChoices(List<Book> books,List<Integer> chapters){
this.books=books;
this.chapters=chapters;
}
}
/**
 * Parsed atlas article: title, module numbering and the blocks that renderAtlasInline draws.
 */
private static final class AtlasPage{
final String title;
final Numbering numbering;
final List<ModuleArticleView.AtlasBlock> blocks;
AtlasPage(String title,Numbering numbering,List<ModuleArticleView.AtlasBlock> blocks){
this.title=title;
this.numbering=numbering;
this.blocks=blocks;
}
}
}
