/*
 * Builds and fills the map part of a study panel. loadMapData snapshots the current query, offset,
 * atlas choice and passage, then works in the background. It either searches the built-in place
 * catalog, optionally suggesting places from the passage text, or lists topics from a chosen atlas
 * dictionary and looks for a preview image. A main-thread callback then hands the result to
 * displayMapData. That method draws result rows, a map or image preview, attribution and paging
 * buttons. The paging buttons change the shared offset and call loadMapData again through the
 * reload callback.
 */
package com.ixvitor.bible.bible.ui;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.DictionaryEntry;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.i18n.AppText;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class StudyPanel {
    private BibleActivity activity;
    private BibleServices services;
    private String activeModuleId;
    private VerseRange passageRange;
    /**
     * Posts to the main thread. A scheduled pendingMapSearch is cancelled at the start of every
     * load, so a queued search cannot run after a newer one.
     */
    private final Handler mapHandler = new Handler(Looper.getMainLooper());
    /**
     * Counter bumped by every load. A callback compares its captured id with this value and drops
     * results or errors from any older request.
     */
    private int mapRequest;
    private Runnable pendingMapSearch;
    private String mapQuery = "";
    /**
     * Start index of the current page of results, always moved in steps of 50.
     */
    private int mapOffset;
    /**
     * Id of the selected atlas module. Null or an id that matches no active atlas means the
     * built-in place catalog is used; a catalog result stores an empty string here.
     */
    private String mapSourceId;
    private List<ModuleDescriptor> mapAtlases = new ArrayList<>();
    /**
     * When false, only the first three result rows are drawn. Paging always resets it to false.
     */
    private boolean mapExpanded;
    /**
     * Per-section state. Callbacks pass its generation to sectionIsCurrent together with the
     * generation captured at load time.
     */
    static final class StudySection {
        final String key; final View anchor; final LinearLayout content; int generation; boolean started; int column; AdaptiveCardGrid row;
        StudySection(String key, View anchor, LinearLayout content){ this.key=key; this.anchor=anchor; this.content=content; }
    }

    /**
     * Copies the shared fields into finals first, so the background task works on one consistent
     * snapshot even if the user changes them meanwhile. An atlas only counts if it is active, a
     * dictionary, passes isAtlas and is not marked dependency_only. Passage text is read only for
     * catalog suggestions, meaning an empty query, no atlas and an active Bible. Catalog searches
     * are paged locally: with offset 50 and 120 hits, the sublist is 50 to 100 and more is true
     * because 120 > 100. Atlas paging instead treats exactly 50 topics as a sign of more. The
     * preview is the first bitmap found among the matches, in order.
     */
    private void loadMapData(StudySection sec,int generation,TextView title,LinearLayout c){ if(pendingMapSearch!=null) mapHandler.removeCallbacks(pendingMapSearch); final int id=++mapRequest; final String source=mapSourceId; final String query=mapQuery.trim(); final int offset=mapOffset; final VerseRange range=passageRange; final String moduleId=activeModuleId; c.removeAllViews(); c.addView(BibleUi.subtitle(activity, AppText.get(R.string.ui_recherche_des_lieux_et_des_cartes_c88bd10))); services.execute(()->{
            StudyPlaceCatalog.loadOpenBible(activity.getApplicationContext());
            ModuleDescriptor bible=moduleId==null?null:services.catalog().get(moduleId); List<ModuleDescriptor> atlases=new ArrayList<>(); ModuleDescriptor selected=null; for(ModuleDescriptor d:services.catalog().list()) if(d.isActive()&&d.getType()==ModuleType.DICTIONARY&&isAtlas(d)&&!"dependency_only".equals(d.getMetadata().get("bible.content_state"))){atlases.add(d); if(d.getId().equals(source)) selected=d;} atlases.sort(Comparator.comparing(ModuleDescriptor::getAbbreviation,String.CASE_INSENSITIVE_ORDER)); StringBuilder text=new StringBuilder(); if(query.isEmpty()&&selected==null&&range!=null&&bible!=null&&bible.isActive()&&bible.getType()==ModuleType.BIBLE) for(Verse v:readRange(moduleId,range)) text.append(visibleVerse(v,bible)).append(' '); List<StudyPlaceCatalog.Place> places=new ArrayList<>(); List<AtlasMatch> matches=new ArrayList<>(); boolean more=false; if(selected==null){boolean suggested=query.isEmpty()&&range!=null; List<StudyPlaceCatalog.Place> ps=suggested?StudyPlaceCatalog.find(text.toString(),range):StudyPlaceCatalog.search(query); if(suggested) places.addAll(ps); else {more=ps.size()>offset+50; places.addAll(ps.subList(Math.min(offset,ps.size()),Math.min(offset+50,ps.size())));}} else { List<String> topics=services.modules().dictionaryTopics(selected.getId(),query,offset); more=topics.size()==50; String loadingContext=range==null?AppText.get(R.string.ui_atlas_geographique_78eba1f):numericReferenceLabel(range); if(range!=null&&bible!=null&&bible.isActive()&&bible.getType()==ModuleType.BIBLE){ try{loadingContext=rangeLabel(moduleId,range);}catch(IOException ignored){} } for(String t:topics) matches.add(new AtlasMatch(selected,t,cleanAtlasTitle(t),range==null?null:range.getStart(),loadingContext)); } Bitmap image=null; AtlasMatch preview=null; for(AtlasMatch m:matches){ try{DictionaryEntry entry=services.modules().dictionaryEntry(m.module.getId(),m.topic); if(entry==null) continue; for(ModuleArticleView.AtlasBlock block:ModuleArticleView.parseAtlas(ModuleArticleView.resolveAtlasIncludes(services,m.module.getId(),entry.getDefinitionHtml()),dp(1000))) if(block.bitmap!=null){image=block.bitmap; preview=m; break;} if(image!=null) break;}catch(IOException ignored){} } return new DesignedAtlasResult(atlases,selected,matches,places,text.toString(),image,preview,more,range,query,offset);
        },r-> { if(!sectionIsCurrent(sec,generation)||id!=mapRequest) return; mapAtlases=r.atlases; mapSourceId=r.source==null?"":r.source.getId(); title.setText(AppText.get(R.string.ui_carte_15fd130)+(r.source==null?"OpenBible.info":r.source.getAbbreviation())+"  ⌄"); c.removeAllViews(); displayMapData(r,c,()->loadMapData(sec,generation,title,c)); },e-> { if(sectionIsCurrent(sec,generation)&&id==mapRequest){c.removeAllViews(); c.addView(BibleUi.subtitle(activity, AppText.get(R.string.ui_les_cartes_nont_pas_pu_etre_chargees_38be5ae))); c.addView(BibleUi.quietButton(activity,AppText.get(R.string.ui_reessayer_895d416),()->loadMapData(sec,generation,title,c)));}}); }
    /**
     * Rebuilds the section body from an already loaded result, without any new background work.
     * With 7 results collapsed, visible is 3 and a toggle button is added; with exactly 3, no
     * button appears.
     */
    private void displayMapData(final DesignedAtlasResult r, LinearLayout c, Runnable reload) {
        c.addView(BibleUi.subtitle(activity, r.source==null
                ? AppText.get(r.query.isEmpty()
                ? (r.range==null ? R.string.ui_lieux_bibliques_openbible_info_33c26c3 : R.string.ui_lieux_du_passage_openbible_info_491813b)
                : R.string.ui_resultats_openbible_info_a0cddf3) : AppText.get(R.string.ui_cartes_de_latlas_e5275bb)+r.source.getAbbreviation())); int total=r.source==null?r.places.size():r.matches.size(); int visible=mapExpanded?total:Math.min(3,total);
        // Catalog rows open the map centred on that place, and atlas rows open the dictionary
        // entry by its raw topic. The expand button flips mapExpanded and redraws the same result
        // through the same reload callback, so no query runs again.
        if(r.source==null) for(int i=0;i<visible;i++){StudyPlaceCatalog.Place p=r.places.get(i); LinearLayout row=BibleUi.card(activity,0xfffdfdff); row.setTag("map-place-result"); row.setPadding(dp(12),dp(8),dp(12),dp(8)); row.setMinimumHeight(dp(48)); row.addView(BibleUi.text(activity,p.name,14,0xff111111)); TextView coords=BibleUi.text(activity,p.subtitle,11,0xff70758d); coords.setMaxLines(1); coords.setEllipsize(TextUtils.TruncateAt.END); row.addView(coords); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.bottomMargin=dp(6); row.setLayoutParams(lp); row.setContentDescription(AppText.get(R.string.ui_ouvrir_la_carte_de_39bef63)+p.name); row.setOnClickListener(v->openMap(r.withPlace(p))); c.addView(row);} else for(int i=0;i<visible;i++){ AtlasMatch m=r.matches.get(i); LinearLayout row=BibleUi.card(activity,0xfffdfdff); row.setPadding(dp(12),dp(9),dp(12),dp(9)); row.addView(BibleUi.text(activity,m.title,14,0xff111111)); row.setOnClickListener(v->openDictionary(m.module.getId(),m.topic)); c.addView(row);} if(r.source==null&&r.places.isEmpty()) c.addView(BibleUi.subtitle(activity,AppText.get(r.query.isEmpty()?R.string.ui_aucun_lieu_repere_dans_ce_passage_recherchez_un_lieu_eb9a81a:R.string.ui_aucun_lieu_trouve_essayez_son_nom_biblique_en_francais_ou__5e015ab))); if(r.source!=null&&r.matches.isEmpty()) c.addView(BibleUi.subtitle(activity,AppText.get(R.string.ui_aucune_carte_trouvee_dans_cet_atlas_essayez_un_autre_titre_d320c50))); if(total>3){Button showMore=BibleUi.quietButton(activity,AppText.get(mapExpanded?R.string.map_fewer_results:R.string.map_more_results),()->{mapExpanded=!mapExpanded; c.removeAllViews(); displayMapData(r,c,reload);}); showMore.setTag("map-results-expand"); c.addView(showMore); BibleUi.gap(activity,c,8);}
        // A bitmap from an atlas takes priority over the drawn geography view. Passage suggestions
        // show every place. Search results map only the first three, and a tap opens the map on
        // the first one rather than on the whole result.
        if(r.bitmap!=null){ ImageView image=new ImageView(activity); image.setImageBitmap(r.bitmap); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setContentDescription(r.preview.title); c.addView(image,new LinearLayout.LayoutParams(-1,dp(320))); image.setOnClickListener(v->openMap(r)); addMapLocationCard(r,c); }
        else if(!r.places.isEmpty()){List<StudyPlaceCatalog.Place> shown=r.query.isEmpty()&&r.range!=null?r.places:r.places.subList(0,Math.min(3,r.places.size())); StudyGeographyView view=new StudyGeographyView(activity,shown); view.setSchematicJourney(r.query.isEmpty()&&StudyPlaceCatalog.describesJohnFourJourney(r.text,r.range)); c.addView(mapWithToday(view),new LinearLayout.LayoutParams(-1,dp(activity.contentWidthDp()>=600?420:320))); view.setOnClickListener(v->openMap(!r.query.isEmpty()||r.range==null?r.withPlace(r.places.get(0)):r));}
        // Attribution appears only for the catalog source. Previous clamps at zero, so an offset
        // of 30 goes back to 0 rather than -20. Both buttons call reload, which starts a fresh
        // loadMapData with the new offset.
        if(r.source==null){TextView source=BibleUi.text(activity, StudyPlaceCatalog.attribution()+AppText.get(R.string.ui_fond_schematique_c787a1d),10,0xff70758d); source.setPadding(dp(4),dp(10),dp(4),dp(8)); c.addView(source);} if(r.offset>0||r.more){LinearLayout nav=BibleUi.row(activity); if(r.offset>0)nav.addView(BibleUi.quietButton(activity,AppText.get(R.string.ui_precedent_a527f17),()->{mapOffset=Math.max(0,r.offset-50); mapExpanded=false; reload.run();}),new LinearLayout.LayoutParams(0,-2,1)); if(r.more)nav.addView(BibleUi.quietButton(activity,AppText.get(R.string.ui_suivant_596d29a),()->{mapOffset=r.offset+50; mapExpanded=false; reload.run();}),new LinearLayout.LayoutParams(0,-2,1)); c.addView(nav);}
    }

    /**
     * Wraps the map in a frame so a toggle button can float over its top-end corner.
     */
    private FrameLayout mapWithToday(StudyGeographyView map) {
        FrameLayout holder=new FrameLayout(activity);
        holder.setTag("map-with-today");
        map.setInteractive(true);
        holder.addView(map,new FrameLayout.LayoutParams(-1,-1));
        Button today=BibleUi.quietButton(activity,AppText.get(R.string.map_today),null);
        today.setTextSize(12);
        today.setTag("map-view-today");
        today.setOnClickListener(v->{
            // Interactivity is set again after each switch between the modern and biblical views.
            // The label then names the view the next tap will show, and selected mirrors the
            // modern state.
            map.setModernWorld(!map.isModernWorld());
            map.setInteractive(true);
            today.setText(AppText.get(map.isModernWorld()?R.string.map_biblical_view:R.string.map_today));
            today.setSelected(map.isModernWorld());
        });
        // Fixed 48dp height keeps the overlay a usable touch target, wrapped in width to fit its
        // label.
        FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(-2,dp(48),Gravity.TOP|Gravity.END);
        lp.topMargin=dp(10); lp.setMarginEnd(dp(10));
        holder.addView(today,lp);
        return holder;
    }

    /**
     * Summary card shown under an atlas image. With no places it falls back to the preview match
     * title and the atlas abbreviation, which expects preview and source to be set. With several
     * places it shows a count and the joined names.
     */
    private void addMapLocationCard(DesignedAtlasResult result, LinearLayout c) {
        StudyPlaceCatalog.Place place = result.places.isEmpty() ? null : result.places.get(0);
        LinearLayout card=BibleUi.card(activity,0xfffdfdff); card.setPadding(dp(12),dp(12),dp(12),dp(12));
        LinearLayout row=BibleUi.row(activity); row.setGravity(Gravity.TOP);
        View preview;
        if(result.bitmap!=null){ ImageView image=new ImageView(activity); image.setImageBitmap(result.bitmap); image.setScaleType(ImageView.ScaleType.FIT_CENTER); preview=image; }
        else { StudyGeographyView map=new StudyGeographyView(activity,result.places); map.setThumbnail(true); preview=map; }
        // The rounded background and clipToOutline together round the corners of both the image
        // and the thumbnail map.
        preview.setBackground(BibleUi.rounded(activity,0xffccf3f2,14)); preview.setClipToOutline(true); preview.setContentDescription(AppText.get(R.string.ui_apercu_de_la_carte_affichee_d6186d9)); preview.setOnClickListener(v->openMap(result));
        row.addView(preview,new LinearLayout.LayoutParams(dp(80),dp(80)));
        LinearLayout copy=BibleUi.column(activity); copy.setPadding(dp(12),0,0,0);
        // With 4 places the title is "4" followed by the localized places label; with one place it
        // is that place's name.
        copy.addView(serif(place==null?result.preview.title:(result.places.size()>1?(result.places.size()+AppText.get(R.string.ui_lieux_d65834d)):place.name),19));
        copy.addView(BibleUi.text(activity,place==null?AppText.get(R.string.ui_atlas_4e8a6f9)+result.source.getAbbreviation():(result.places.size()>1?placeNames(result.places):place.subtitle),12,0xff70758d));
        LinearLayout cta=BibleUi.row(activity); cta.setPadding(dp(10),dp(9),dp(10),dp(9)); cta.setMinimumHeight(dp(44)); cta.setBackground(BibleUi.ripple(activity,BibleUi.rounded(activity,BibleUi.interactiveSurface(activity),18),0x227052ff));
        cta.addView(new BibleIconView(activity,"book",BibleUi.textColor(activity,0xff493bd5)),new LinearLayout.LayoutParams(dp(20),dp(20)));
        TextView text=BibleUi.text(activity,AppText.get(R.string.ui_ouvrir_la_carte_ee76b8b),12,0xff493bd5); text.setPadding(dp(8),0,0,0); cta.addView(text,new LinearLayout.LayoutParams(0,-2,1));
        cta.addView(new BibleIconView(activity,"chevron",BibleUi.textColor(activity,0xff493bd5)),new LinearLayout.LayoutParams(dp(18),dp(18)));
        cta.setOnClickListener(v->openMap(result)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.topMargin=dp(10); copy.addView(cta,lp);
        row.addView(copy,new LinearLayout.LayoutParams(0,-2,1)); card.addView(row); c.addView(card);
    }

    /**
     * Joins place names with a middle dot, for example Bethany and Jericho become "Bethany ·
     * Jericho". An empty list gives an empty string.
     */
    private static String placeNames(List<StudyPlaceCatalog.Place> places) {
        StringBuilder names=new StringBuilder();
        for(StudyPlaceCatalog.Place place:places){
            if(names.length()>0) names.append(" · ");
            names.append(place.name);
        }
        return names.toString();
    }

    /**
     * One atlas topic hit. The topic is the raw key for dictionary lookup, and the title is its
     * cleaned display form. The source holds the passage start and referenceLabel holds the
     * passage label, or the generic atlas label when no passage is set.
     */
    private static final class AtlasMatch { final ModuleDescriptor module; final String topic,title; final VerseRef source; final String referenceLabel; AtlasMatch(ModuleDescriptor m,String t,String s,VerseRef r,String l){module=m; topic=t; title=s; source=r; referenceLabel=l;} }
}
