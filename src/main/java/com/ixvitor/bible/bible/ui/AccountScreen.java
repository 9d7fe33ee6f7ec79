/*
 * Builds and redraws the account page: a local profile card with display name and avatar, a Drive
 * connection card, an import entry and an explanatory panel. All page state lives in fields. Each
 * change sets flags and calls render, which clears root and rebuilds every view from those flags.
 * Background work goes through services.execute with a success and an error callback, and each
 * callback first checks current(), so results that arrive after the page was left or recreated are
 * dropped. create must run first, because it sets activity, services and root, which every other
 * method uses.
 */
package com.ixvitor.bible.bible.ui;

import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixvitor.bible.R;
import com.ixvitor.bible.auth.DriveAuth;
import com.ixvitor.bible.bible.data.BibleUserProfileStore;
import com.ixvitor.bible.i18n.AppText;

import java.io.File;

public final class AccountScreen {
    private BibleActivity activity;
    private BibleServices services;
    private LinearLayout root;
    /**
     * generation identifies the page instance this screen belongs to. accountStatusRequest is a
     * counter that lets only the newest status check apply its result.
     */
    private long generation, accountStatusRequest;
    /**
     * loading starts true, so the first render shows the checking state until refresh answers.
     */
    private boolean actionInProgress, loading = true, connected;
    /**
     * profileSaving makes the name, photo and remove-photo handlers return early while one of
     * those operations is still running.
     */
    private boolean confirmingDisconnect, profileLoading = true, profileSaving;
    /**
     * error belongs to Drive actions and is shown in the primary column, while profileError is
     * shown inside the profile card. profileName starts empty, so the trim() calls in profileCard
     * have a value before the first load.
     */
    private String profileName = "", error, profileError;
    private File profileAvatar;

    public View create(BibleActivity activity, BibleServices services, long generation) {
        this.activity = activity;
        this.services = services;
        this.generation = generation;
        // root is created before the background calls start, so their callbacks and the first
        // render have a container to fill.
        root = BibleUi.column(activity);
        BibleUi.pad(activity, root);
        loadProfile();
        refresh();
        render();
        return scrollableContent();
    }

    private void loadProfile() {
        profileLoading = true;
        // The success path clears profileLoading only after showProfile, so a single render swaps
        // the placeholder for the loaded name and buttons. Both paths clear it, so the buttons
        // also appear after a failed load.
        services.execute(() -> services.userProfile().load(), profile -> {
            if (!current()) return;
            showProfile(profile);
            profileLoading = false;
            render();
        }, error -> {
            if (!current()) return;
            profileLoading = false;
            profileError = message(error, AppText.get(R.string.ui_le_profil_na_pas_pu_etre_charge_aa070ef));
            render();
        });
    }

    private void showProfile(BibleUserProfileStore.Profile profile) {
        // A null profile leaves the previous name and avatar on screen.
        if (profile == null) return;
        profileName = profile.displayName;
        profileAvatar = profile.avatarFile;
    }

    /**
     * Reloads on request, but does nothing once this screen is no longer the current account page.
     */
    public void refreshProfile() {
        if (!current()) return;
        loadProfile();
    }

    public void onProfilePhotoPicked(Uri uri) {
        // A null URI or a save already in progress returns without touching any state.
        if (!current() || uri == null || profileSaving) return;
        profileSaving = true; profileError = null; render();
        // The task saves and then reloads, so the card shows what the store holds afterwards
        // rather than the picked URI.
        services.execute(() -> {
            services.userProfile().saveAvatar(uri);
            return services.userProfile().load();
        }, profile -> {
            if (!current()) return;
            showProfile(profile); profileSaving = false; profileError = null;
            render(); activity.feedback(AppText.get(R.string.ui_photo_de_profil_mise_a_jour_bf0fed1));
        }, error -> {
            if (!current()) return;
            profileSaving = false;
            profileError = message(error, AppText.get(R.string.ui_la_photo_na_pas_pu_etre_enregistree_43c46de)); render();
        });
    }

    /**
     * name may be empty, because the dialog passes "" when the field has no text.
     */
    private void saveProfileName(String name) {
        if (!current() || profileSaving) return;
        profileSaving = true; profileError = null; render();
        services.execute(() -> {
            services.userProfile().saveDisplayName(name);
            return services.userProfile().load();
        }, profile -> {
            if (!current()) return;
            showProfile(profile); profileSaving = false; profileError = null;
            render(); activity.feedback(AppText.get(R.string.ui_profil_mis_a_jour_d6e4099));
        }, error -> {
            if (!current()) return;
            profileSaving = false;
            profileError = message(error, AppText.get(R.string.ui_le_nom_na_pas_pu_etre_enregistre_c553e3e)); render();
        });
    }

