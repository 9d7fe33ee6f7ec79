/*
 * Adds a row of Open, Copy and Share buttons for a cross-reference to a panel. Open runs a
 * caller-supplied action. Copy puts the exported passage on the clipboard with the reference label
 * as the clip label. Share sends the same exported text through the system chooser. Each click
 * first asks the actionsAllowed supplier and does nothing when it returns false. The row either
 * wraps its buttons or keeps them on a single line.
 */
package com.ixvitor.bible.bible.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

import java.util.function.BooleanSupplier;

/** Open, copy and share buttons for a referenced passage. */
final class CrossReferenceActions {
    static void add(LinearLayout panel,
                    BibleActivity activity,
                    CrossReferenceText reference,
                    BooleanSupplier actionsAllowed,
                    Runnable openAction) {
        // Callers that don't choose get the single-line row.
        add(panel, activity, reference, actionsAllowed, openAction, false);
    }

    static void add(LinearLayout panel,
                    BibleActivity activity,
                    CrossReferenceText reference,
                    BooleanSupplier actionsAllowed,
                    Runnable openAction,
                    boolean allowWrapping) {
        // WordFlowLayout is used when wrapping is allowed. Otherwise a plain row keeps all three
        // buttons side by side.
        ViewGroup row = allowWrapping ? new WordFlowLayout(activity) : BibleUi.row(activity);
        String[] labels = {AppText.get(R.string.ui_ouvrir_42c0774), AppText.get(R.string.ui_copier_cdd28e1),
                AppText.get(R.string.ui_partager_cbcb7f0)};
        // Index-aligned with labels, so labels[i] names actions[i].
        Runnable[] actions = {openAction,
                () -> {
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(
                            android.content.Context.CLIPBOARD_SERVICE);
                    // When no clipboard service is available, nothing is copied and no feedback
                    // message is shown.
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(
                                ClipData.newPlainText(reference.label, reference.export()));
                        activity.feedback(AppText.get(R.string.ui_passage_copie_a0edddb));
                    }
                },
                () -> activity.startActivity(Intent.createChooser(
                        new Intent(Intent.ACTION_SEND).setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, reference.export()),
                        AppText.get(R.string.ui_partager_le_passage_b6f7dc0)))};
        for (int index = 0; index < labels.length; index++) {
            Runnable action = actions[index];
            // Only the first action uses the primary button style, and the others use the quiet
            // style. The actionsAllowed check runs on every click, not once when the row is built.
            Button button = index == 0
                    ? BibleUi.button(activity, labels[index], () -> { if (actionsAllowed.getAsBoolean()) action.run(); })
                    : BibleUi.quietButton(activity, labels[index], () -> { if (actionsAllowed.getAsBoolean()) action.run(); });
            button.setTextSize(12);
            // Both minimum-height setters are set to 48dp, and both minimum widths are cleared, so
            // the buttons keep a full-height touch target but can shrink to their label width.
            button.setMinHeight(BibleUi.dp(activity, 48));
            button.setMinimumHeight(BibleUi.dp(activity, 48));
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            // Labels stay on one line and are truncated at the end, so long translations cannot
            // make the buttons taller.
            button.setSingleLine(true);
            button.setEllipsize(TextUtils.TruncateAt.END);
            // Tighter 6dp side padding in wrapping mode, against 10dp otherwise, lets more buttons
            // fit on each line.
            button.setPadding(BibleUi.dp(activity, allowWrapping ? 6 : 10), 0,
                    BibleUi.dp(activity, allowWrapping ? 6 : 10), 0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // In single-line mode, a 6dp gap is added before every button except the first.
            if (!allowWrapping && index > 0) params.leftMargin = BibleUi.dp(activity, 6);
            row.addView(button, params);
        }
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = BibleUi.dp(activity, 8);
        panel.addView(row, rowParams);
    }
}
