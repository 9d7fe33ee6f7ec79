/*
 * Lets a note's theme field either hold free text or be bound to an existing theme, and resolves
 * the field to a theme id. Choices come from personal bookmark categories and from the categories
 * inside MyBible profile bookmark sets, loaded in the background by choices. attach sorts them,
 * stores them on the field under R.id.note_theme_choices and lets a choice sheet bind the field
 * via setInitial. The field's plain tag holds the bound Choice, which a text watcher drops as soon
 * as the text differs. selectedId and validate read both tags: a bound choice wins, otherwise the
 * typed name is matched case-insensitively and an ambiguous match is refused.
 */
package com.ixvitor.bible.bible.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.BookmarkCategory;
import com.ixvitor.bible.i18n.AppLanguage;
import com.ixvitor.bible.i18n.AppText;

import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class NoteThemePicker {
    /**
     * name is what goes into the field and is matched against typed text; label adds the group or
     * collection after " · ", so same-named themes stay distinguishable in the sheet.
     */
    static final class Choice {
        final String id;
        final String name;
        final String label;
        Choice(String id, String name, String label) {
            this.id = id;
            this.name = name;
            this.label = label;
        }
    }
    private NoteThemePicker() { }
    static void setInitial(EditText category, String id, String name) {
        // A null or empty id leaves the field unbound, so picking the no-theme entry clears any
        // binding; the tag is set before the text so the watcher sees a matching name and keeps
        // the binding.
        category.setTag(id == null || id.isEmpty() ? null : new Choice(id, name, name));
        category.setText(name == null ? "" : name);
    }
    static String selectedId(EditText category) {
        Object tagged = category.getTag();
        // A bound choice counts only while the field shows exactly its name.
        if (tagged instanceof Choice && ((Choice) tagged).name.equals(category.getText().toString())) return ((Choice) tagged).id;
        Object value = category.getTag(R.id.note_theme_choices);
        // The typed text is NFC-normalized before matching; an ambiguous name selects nothing.
        String typed = Normalizer.normalize(category.getText().toString().trim(), Normalizer.Form.NFC);
        Choice match = null;
        // Typing "prière" against themes named "Prière" in two collections matches both and
        // returns null; no match also returns null.
        if (value instanceof List) for (Choice choice : (List<Choice>) value) {
            if (Normalizer.normalize(choice.name, Normalizer.Form.NFC).equalsIgnoreCase(typed)) {
                if (match != null) return null;
                match = choice;
            }
        }
        return match == null ? null : match.id;
    }
    // A canonical label reused in two collections is decided by the picker, not by a silent first match.
    static boolean validate(EditText category) {
        // A missing field or a bound choice always passes.
        if (category == null) return true;
        Object tagged = category.getTag();
        if (tagged instanceof Choice && ((Choice) tagged).name.equals(category.getText().toString())) return true;
        Object value = category.getTag(R.id.note_theme_choices);
        String typed = Normalizer.normalize(category.getText().toString().trim(), Normalizer.Form.NFC);
        int matches = 0;
        if (value instanceof List) for (Choice choice : (List<Choice>) value) {
            // Candidate names are normalized too, so precomposed and decomposed spellings of the
            // same name count as one match.
            if (Normalizer.normalize(choice.name, Normalizer.Form.NFC).equalsIgnoreCase(typed)) matches++;
        }
        // Zero or one match passes; only two or more set the field error and return false.
        if (matches > 1) { category.setError(AppText.get(R.string.note_theme_ambiguous)); return false; }
        return true;
    }
    static void attach(BibleActivity activity, BibleServices services, long requestId, LinearLayout target, EditText category) {
        TextView hint = BibleUi.text(activity, AppText.get(R.string.note_theme_create_on_save), 12, 0xFF70758D);
        hint.setPadding(0, BibleUi.dp(activity, 6), 0, 0);
        target.addView(hint);
        Button choose = BibleUi.quietButton(activity, AppText.get(R.string.note_theme_choose_existing), () -> { });
        choose.setTag("note-theme-existing");
        choose.setVisibility(View.GONE);
        target.addView(choose, new LinearLayout.LayoutParams(-1, -2));
        // Editing the field after a theme was chosen drops the binding, so a changed label no longer
        // refers to the previously selected theme.
        category.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                Object tagged = category.getTag();
                if (tagged instanceof Choice && !((Choice) tagged).name.equals(text.toString())) category.setTag(null);
            }
            @Override public void afterTextChanged(Editable edited) { }
        });
        services.execute(() -> choices(services), themes -> {
            // A stale request or an empty list ends here, leaving the button hidden and no choices
            // tagged, so selectedId then honours only a bound choice.
            if (!activity.isCurrent(requestId) || themes.isEmpty()) return;
            // Locale-aware collation for the display language.
            Collator order = Collator.getInstance(AppLanguage.displayLocale(activity));
            themes.sort((a, b) -> order.compare(a.label, b.label));
            // The tag holds this same list, so the no-theme entry added next is also seen by
            // selectedId and validate.
            category.setTag(R.id.note_theme_choices, themes);
            // The empty entry is inserted first as the explicit "no theme" choice.
            themes.add(0, new Choice("", "", AppText.get(R.string.ui_sans_theme_09272a1)));
            choose.setVisibility(View.VISIBLE);
            choose.setOnClickListener(origin -> {
                // Ignore taps while the field is disabled.
                if (!category.isEnabled()) return;
                String[] labels = new String[themes.size()];
                String selected = selectedId(category);
                int check = -1;
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = themes.get(i).label;
                    // A null selection compares as the empty id, so a field with no resolvable
                    // theme checks the no-theme entry at index 0.
                    if (themes.get(i).id.equals(selected == null ? "" : selected)) check = i;
                }
                BibleChoiceSheet.show(activity, AppText.get(R.string.note_theme_label), labels, check, index -> {
                    // Rechecked because the request may have gone stale or the field become
                    // disabled while the sheet was open.
                    if (activity.isCurrent(requestId) && category.isEnabled()) {
                        Choice selectedTheme = themes.get(index);
                        setInitial(category, selectedTheme.id, selectedTheme.name);
                        category.setSelection(category.length());
                    }
                });
            });
        }, error -> { });
    }
    /**
     * Exceptions from either source propagate; in attach they reach the empty error callback, so
     * no choices are offered.
     */
    static ArrayList<Choice> choices(BibleServices services) throws Exception {
        ArrayList<Choice> result = new ArrayList<>();
        // Personal categories come first, labelled "name · group" only when the group name is
        // non-empty.
        for (BookmarkCategory category : services.personal().categories()) {
            result.add(new Choice(category.getId(), category.getName(),
                    category.getName() + (category.getGroupName().isEmpty() ? "" : " · " + category.getGroupName())));
        }
        // Items without a payload or a categories array, and entries that are not objects, are
        // skipped.
        for (JSONObject item : services.myBibleProfile().items("BOOKMARK_SET")) {
            JSONObject payload = item.optJSONObject("payload");
            JSONArray categories = payload == null ? null : payload.optJSONArray("categories");
            if (categories == null) continue;
            for (int index = 0; index < categories.length(); index++) {
                JSONObject category = categories.optJSONObject(index);
                if (category == null) continue;
                String name = ThemeNamePresentation.theme(category.optString("name", ""));
                // The id comes from MyBibleThemeIds, given the item id, the category object and
                // its index in the array.
                result.add(new Choice(MyBibleThemeIds.of(item.optString("id"), category, index), name,
                        name + " · " + ThemeNamePresentation.collection(payload.optString("name", ""))));
            }
        }
        return result;
    }
}