    /**
     * Reachable only from the remove button, which profileCard adds only while profileAvatar is
     * not null.
     */
    private void clearProfileAvatar() {
        if (!current() || profileSaving) return;
        profileSaving = true; profileError = null; render();
        services.execute(() -> {
            services.userProfile().clearAvatar();
            return services.userProfile().load();
        }, profile -> {
            if (!current()) return;
            showProfile(profile); profileSaving = false; profileError = null;
            render(); activity.feedback(AppText.get(R.string.ui_photo_de_profil_supprimee_d34d00e));
        }, error -> {
            if (!current()) return;
            profileSaving = false;
            profileError = message(error, AppText.get(R.string.ui_la_photo_na_pas_pu_etre_supprimee_009824c)); render();
        });
    }

    /**
     * Each call takes a new request number, and a callback whose number no longer equals
     * accountStatusRequest is ignored. After two quick calls, numbered 1 and 2, only the answer to
     * 2 updates connected. A ConsentRequiredException from accountId() means not connected, and
     * any other exception goes to the error callback.
     */
    public void refresh() {
        final long request = ++accountStatusRequest;
        loading = true; error = null;
        // render is skipped while root is still null.
        if (root != null) render();
        services.execute(() -> {
            try {
                new DriveAuth(activity).accountId();
                return true;
            } catch (DriveAuth.ConsentRequiredException e) {
                return false;
            }
        }, value -> {
            if (!current() || request != accountStatusRequest) return;
            connected = value; loading = false; render();
        }, error -> {
            if (!current() || request != accountStatusRequest) return;
            loading = false; this.error = message(error, AppText.get(R.string.ui_le_statut_du_compte_nest_pas_disponible_7ff56a9)); render();
        });
    }

    public void requestAuthorization() {
        if (!current()) return;
        // Bumping the counter invalidates any status check still running, so its late answer
        // cannot overwrite the state set here.
        accountStatusRequest++;
        connected = false;
        loading = false; actionInProgress = true; error = null; render();
        activity.connectGoogleDrive(this);
    }

    public void onConnected() {
        if (!current()) return;
        connected = true;
        loading = false; actionInProgress = false; confirmingDisconnect = false; error = null; render();
    }

    public void onDisconnected() {
        if (!current()) return;
        connected = false;
        loading = false; actionInProgress = false; confirmingDisconnect = false; error = null; render();
    }

    /**
     * This runs only when an action was in progress while connected, which is the disconnect case.
     * A failed connect already has connected false from requestAuthorization.
     */
    public void onActionError(Throwable error) {
        if (!current()) return;
        // A failed action leaves the account shown as disconnected.
        if (actionInProgress && connected) connected = false;
        loading = false; actionInProgress = false; confirmingDisconnect = false;
        this.error = message(error, AppText.get(R.string.ui_cette_action_na_pas_abouti_12e3dd2)); render();
    }

    /**
     * Only the busy flag is cleared. connected stays false as requestAuthorization left it, so the
     * connect button comes back.
     */
    public void onConnectionCancelled() {
        if (!current()) return;
        actionInProgress = false; render();
    }

    /**
     * Returns false before create, because activity is null. Otherwise it is true only while the
     * activity still has this generation and the route is "account".
     */
    private boolean current() {
        return activity != null && activity.isCurrent(generation) && "account".equals(activity.route());
    }

