/*
 * Wires an EditText to a per-scope search history kept in a private SharedPreferences file, and
 * keeps one serialized Bible search state in that same file. bind restores the last query and puts
 * a history button next to the field. While active, it saves a draft on every edit and commits the
 * query to history 800 ms after typing stops or when the field leaves the window. The scope is
 * read through a Supplier at each use, so one field can switch scopes; a null scope turns off
 * restore, the picker, drafts and remembering. saveBibleState and bibleState work as a pair: the
 * query goes through the history store under the "bible" scope, the rest through Java
 * serialization.
 */
package com.ixvitor.bible.bible.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.BibleSearchState;
import com.ixvitor.bible.i18n.AppText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

final class SearchHistoryUi {
    private SearchHistoryUi() {}

    /**
     * Each call opens the same preferences file and wraps it in a new store adapter. Writes go
     * through apply, so they are asynchronous and the last write of a key wins.
     */
    static SearchHistoryStore store(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("bible-search-history-v1", Context.MODE_PRIVATE);
        return new SearchHistoryStore(new BibleAppearance.PreferenceStore() {
            @Override public String get(String key, String fallback) { return prefs.getString(key, fallback); }
            @Override public void put(String key, String value) { prefs.edit().putString(key, value).apply(); }
        });
    }

    /**
     * The fixed-scope overloads wrap the string in a Supplier; unless restoreLast is passed, the
     * field is prefilled from history.
     */
    static void bind(Activity activity, LinearLayout content, EditText input, String scope, BooleanSupplier active) {
        bind(activity, content, input, () -> scope, active);
    }

    static void bind(Activity activity, LinearLayout content, EditText input, String scope, BooleanSupplier active,
            boolean restoreLast) {
        bind(activity, content, input, () -> scope, active, restoreLast);
    }

    static void bind(Activity activity, LinearLayout content, EditText input, Supplier<String> scope, BooleanSupplier active) {
        bind(activity, content, input, scope, active, true);
    }

