/*
 * Lets the user choose which installed Bible, and optionally which book, the daily verse is drawn
 * from. show loads the active Bible modules in the background, picks the saved module or the
 * fallback, and hands off to Editor. Editor loads that module's books, builds the dialog and keeps
 * the choice in its fields until Save writes the module id and book number and runs onSaved. Each
 * success callback first checks the activity generation, so results that arrive after the screen
 * has changed are ignored. A book number of 0 means all books.
 */
package com.ixvitor.bible.bible.ui;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.i18n.AppText;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class DailyVerseSettingsDialog {
    static void show(BibleActivity activity, BibleServices services, long generation,
                     String fallbackModule, Runnable onSaved) {
        // execute takes a background loader, a success callback that receives the module list, and
        // an error callback.
        services.execute(() -> {
            List<ModuleDescriptor> modules = new ArrayList<>();
            for (ModuleDescriptor module : services.catalog().list()) {
                if (module.isActive() && module.getType() == ModuleType.BIBLE) modules.add(module);
            }
            return modules;
        }, modules -> {
            if (!activity.isCurrent(generation)) return;
            if (modules.isEmpty()) {
                activity.feedback(AppText.get(R.string.ui_installez_et_activez_une_bible_pour_choisir_le_verset_du_j_062c6d4));
                return;
            }
            String savedId = services.appearance().getDailyVerseModule();
            String id = savedId != null ? savedId : fallbackModule;
            // The first module is the default when neither the saved id nor the fallback id
            // matches, including when both are null.
            ModuleDescriptor selected = modules.get(0);
            for (ModuleDescriptor module : modules) {
                if (module.getId().equals(id)) {
                    selected = module;
                    break;
                }
            }
            new Editor(activity, services, generation, modules, selected, onSaved).open();
        }, error -> activity.feedback(AppText.get(R.string.ui_les_versions_installees_nont_pas_pu_etre_charges_be529c4)));
    }

    private static final class Editor {
        private final BibleActivity activity;
        private final BibleServices services;
        private final long generation;
        private final List<ModuleDescriptor> modules;
        private final Runnable onSaved;
        private List<Book> books = new ArrayList<>();
        private ModuleDescriptor selected;
        private int bookNumber;
        private Button version;
        private Button book;
        private BibleDialog dialog;

        Editor(BibleActivity activity, BibleServices services, long generation,
               List<ModuleDescriptor> modules, ModuleDescriptor selected, Runnable onSaved) {
            this.activity = activity;
            this.services = services;
            this.generation = generation;
            this.modules = modules;
            this.selected = selected;
            this.onSaved = onSaved;
            // The saved book applies only when the starting module is the saved one; otherwise the
            // dialog starts at all books.
            this.bookNumber = selected.getId().equals(services.appearance().getDailyVerseModule())
                ? services.appearance().getDailyVerseBook() : 0;
        }

        void open() {
            services.execute(() -> services.modules().books(selected.getId()), loaded -> {
                if (!activity.isCurrent(generation)) return;
                setBooks(loaded);
                LinearLayout content = BibleUi.column(activity);
                content.addView(BibleUi.subtitle(activity, AppText.get(
                    R.string.ui_un_passage_different_chaque_jour_dans_le_livre_et_la_versi_a8fdb69)));
                BibleUi.gap(activity, content, 12);
                // Both buttons start with empty text; labels fills them in once both exist.
                version = BibleUi.quietButton(activity, "", this::chooseVersion);
                book = BibleUi.quietButton(activity, "", this::chooseBook);
                content.addView(version);
                BibleUi.gap(activity, content, 8);
                content.addView(book);
                content.addView(BibleUi.quietButton(activity, AppText.get(R.string.notification_preferences), () ->
                    ReadingNotificationSettings.show(activity)));
                labels();
                dialog = new BibleDialog.Builder(activity)
                    .setTitle(AppText.get(R.string.ui_verset_du_jour_41d952f))
                    .setView(content)
                    .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null)
                    .setPositiveButton(AppText.get(R.string.ui_enregistrer_f7c8bcd), (d, which) -> {
                        // Only Save persists the choice; Cancel leaves the stored settings
                        // untouched.
                        services.appearance().setDailyVerseSource(selected.getId(), bookNumber);
                        onSaved.run();
                    }).show();
            }, error -> activity.feedback(AppText.get(
                R.string.ui_les_livres_de_cette_version_nont_pas_pu_etre_charges_ef8f79a)));
        }

        void chooseVersion() {
            String[] labels = new String[modules.size()];
            for (int i = 0; i < modules.size(); i++) {
                labels[i] = (modules.get(i).getId().equals(selected.getId()) ? "✓ " : "")
                    + modules.get(i).getAbbreviation();
            }
            BibleChoiceSheet.showModules(activity, AppText.get(R.string.ui_choisir_la_version_57c38e7),
                labels, modules, modules.indexOf(selected), true,
                AppText.get(R.string.download_more_versions), null, () -> {
                    // The settings dialog is dismissed without saving before module management
                    // opens.
                    dialog.dismiss();
                    activity.openModules();
                }, index -> loadVersion(modules.get(index)));
        }

        void loadVersion(ModuleDescriptor next) {
            // The controls and Save stay disabled while the new module's books load, so Save
            // cannot store a half-switched choice.
            version.setEnabled(false);
            book.setEnabled(false);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            services.execute(() -> services.modules().books(next.getId()), loaded -> {
                // The result is dropped if the activity changed or the dialog was closed in the
                // meantime.
                if (!activity.isCurrent(generation) || !dialog.isShowing()) return;
                // The chosen book survives only when the same module is picked again. Even then,
                // setBooks resets it to 0 if the book is not present.
                if (!selected.getId().equals(next.getId())) bookNumber = 0;
                selected = next;
                setBooks(loaded);
                labels();
                enabled();
            }, error -> {
                if (!dialog.isShowing()) return;
                // On failure the controls come back with the previous module and book still
                // selected.
                enabled();
                activity.feedback(AppText.get(
                    R.string.ui_les_livres_de_cette_version_nont_pas_pu_etre_charges_ef8f79a));
            });
        }

        void chooseBook() {
            // Slot 0 is "all books", so list entry i maps to book i−1 when a choice is made.
            String[] labels = new String[books.size() + 1];
            labels[0] = (bookNumber == 0 ? "✓ " : "") + AppText.get(R.string.ui_tous_les_livres_e056e84);
            for (int i = 0; i < books.size(); i++) {
                labels[i + 1] = (books.get(i).getBookNumber() == bookNumber ? "✓ " : "")
                    + books.get(i).getLongName();
            }
            new BibleDialog.Builder(activity)
                .setTitle(AppText.get(R.string.ui_choisir_le_livre_9a4eceb))
                .setItems(labels, (d, which) -> {
                    bookNumber = which == 0 ? 0 : books.get(which - 1).getBookNumber();
                    labels();
                }).setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null).show();
        }

        void setBooks(List<Book> loaded) {
            books = new ArrayList<>();
            // A value of 0 always counts as found. Books that are not present are left out, and a
            // selected book missing from the list resets to 0.
            boolean found = bookNumber == 0;
            for (Book item : loaded) {
                if (!item.isPresent()) continue;
                books.add(item);
                if (item.getBookNumber() == bookNumber) found = true;
            }
            if (!found) bookNumber = 0;
        }

        void labels() {
            version.setText(AppText.get(R.string.ui_version_67a5a1e) + selected.getAbbreviation());
            String value = AppText.get(R.string.ui_tous_les_livres_e056e84);
            // If no listed book matches bookNumber, the label shows "all books".
            for (Book item : books) if (item.getBookNumber() == bookNumber) value = item.getLongName();
            book.setText(AppText.get(R.string.ui_livre_64a2918) + value);
        }

        void enabled() {
            version.setEnabled(true);
            book.setEnabled(true);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        }
    }
}
