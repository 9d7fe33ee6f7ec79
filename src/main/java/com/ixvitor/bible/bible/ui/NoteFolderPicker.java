/*
 * Adds a hint and a hidden "choose existing folder" button under a note's folder field, then loads
 * the saved folder names in the background. When a non-empty list arrives for a request that is
 * still current, the names are sorted, an empty "no folder" entry is put first, and bindChoices
 * makes the button open a choice sheet that writes the picked name into the field.
 */
package com.ixvitor.bible.bible.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppLanguage;
import com.ixvitor.bible.i18n.AppText;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;

final class NoteFolderPicker {
    private NoteFolderPicker() { }

    static void attach(BibleActivity activity, BibleServices services, long requestId,
            LinearLayout target, EditText folder) {
        TextView hint = BibleUi.text(activity, AppText.get(R.string.note_folder_create_on_save), 12, 0xFF70758D);
        hint.setPadding(0, BibleUi.dp(activity, 6), 0, 0);
        target.addView(hint);
        // Hidden until a non-empty folder list arrives.
        Button choose = BibleUi.quietButton(activity, AppText.get(R.string.note_folder_choose_existing), () -> { });
        choose.setTag("note-folder-existing");
        choose.setVisibility(View.GONE);
        target.addView(choose, new LinearLayout.LayoutParams(-1, -2));
        // Loading runs through services.execute; results for a request that is no longer current
        // are dropped, and the empty error callback leaves the button hidden.
        services.execute(() -> services.personal().folders(), values -> {
            if (!activity.isCurrent(requestId)) return;
            List<String> folders = new ArrayList<>();
            // Empty names are removed so the only empty entry is the sentinel inserted below.
            for (String candidate : values) if (!candidate.isEmpty()) folders.add(candidate);
            if (folders.isEmpty()) return;
            // Locale-aware collation for the display language.
            Collator order = Collator.getInstance(AppLanguage.displayLocale(activity));
            folders.sort(order);
            // The empty entry at the top stands for "no folder".
            folders.add(0, "");
            bindChoices(activity, folder, choose, folders);
        }, error -> { });
    }

    static void bindChoices(BibleActivity activity, EditText folder, Button choose, List<String> values) {
        // Freeze the choices to the precise picture the user taps.
        List<String> choices = new ArrayList<>(values);
        // Labels are built once, with the empty sentinel shown as the localized no-folder label;
        // for ["", "Études", "Prière"] the sheet shows that label, then "Études", then "Prière".
        String[] labels = new String[choices.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = choices.get(i).isEmpty()
                    ? AppText.get(R.string.ui_sans_dossier_6da2ae1) : choices.get(i);
        }
        choose.setVisibility(View.VISIBLE);
        choose.setOnClickListener(origin -> {
            // Ignore taps while the field is disabled.
            if (!folder.isEnabled()) return;
            // Preselects the entry equal to the exact field text; text not in the list gives -1,
            // so nothing is checked, while "Prière" in the example gives 2.
            int selected = choices.indexOf(folder.getText().toString());
            BibleChoiceSheet.show(activity, AppText.get(R.string.ui_dossier_de_la_note_0d92852), labels, selected, index -> {
                // Rechecked because the activity or field may have changed while the sheet was
                // open; picking the sentinel empties the field, and the cursor moves to the end.
                if (!activity.isFinishing() && !activity.isDestroyed() && folder.isEnabled()) { folder.setText(choices.get(index)); folder.setSelection(folder.length()); }
            });
        });
    }
}