    private static void bind(Activity activity, LinearLayout content, EditText input, Supplier<String> scope,
            BooleanSupplier active, boolean restoreLast) {
        SearchHistoryStore store = store(activity);
        // Only an empty field is prefilled, so text the caller already set is kept.
        if (restoreLast && scope.get() != null && input.length() == 0) input.setText(store.last(scope.get()));
        // Every tap rebuilds the list from the store, so it reflects edits remembered since the
        // last tap.
        View history = BibleUi.iconButton(activity, "list", AppText.get(R.string.ui_historique_des_recherches_0cc507c), () -> {
            String key = scope.get();
            if (key == null) return;
            List<String> previous = store.recent(key);
            String current = store.last(key).trim();
            // The latest stored query goes first when it is not already in the recent list, so an
            // unfinished draft is offered too.
            if (!current.isEmpty() && !previous.contains(current)) previous.add(0, current);
            // The labels are the entries followed by one extra clear label; with 3 entries the
            // clear row is index 3, which equals previous.size().
            String[] labels = new String[previous.size() + 1];
            for (int index = 0; index < previous.size(); index++) labels[index] = previous.get(index);
            labels[previous.size()] = AppText.get(R.string.ui_effacer_lhistorique_7cc0643);
            BibleChoiceSheet.show(activity, AppText.get(R.string.ui_recherches_recentes_61ca88e), labels, -1, item -> {
                if (item == previous.size()) {
                    // The scope is read again here, so clearing affects whatever scope is current
                    // when the choice is made.
                    store.clear(scope.get());
                    input.setText("");
                } else {
                    input.setText(previous.get(item));
                    input.setSelection(input.length());
                }
            });
        });
        attachInsideField(activity, input, history);
        Handler handler = new Handler(Looper.getMainLooper());
        // A one-element array lets the watcher and the detach listener share and replace the
        // single pending remember task.
        Runnable[] remembered = new Runnable[1];
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                // While inactive, edits are neither drafted nor remembered.
                if (!active.getAsBoolean()) return;
                String query = value.toString();
                String key = scope.get();
                if (key == null) return;
                // The draft is written on every keystroke. The key and query captured here are
                // what the delayed task stores, even if the scope changes later.
                store.draft(key, query);
                // Cancelling the previous task debounces the input: typing "love" quickly leaves
                // only the task for "love", which runs 800 ms after the last letter.
                if (remembered[0] != null) handler.removeCallbacks(remembered[0]);
                // The task checks active and attachment again when it runs, so a field that became
                // inactive or detached during the delay stores nothing from it.
                remembered[0] = () -> { if (active.getAsBoolean() && input.isAttachedToWindow()) store.remember(key, query); };
                handler.postDelayed(remembered[0], 800);
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        input.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {}
            // Detaching cancels the pending task and remembers the current text at once, so
            // leaving within 800 ms still records the query; this path does not check active.
            @Override public void onViewDetachedFromWindow(View view) {
                if (remembered[0] != null) handler.removeCallbacks(remembered[0]);
                if (scope.get() != null) store.remember(scope.get(), input.getText().toString());
            }
        });
    }

    /**
     * Places the history button according to the field's parent: overlaid at the end of a
     * FrameLayout, appended to a horizontal LinearLayout, or otherwise by swapping the field for a
     * new row. With no ViewGroup parent, the button is never shown.
     */
    private static void attachInsideField(Activity activity, EditText input, View history) {
        ViewParent parent = input.getParent();
        if (parent instanceof FrameLayout) {
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(BibleUi.dp(activity, 44), BibleUi.dp(activity, 44),
                    Gravity.END | Gravity.CENTER_VERTICAL);
            layout.rightMargin = BibleUi.dp(activity, 7); ((FrameLayout) parent).addView(history, layout);
            // A right padding of 58 dp keeps the text from running under the 44 dp button and its
            // 7 dp margin.
            input.setPadding(input.getPaddingLeft(), input.getPaddingTop(), BibleUi.dp(activity, 58), input.getPaddingBottom());
            return;
        }
        if (parent instanceof LinearLayout && ((LinearLayout) parent).getOrientation() == LinearLayout.HORIZONTAL) {
            ((LinearLayout) parent).addView(history, new LinearLayout.LayoutParams(BibleUi.dp(activity, 44), BibleUi.dp(activity, 44))); return;
        }
        if (parent instanceof ViewGroup) {
            ViewGroup old = (ViewGroup) parent;
            // The index and layout params are read before removal so the row can take the field's
            // exact slot.
            int position = old.indexOfChild(input);
            ViewGroup.LayoutParams layout = input.getLayoutParams();
            Drawable field = input.getBackground();
            old.removeView(input);
            LinearLayout row = BibleUi.row(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // The row takes over the field's background and the field turns transparent, so the
            // two look like one field.
            row.setBackground(field != null ? field : BibleUi.rounded(activity, 0xfffdfdff, 24));
            row.setPadding(0, 0, BibleUi.dp(activity, 7), 0);
            input.setBackgroundColor(Color.TRANSPARENT);
            row.addView(input, new LinearLayout.LayoutParams(0, BibleUi.dp(activity, 52), 1));
            row.addView(history, new LinearLayout.LayoutParams(BibleUi.dp(activity, 44), BibleUi.dp(activity, 44)));
            old.addView(row, position, layout);
        }
    }

    /**
     * The query is stored as a "bible" draft. The state is serialized with offset 0 and stored as
     * Base64 without line breaks. Any failure is swallowed and leaves the earlier saved state in
     * place.
     */
    static void saveBibleState(Context context, BibleSearchState state) {
        if (state == null) return;
        store(context).draft("bible", state.getQuery());
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream output = new ObjectOutputStream(bytes)) { output.writeObject(state.withOffset(0)); }
            context.getSharedPreferences("bible-search-history-v1", Context.MODE_PRIVATE).edit()
                    .putString("bible_state", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Both return paths pass through withQuery with the last "bible" query from the history store,
     * so the query argument only feeds defaults when nothing usable is saved. Missing, unreadable
     * or non-matching data falls back silently.
     */
    static BibleSearchState bibleState(Context context, String query) {
        String encoded = context.getSharedPreferences("bible-search-history-v1", Context.MODE_PRIVATE).getString("bible_state", null);
        if (encoded != null) try (ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(encoded, Base64.DEFAULT)))) {
            Object value = input.readObject();
            if (value instanceof BibleSearchState) return ((BibleSearchState) value).withOffset(0).withQuery(store(context).last("bible"));
        } catch (Exception ignored) {}
        return BibleSearchState.defaults(query).withQuery(store(context).last("bible"));
    }
}
