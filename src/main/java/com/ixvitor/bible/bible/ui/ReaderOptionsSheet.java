/*
 * Opens the reader's More sheet. With no selection it lists, as actions, the ids
 * ReaderActionLayout gives for reading_more, each titled and coloured from its toolbar shortcut,
 * plus a customise entry. With a selection it opens ReaderActionEditor directly. The customise
 * entry opens the same editor with a callback that reopens this sheet with the same arguments, but
 * with selectionPresent forced to false.
 */
package com.ixvitor.bible.bible.ui;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

import java.util.ArrayList;
import java.util.function.Consumer;

/** Shows the reader's Options menu, or the action editor in edit mode. */
final class ReaderOptionsSheet {
    static void show(BibleActivity activity, String anchor, Consumer<String> select,
                     Runnable cancelSelection, Runnable refresh, boolean selectionPresent,
                     BibleActionSheet.Action... contextualActions) {
        // Returns early when the activity is gone, so neither the sheet nor the editor is shown.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        if (selectionPresent) {
            ReaderActionEditor.show(activity, refresh, null);
            return;
        }
        ArrayList<BibleActionSheet.Action> actions = new ArrayList<>();
        for (String id : new ReaderActionLayout(activity).ids("reading_more")) {
            ReaderToolbarShortcuts.Shortcut shortcut = ReaderToolbarShortcuts.find(id);
            // The subtitle depends on whether the action needs a verse selection. Tapping passes
            // the id to select, and does nothing when select is null.
            actions.add(new BibleActionSheet.Action(id, shortcut.icon, shortcut.title,
                    AppText.get(ReaderActionLayout.needsSelection(id)
                            ? R.string.ui_sur_le_verset_selectionne_17cba3b
                            : R.string.ui_options_de_lecture_729bd06),
                    shortcut.color, () -> { if (select != null) select.accept(id); }));
        }
        BibleActionSheet.Action edit = new BibleActionSheet.Action("tune",
                AppText.get(R.string.ui_personnaliser_b9d7081),
                AppText.get(R.string.ui_personnaliser_le_menu_actions_ordre_et_affichage_052dd52),
                0xFFE4DDFF, () -> ReaderActionEditor.show(activity, refresh, () -> show(activity,
                        anchor, select, cancelSelection, refresh, false, contextualActions)));
        BibleActionSheet.showReaderMenu(activity, AppText.get(R.string.ui_plus_2d05d0f), anchor, edit,
                actions.toArray(new BibleActionSheet.Action[0]));
    }
}
