/*
 * Runs backup and restore work for the Bible data one job at a time on a single background thread:
 * cloud create, list and restore, and local export and import through content URIs. Meanwhile it
 * shows a non-cancellable progress dialog on whichever activity is attached. Each action checks
 * the network or account, claims the single running slot in beginOperation, executes through
 * submit, and reports through finishOperation or failure. UI work passes through postUi, which
 * holds one action while no activity is attached and replays it on attach. postUiFor drops updates
 * whose operation id is no longer active.
 */
package com.ixvitor.bible.ui;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvitor.bible.R;
import com.ixvitor.bible.auth.DriveAuth;
import com.ixvitor.bible.bible.sync.BibleBackupArchive;
import com.ixvitor.bible.bible.sync.BibleCloudBackups;
import com.ixvitor.bible.bible.sync.BibleSyncWorker;
import com.ixvitor.bible.bible.ui.BibleChoiceSheet;
import com.ixvitor.bible.bible.ui.BibleDialog;
import com.ixvitor.bible.bible.ui.BibleServices;
import com.ixvitor.bible.bible.ui.BibleUi;
import com.ixvitor.bible.bible.widget.BibleAndroidWidgets;
import com.ixvitor.bible.i18n.AppText;
import com.ixvitor.bible.storage.DriveClient;
import com.ixvitor.bible.storage.DriveItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class BibleBackupActions {
    /**
     * A job's returned string becomes the body of the completion dialog shown by run.
     */
    private interface Job {
        String run() throws Exception;
    }
    /**
     * Result-less work that schedules its own completion, as listCloud does with its choice sheet.
     */
    private interface Work {
        void run() throws Exception;
    }
    /**
     * One thread means one job executes at a time, but the running flag also rejects new requests
     * instead of letting them queue behind it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Context appContext;
    private final BibleServices services;
    private final DriveAuth auth;
    /**
     * Volatile because the worker thread reads activity and refresh without holding the lock, in
     * postUi and the completion callbacks.
     */
    private volatile AppCompatActivity activity;
    private volatile Runnable refresh;
    /**
     * Only one deferred action is kept, so a second postUi while detached replaces the first.
     */
    private Runnable pendingUiAction;
    private Dialog progressDialog;
    private TextView progressText;
    private boolean running;
    /**
     * Incremented once per begun operation; activeOperationId holds the current one so queued UI
     * updates from an earlier operation can be recognised and skipped.
     */
    private long operationSequence;
    private long activeOperationId;
    private String activePhase;
    /**
     * Time of the last posted progress update, from elapsedRealtime; showProgress resets it to
     * zero so the first update after a new dialog is never throttled.
     */
    private long lastProgressUpdate;
    BibleBackupActions(AppCompatActivity activity, BibleServices services, DriveAuth auth, Runnable refresh){
        // Keeps the application context so background jobs do not hold a reference to the
        // activity.
        appContext=activity.getApplicationContext(); this.services=services; this.auth=auth; attach(activity, refresh);
    }
    /**
     * The progress dialog is rebuilt from the last reported phase because detaching dismissed it
     * while the job kept running.
     */
    synchronized void attach(AppCompatActivity activity, Runnable refresh){
        this.activity=activity; this.refresh=refresh;
        // Taken and cleared under the lock so a parked action is replayed exactly once.
        Runnable pending=pendingUiAction; pendingUiAction=null;
        if(running){
            postUi(()->{
                String phase=activePhase;
                showProgress(phase==null?AppText.get(R.string.ui_operation_de_sauvegarde_en_cours_0df5e2b):phase);
            });
        }
        if(pending!=null)postUi(pending);
    }
    /**
     * Dismisses while the old activity is still referenced; the job keeps running and its UI
     * updates are parked until attach.
     */
    void detachForConfigurationChange(){ dismissProgress(); synchronized(this){ activity=null; refresh=null; } }
    /**
     * The executor is shut down here; a job still running is allowed to finish, and only new work
     * is rejected.
     */
    void close(){ dismissProgress(); synchronized(this){ activity=null; refresh=null; executor.shutdown(); } }
    void createCloud(){
        // connected has already shown an explanatory dialog when it returns null.
        String account=connected(); if(account==null)return;
        run(AppText.get(R.string.ui_preparation_de_la_sauvegarde_dd9718b),()->{
            cloud(account).create(this::progress);
            return AppText.get(R.string.ui_sauvegarde_zip_enregistree_dans_google_drive_bible_backups_b5fa1f5);
        });
    }
    void exportLocal(Uri destination){
        if(destination==null)return;
        run(AppText.get(R.string.ui_creation_de_la_sauvegarde_locale_20a8e6d),()->{
            // Built as a temporary file first so its length is known for percentages; the finally
            // block deletes it even when copying fails.
            File archive=BibleBackupArchive.create(appContext,services);
            try{
                long total=archive.length(); progress(AppText.get(R.string.ui_copie_de_larchive_vers_lemplacement_choisi_cd589c7),0,total);
                // A null stream from the resolver becomes an IOException, which failure reports;
                // progress is offered after every chunk of up to 64 KiB and throttled inside
                // progress.
                try(InputStream input=new BufferedInputStream(new FileInputStream(archive));OutputStream output=appContext.getContentResolver().openOutputStream(destination,"wt")){ if(output==null)throw new IOException(AppText.get(R.string.ui_le_fichier_choisi_nest_pas_accessible_c90f0c4)); byte[] buffer=new byte[64*1024]; long copied=0; int count; while((count=input.read(buffer))!=-1){ output.write(buffer,0,count); copied+=count; progress(AppText.get(R.string.ui_copie_de_larchive_vers_lemplacement_choisi_cd589c7),copied,total); } output.flush(); }
                return AppText.get(R.string.ui_archive_bible_enregistree_a_lemplacement_choisi_b340f68);
            }finally{ archive.delete(); }
        });
    }
    void listCloud(){
        // Uses beginOperation and submit directly because the result is a choice sheet, not a
        // message. Each row is the name, then a date with medium date and short time, then the
        // size. Picking a row asks for confirmation before restoreCloud starts a new operation,
        // which is allowed because finishOperation cleared running before this callback ran.
        String account=connected(); if(account==null||!beginOperation(AppText.get(R.string.ui_recherche_des_sauvegardes_google_drive_6707fc5))) return; submit(()->{ List<DriveItem> items=cloud(account).list(); finishOperation(()->{ if(!alive())return; if(items.isEmpty())message(AppText.get(R.string.ui_sauvegardes_google_drive_ef25bf6),AppText.get(R.string.ui_aucune_archive_zip_trouvee_dans_bible_backups_fada1f1)); else{ String[] names=new String[items.size()]; for(int index=0;index<names.length;index++){ DriveItem item=items.get(index); names[index]=item.name+"\n"+DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT).format(new Date(item.modifiedMillis))+" · "+Formatter.formatFileSize(appContext,item.size); } AppCompatActivity host=activity; if(host!=null)BibleChoiceSheet.show(host,AppText.get(R.string.ui_restaurer_une_sauvegarde_drive_ca1fb54),names,-1,index->confirm(()->restoreCloud(account,items.get(index)))); } }); }); }
    void restoreLocal(Uri source){
        // Confirmation comes first, so nothing is read or changed unless the user accepts.
        confirm(()->run(AppText.get(R.string.ui_lecture_de_larchive_zip_a26df6d),()->{
            // The archive is copied into the cache so restore works on a local file instead of the
            // content stream.
            File temporary=File.createTempFile("bible-local-restore-",".zip",appContext.getCacheDir());
            try{
                try(InputStream input=appContext.getContentResolver().openInputStream(source);
                    FileOutputStream output=new FileOutputStream(temporary)){
                    if(input==null)throw new IOException(AppText.get(R.string.ui_archive_inaccessible_4b83738));
                    byte[] buffer=new byte[64*1024];
                    long copied=0;
                    int count;
                    while((count=input.read(buffer))!=-1){
                        // Counted before writing, so a chunk that would cross the limit is
                        // rejected and never written to the temporary file.
                        copied+=count;
                        // Refuse archives larger than 16 GiB.
                        if(copied>17179869184L){
                            throw new IOException(AppText.get(R.string.ui_archive_trop_volumineuse_f0919d0));
                        }
                        output.write(buffer,0,count);
                    }
                    // Forces the bytes to storage before the streams close and restore reads the
                    // file.
                    output.getFD().sync();
                }
                restore(temporary);
                return AppText.get(R.string.ui_sauvegarde_locale_restauree_0ffb901);
            }finally{ temporary.delete(); }
        }));
    }
    private void restoreCloud(String account,DriveItem item){
        // The account is checked again after download: if the signed-in account changed since
        // listing, the archive is discarded instead of restored. The success text ends with the
        // item's name.
        if(!networkAvailable())return; run(AppText.get(R.string.ui_telechargement_de_la_sauvegarde_3eb6cb9),()->{ File archive=cloud(account).download(item,this::progress); try{ if(!account.equals(auth.accountId()))throw new IOException(AppText.get(R.string.ui_le_compte_google_a_change_relancez_la_restauration_f8084eb)); restore(archive); return AppText.get(R.string.ui_sauvegarde_google_drive_restauree_d7fc741)+item.name; }finally{ archive.delete(); } }); }
    private void restore(File archive)throws IOException{
        // A total of -1 marks an indeterminate phase, so progress shows an ellipsis instead of a
        // percentage.
        progress(AppText.get(R.string.ui_verification_et_restauration_des_donnees_et_modules_47fdbb3),0,-1);
        // Widgets are asked to refresh even when restore throws, since data may already be partly
        // replaced.
        try{ BibleBackupArchive.restore(appContext,services,archive); }finally{ BibleAndroidWidgets.requestRefresh(appContext); }
    }
    /**
     * Builds a new client bound to the given account for every call, using the cache directory for
     * its files.
     */
    private BibleCloudBackups cloud(String account)throws IOException{ return new BibleCloudBackups(appContext,services,new DriveClient(auth.bindAccount(account),appContext.getCacheDir())); }
    /**
     * Network failure returns before the account check, so the user sees only one dialog;
     * exceptions from accountId are treated as not connected.
     */
    private String connected(){ if(!networkAvailable())return null; try{ String account=auth.accountId(); if(account!=null&&!account.isEmpty())return account; }catch(Exception ignored){} message(AppText.get(R.string.ui_compte_google_requis_38b280c),AppText.get(R.string.ui_connectez_votre_compte_google_drive_depuis_mon_compte_bb6dd1a)); return null; }
    /**
     * When internet is validated but canStartSync still refuses, the Wi-Fi-only setting is blamed;
     * otherwise the message reports that internet is unavailable.
     */
    private boolean networkAvailable(){ if(BibleSyncWorker.canStartSync(appContext))return true; boolean internetAvailable=BibleSyncWorker.hasValidatedInternet(appContext); String detail=internetAvailable ? AppText.get(R.string.ui_le_reglage_wi_fi_uniquement_exige_un_reseau_wi_fi_non_fact_0bd5fc6) : AppText.get(R.string.ui_connectez_vous_a_internet_puis_reessayez_3dfbe71); message(internetAvailable ? AppText.get(R.string.ui_reseau_wi_fi_requis_096eb44) : AppText.get(R.string.ui_internet_indisponible_75661de),AppText.get(R.string.ui_le_reseau_actuel_ne_permet_pas_de_realiser_cette_operation_298ce11)+detail); return false; }
    /**
     * With no live activity the action is dropped silently.
     */
    private void confirm(Runnable action){ AppCompatActivity host=activity; if(host==null||!alive(host))return; new BibleDialog.Builder(host) .setTitle(AppText.get(R.string.ui_restaurer_cette_sauvegarde_346950b)) .setMessage(AppText.get(R.string.ui_la_bibliotheque_les_notes_la_progression_et_les_onglets_ac_8963cd9)) .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null) .setPositiveButton(AppText.get(R.string.ui_restaurer_ef511f8),(dialog,which)->action.run()) .show(); }
    /**
     * The refresh callback runs before the completion dialog so the screen behind it already shows
     * the restored data.
     */
    private void run(String workingTitle,Job job){ if(!beginOperation(workingTitle)) return; submit(()->{ String completion=job.run(); finishOperation(()->{ if(!alive())return; Runnable callback=refresh; if(callback!=null)callback.run(); message(AppText.get(R.string.ui_sauvegarde_bible_8ceda19),completion); }); }); }
    /**
     * Any exception from the work goes to failure. A RuntimeException from execute, for example
     * after shutdown, is wrapped and reported too, so running never stays stuck at true.
     */
    private void submit(Work work){ try{ executor.execute(()->{ try{ work.run(); }catch(Exception error){ failure(error); } }); }catch(RuntimeException error){ failure(new IOException(AppText.get(R.string.ui_impossible_de_demarrer_loperation_de_sauvegarde_245902d),error)); } }
    private boolean beginOperation(String workingTitle){
        long operationId;
        synchronized(this){
            // A request made while another job runs is ignored without any message.
            if(running)return false;
            running=true;
            activePhase=workingTitle;
            operationId=++operationSequence;
            activeOperationId=operationId;
        }
        postUiFor(operationId,()->showProgress(workingTitle));
        return true;
    }
    private void finishOperation(Runnable callback){
        long operationId;
        synchronized(this){
            // Stops a second finish from being scheduled after this operation has already ended.
            if(!running)return;
            operationId=activeOperationId;
        }
        // Re-checked on the UI thread because completion and failure may both be queued; only the
        // first clears running. The progress dialog is dismissed before the callback so result
        // dialogs are not hidden beneath it.
        postUiFor(operationId,()->{ synchronized(this){ if(!running||activeOperationId!=operationId)return; running=false; activePhase=null; } dismissProgress(); if(alive())callback.run(); });
    }
    private void failure(Exception error){
        // A null exception message falls back to a generic interrupted-operation text.
        String message=error.getMessage()==null ? AppText.get(R.string.ui_operation_interrompue_fe14b60) : error.getMessage();
        finishOperation(()->{
            Runnable callback=refresh;
            if(callback!=null)callback.run();
            // Messages starting with the partial-restore prefix get a warning title instead of the
            // not-finished title.
            message(message.startsWith(AppText.get(R.string.ui_la_sauvegarde_a_ete_restauree_mais_8f842fb)) ? AppText.get(R.string.ui_restauration_effectuee_avec_avertissement_08e4a68) : AppText.get(R.string.ui_sauvegarde_non_terminee_1d4af10),message);
        });
    }
    private void postUi(Runnable action){
        AppCompatActivity target=activity;
        // Fast path reads the volatile field without locking; the recheck under the lock keeps the
        // action from being lost between attach draining pendingUiAction and setting activity.
        if(target==null){
            synchronized(this){
                target=activity;
                if(target==null){ pendingUiAction=action; return; }
            }
        }
        AppCompatActivity finalTarget=target;
        // If the activity changed before this ran, the action is re-posted to the current one; a
        // finishing or destroyed host drops it.
        finalTarget.runOnUiThread(()->{ if(finalTarget!=activity){ postUi(action); return; } if(!alive(finalTarget))return; action.run(); });
    }
    /**
     * The operation is checked both when posting and when running, so an update queued just before
     * finish is discarded.
     */
    private void postUiFor(long operationId,Runnable action){ synchronized(this){ if(!running||activeOperationId!=operationId)return; } postUi(()->{ synchronized(this){ if(!running||activeOperationId!=operationId)return; } action.run(); }); }
    private boolean alive(){ return alive(activity); }
    private static boolean alive(AppCompatActivity host){ return host!=null && !host.isFinishing() && !host.isDestroyed(); }
    private void message(String title,String body){ AppCompatActivity host=activity; if(!alive(host))return; new BibleDialog.Builder(host).setTitle(title).setMessage(body).setPositiveButton(AppText.get(R.string.ui_fermer_5ab4ec6),null).show(); }
    /**
     * Returns early if a dialog already exists, so repeated calls after attach never stack
     * dialogs.
     */
    private void showProgress(String workingTitle){ AppCompatActivity host=activity; if(!alive(host)||progressDialog!=null)return; LinearLayout layout=BibleUi.column(host); layout.setGravity(Gravity.CENTER_HORIZONTAL); layout.setPadding(BibleUi.dp(host,24),BibleUi.dp(host,24),BibleUi.dp(host,24),BibleUi.dp(host,24)); ProgressBar spinner=new ProgressBar(host); layout.addView(spinner,new LinearLayout.LayoutParams(BibleUi.dp(host,48),BibleUi.dp(host,48))); progressText=BibleUi.text(host,workingTitle,16,0xff111111); progressText.setPadding(0,BibleUi.dp(host,20),0,0); layout.addView(progressText); progressDialog=new BibleDialog.Builder(host).setTitle(AppText.get(R.string.ui_sauvegarde_bible_8ceda19)).setView(layout).setCancelable(false).create(); progressDialog.setCanceledOnTouchOutside(false); progressDialog.show(); lastProgressUpdate=0L; }
    /**
     * Intermediate updates closer than 150 ms apart are skipped, but the final update (done equal
     * to total) and indeterminate ones always post. Example: done 512 KiB of total 2 MiB gives
     * 100*524288/2097152 = 25 %.
     */
    private void progress(String phase,long done,long total){ long operationId; synchronized(this){ if(!running)return; activePhase=phase; operationId=activeOperationId; } long now=SystemClock.elapsedRealtime(); if(total>0&&done<total&&now-lastProgressUpdate<150)return; lastProgressUpdate=now; postUiFor(operationId,()->{ if(progressText==null)return; String percentage=total>0?("\n"+(100*done/total)+" % · "+Formatter.formatFileSize(appContext,done)+" / "+Formatter.formatFileSize(appContext,total)):"…"; progressText.setText(phase+percentage); }); }
    /**
     * Clearing progressText also stops late progress updates from touching a dismissed view.
     */
    private void dismissProgress(){ Dialog dialog=progressDialog; if(dialog!=null){ dialog.dismiss(); progressDialog=null; progressText=null; } }
}