    /**
     * Rebuilds the whole tree on every call, so views keep no state between renders and every
     * change must go through the fields.
     */
    private void render() {
        if (root == null) return;
        root.removeAllViews();
        root.addView(BibleUi.pageHeader(activity, AppText.get(R.string.ui_mon_compte_b12c556), AppText.get(R.string.ui_retour_e5befb1), activity::navigateBack, null, null, null));
        root.addView(BibleUi.heroTitle(activity, AppText.get(R.string.ui_votre_profil_f73bfe1)));
        root.addView(profileCard());
        root.addView(BibleUi.sectionTitle(activity, AppText.get(R.string.ui_compte_google_drive_112aa95)), margins(2, 16, 2, 6));

        LinearLayout primary = BibleUi.column(activity);
        primary.addView(accountCard());
        if (error != null) {
            LinearLayout failure = BibleUi.card(activity, 0xffffdfd2);
            failure.addView(BibleUi.text(activity, AppText.get(R.string.ui_une_action_a_echoue_1b9fac5), 16, 0xff111111));
            failure.addView(BibleUi.text(activity, error, 13, 0xff70758d), margins(0, 5, 0, 0));
            primary.addView(failure);
        }
        // The branches are checked in order. The busy text wins over the disconnect review, which
        // wins over loading, which wins over the connect or disconnect button. When
        // actionInProgress and connected are both true, the text reads as a disconnect in
        // progress.
        if (actionInProgress) {
            primary.addView(BibleUi.subtitle(activity, AppText.get(connected ? R.string.ui_deconnexion_en_cours_395b0c8 : R.string.ui_connexion_en_cours_9122ea5)), margins(2, 0, 2, 4));
        } else if (confirmingDisconnect && connected) {
            renderDisconnectReview(primary);
        } else if (loading) {
            primary.addView(BibleUi.subtitle(activity, AppText.get(R.string.ui_verification_de_votre_compte_836e7c1)), margins(2, 0, 2, 4));
        } else if (connected) {
            // The first tap only opens the confirmation review. Disconnecting needs a second tap
            // there.
            primary.addView(BibleUi.quietButton(activity, AppText.get(R.string.ui_deconnecter_google_drive_d31424a), () -> {
                confirmingDisconnect = true; error = null; render();
            }), margins(0, 0, 0, 8));
        } else {
            primary.addView(BibleUi.button(activity, AppText.get(R.string.ui_connecter_google_drive_674dffd), this::requestAuthorization), margins(0, 0, 0, 8));
        }
        primary.addView(BibleUi.sectionTitle(activity, AppText.get(R.string.ui_importer_depuis_mybible_e1b50eb)), margins(2, 12, 2, 6));
        LinearLayout importCard = BibleUi.card(activity, 0xffe4ddff);
        importCard.addView(BibleUi.text(activity, AppText.get(R.string.ui_choisissez_une_archive_send_data_pour_retrouver_vos_notes__97b6cd4), 14, 0xff111111));
        importCard.addView(BibleUi.button(activity, AppText.get(R.string.ui_importer_les_donnees_5115645), activity::openMyBiblePicker), margins(0, 12, 0, 0));
        primary.addView(importCard);

        LinearLayout secondary = BibleUi.column(activity);
        secondary.addView(BibleUi.sectionTitle(activity, AppText.get(R.string.ui_a_quoi_sert_ce_compte_0800c4f)));
        LinearLayout purpose = BibleUi.card(activity, 0xfffdfdff);
        purpose.addView(BibleUi.text(activity, AppText.get(R.string.ui_bible_sauvegarde_ses_notes_collections_de_versets_surligna_c54f634) +
                AppText.get(R.string.ui_dans_le_dossier_bibl_sync_cree_automatiquement_dans_votre__1bd7805) +
                AppText.get(R.string.ui_votre_nom_votre_photo_et_les_reglages_de_laccueil_suivent__b68c713) +
                AppText.get(R.string.ui_les_modules_sont_inclus_par_defaut_un_nouvel_appareil_recu_3b1ff07), 14, 0xff70758d));
        secondary.addView(purpose);

        // At a content width of 760 dp or more, the two columns share one row with equal weight
        // and 10 dp of inner margin each, so 20 dp apart. Narrower widths stack them.
        if (isWideLayout()) {
            LinearLayout grid = BibleUi.row(activity); grid.setGravity(Gravity.TOP);
            // Width 0 with weight 1 splits the row evenly, and -2 is WRAP_CONTENT height.
            LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, -2, 1);
            left.rightMargin = BibleUi.dp(activity, 10); root.addView(grid);
            LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, -2, 1);
            right.leftMargin = BibleUi.dp(activity, 10);
            grid.addView(primary, left);
            grid.addView(secondary, right);
        } else {
            root.addView(primary);
            root.addView(secondary);
        }
    }

    private boolean isWideLayout() { return activity.contentWidthDp() >= 760; }
    private View scrollableContent() { return BibleUi.scroll(activity, root); }

    private LinearLayout accountCard() {
        // Card and token colours follow connected. In dark theme the token uses one fixed colour
        // whatever the state.
        LinearLayout card = BibleUi.card(activity, connected ? 0xffccf3f2 : 0xffe4ddff);
        LinearLayout row = BibleUi.row(activity);
        FrameLayout avatar = new FrameLayout(activity);
        GradientDrawable token = new GradientDrawable(); token.setShape(GradientDrawable.OVAL);
        token.setColor(BibleUi.dark(activity) ? 0xff323342 : (connected ? 0xffb8eeeb : 0xffd5ccff));
        avatar.setBackground(token);
        avatar.addView(new BibleIconView(activity, "account", BibleUi.textColor(activity, 0xff7052ff)),
                new FrameLayout.LayoutParams(BibleUi.dp(activity, 28), BibleUi.dp(activity, 28), Gravity.CENTER));
        row.addView(avatar, new LinearLayout.LayoutParams(BibleUi.dp(activity, 58), BibleUi.dp(activity, 58)));

        LinearLayout text = BibleUi.column(activity); text.setPadding(BibleUi.dp(activity, 14), 0, 0, 0);
        text.addView(BibleUi.text(activity, AppText.get(R.string.ui_google_drive_07c2964), 17, 0xff111111));
        // While loading, the checking label is shown whatever connected holds.
        String status = loading ? AppText.get(R.string.ui_verification_30a6793) : (connected ? AppText.get(R.string.ui_connecte_ce09957) : AppText.get(R.string.ui_non_connecte_35a6550));
        text.addView(BibleUi.text(activity, status, 14, connected ? 0xff111111 : 0xff70758d));
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(row);
        return card;
    }

    private LinearLayout profileCard() {
        LinearLayout card = BibleUi.card(activity, 0xffccf3f2);
        LinearLayout row = BibleUi.row(activity); row.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout avatar = new FrameLayout(activity);
        GradientDrawable token = new GradientDrawable(); token.setShape(GradientDrawable.OVAL);
        token.setColor(BibleUi.dark(activity) ? 0xff323342 : 0xffb8eeeb);
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(token); image.setClipToOutline(true);
        // The description depends only on profileAvatar being non-null, not on whether the file
        // exists or decodes.
        image.setContentDescription(AppText.get(profileAvatar == null ? R.string.ui_avatar_sans_photo_47d7728 : R.string.ui_photo_du_profil_30d3ccc));
        // The image counts only if the file exists and the drawable is still present after
        // decoding. Otherwise the placeholder icon is drawn on top.
        boolean hasImage = profileAvatar != null && profileAvatar.isFile();
        if (hasImage) {
            image.setImageBitmap(BitmapFactory.decodeFile(profileAvatar.getAbsolutePath()));
            hasImage = image.getDrawable() != null;
        }
        avatar.addView(image, new FrameLayout.LayoutParams(BibleUi.dp(activity, 64), BibleUi.dp(activity, 64), Gravity.CENTER));
        if (!hasImage) avatar.addView(new BibleIconView(activity, "account", BibleUi.textColor(activity, 0xff7052ff)),
                new FrameLayout.LayoutParams(BibleUi.dp(activity, 30), BibleUi.dp(activity, 30), Gravity.CENTER));
        row.addView(avatar, new LinearLayout.LayoutParams(BibleUi.dp(activity, 70), BibleUi.dp(activity, 70)));
        LinearLayout text = BibleUi.column(activity); text.setPadding(BibleUi.dp(activity, 14), 0, 0, 0);
        text.addView(BibleUi.text(activity, AppText.get(R.string.ui_profil_bible_64fa673), 17, 0xff111111));
        // While loading, the loading text is shown. After that, a blank or whitespace-only name
        // shows the no-name text instead.
        String name = profileLoading ? AppText.get(R.string.ui_chargement_du_profil_ddff339) : (profileName.trim().isEmpty() ? AppText.get(R.string.ui_aucun_nom_enregistre_cc2d3e7) : profileName);
        // The colour uses the blank test even while loading, so the loading line is grey until a
        // non-blank name arrives.
        text.addView(BibleUi.text(activity, name, 14, profileName.trim().isEmpty() ? 0xff70758d : 0xff111111));
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(row);
        card.addView(BibleUi.text(activity, AppText.get(R.string.ui_enregistre_sur_cet_appareil_0aabe9a), 12, 0xff70758d), margins(2, 5, 2, 0));

        if (profileLoading) {
            card.addView(BibleUi.subtitle(activity, AppText.get(R.string.ui_recuperation_de_vos_informations_locales_cc8f35c)), margins(0, 8, 0, 0));
        } else {
            // The button label switches between adding and editing depending on whether the stored
            // name is blank.
            String nameAction = AppText.get(profileName.trim().isEmpty() ? R.string.ui_ajouter_mon_nom_97b6233 : R.string.ui_modifier_le_nom_e9a7b11);
            card.addView(BibleUi.button(activity, nameAction, this::editProfileName), margins(0, 10, 0, 0));
            String photoAction = AppText.get(profileAvatar == null ? R.string.ui_ajouter_une_photo_449f426 : R.string.ui_changer_la_photo_7affe98);
            card.addView(BibleUi.quietButton(activity, photoAction, activity::openProfilePhotoPicker), margins(0, 8, 0, 0));
            if (profileAvatar != null) card.addView(BibleUi.quietButton(activity, AppText.get(R.string.ui_retirer_la_photo_effa9e1), this::clearProfileAvatar), margins(0, 8, 0, 0));
        }
        // The buttons stay visible during a save. Extra taps are stopped by the profileSaving
        // guards in the handlers, and for photos in onProfilePhotoPicked.
        if (profileSaving) card.addView(BibleUi.subtitle(activity, AppText.get(R.string.ui_enregistrement_du_profil_1cf251a)), margins(2, 8, 2, 0));
        if (profileError != null) card.addView(BibleUi.text(activity, profileError, 13, 0xff493bd5), margins(2, 8, 2, 0));
        return card;
    }

    private void editProfileName() {
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setHint(AppText.get(R.string.ui_votre_nom_cf893e2));
        // Typing or pasting stops at 80 characters.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        input.setText(profileName);
        // Puts the cursor after the existing name.
        input.setSelection(input.length());
        int pad = BibleUi.dp(activity, 20);
        FrameLayout wrap = new FrameLayout(activity);
        wrap.setPadding(pad, BibleUi.dp(activity, 8), pad, 0);
        wrap.addView(input, new FrameLayout.LayoutParams(-1, -2));
        new BibleDialog.Builder(activity)
                .setTitle(AppText.get(R.string.ui_nom_du_profil_f5ebf62))
                .setView(wrap)
                .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null)
                .setPositiveButton(AppText.get(R.string.ui_enregistrer_f7c8bcd), (dialog, which) ->
                        saveProfileName(input.getText() == null ? "" : input.getText().toString()))
                .show();
    }

    private void renderDisconnectReview(LinearLayout primary) {
        primary.addView(BibleUi.sectionTitle(activity, AppText.get(R.string.ui_deconnecter_ce_compte_c91af10)));
        LinearLayout review = BibleUi.card(activity, 0xffffdfd2);
        review.addView(BibleUi.text(activity,
                AppText.get(R.string.ui_aucun_fichier_ne_sera_supprime_de_drive_fe90d8f) +
                AppText.get(R.string.ui_la_synchronisation_des_donnees_bible_sarretera_jusqua_la_r_03ee136), 14, 0xff111111));
        primary.addView(review);
        primary.addView(BibleUi.quietButton(activity, AppText.get(R.string.ui_garder_le_compte_connecte_3993dc5), () -> {
            confirmingDisconnect = false; render();
        }), margins(0, 0, 0, 8));
        // connected is still true when actionInProgress is set, so the render right here shows the
        // disconnect-in-progress text.
        primary.addView(BibleUi.button(activity, AppText.get(R.string.ui_deconnecter_9c1ef39), () -> {
            confirmingDisconnect = false; actionInProgress = true; error = null; render();
            activity.disconnectGoogleDrive(this);
        }), margins(0, 0, 0, 8));
    }

    /**
     * Converts each dp value to pixels. Width -1 is MATCH_PARENT and height -2 is WRAP_CONTENT.
     */
    private LinearLayout.LayoutParams margins(int start, int top, int end, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(BibleUi.dp(activity, start), BibleUi.dp(activity, top), BibleUi.dp(activity, end), BibleUi.dp(activity, bottom));
        return params;
    }

    /**
     * A null throwable, a null message or an empty message all give the fallback. For example, an
     * exception with message "" shows the fallback text.
     */
    private static String message(Throwable error, String fallback) {
        return error == null || error.getMessage() == null || error.getMessage().isEmpty() ? fallback : error.getMessage();
    }
}
