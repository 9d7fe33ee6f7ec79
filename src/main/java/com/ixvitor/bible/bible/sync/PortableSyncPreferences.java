/*
 * Captures, validates and restores the portable subset of the app's SharedPreferences as JSON
 * keyed by preference file name. Only four keys of the appearance file are portable; the other
 * names in NAMES pass validation but are never captured or restored. capture writes each value
 * with a type tag, validate checks that shape and the allowed groups, and restore calls validate
 * before replacing the portable keys in one commit per group. default_translation is kept in step
 * with default_translation_mode so that an automatic choice is not carried to another device.
 */
package com.ixvitor.bible.bible.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PortableSyncPreferences {
    /**
     * Group names that validate accepts; any other group makes validation fail. capture and
     * restore act only on the appearance file.
     */
    public static final List<String> NAMES = Collections.unmodifiableList(Arrays.asList(
            "bible-appearance-v1",
            "bible-home-widgets-v1",
            "bible-home-shortcuts-v1",
            "bible-home-reading-stats-v1",
            "bible-reader-headings",
            "bible-study-design",
            "bible-module-presentation-v1"));

    private static final String APPEARANCE = "bible-appearance-v1";
    private static final Set<String> APPEARANCE_CONTENT_CHOICES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    "default_translation",
                    "last_read_module",
                    "daily_verse_module",
                    "daily_verse_book")));

    /**
     * A key is portable only within the appearance group; the same key in another group is not.
     */
    public static boolean isPortable(String name, String key) {
        return APPEARANCE.equals(name) && APPEARANCE_CONTENT_CHOICES.contains(key);
    }

    private PortableSyncPreferences() {
    }

    public static JSONObject capture(Context context) throws IOException {
        JSONObject root = new JSONObject();
        try {
            for (String name : NAMES) {
                if (!APPEARANCE.equals(name)) {
                    continue;
                }
                SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
                // A failed commit of an empty edit aborts the capture with an error instead of
                // producing settings.
                if (!preferences.edit().commit()) {
                    throw new IOException(AppText.get(R.string.ui_les_reglages_locaux_bible_ne_sont_pas_encore_enregistres_48928d9));
                }
                JSONObject group = new JSONObject();
                // Entries are visited in sorted key order through the TreeMap.
                for (Map.Entry<String, ?> entry : new TreeMap<>(preferences.getAll()).entrySet()) {
                    if (!isPortable(name, entry.getKey())) continue;
                    // Une traduction choisie automatiquement n'est pas synchronisée.
                    if ("default_translation".equals(entry.getKey())
                            && "AUTO".equals(preferences.getString("default_translation_mode", ""))) {
                        continue;
                    }
                    Object value = entry.getValue();
                    JSONObject stored = new JSONObject();
                    // Sets are sorted through a TreeSet, so their array order is stable. Other
                    // values get a type tag, so an Integer 3 becomes {"type":"integer","value":3};
                    // any other type is tagged unsupported, which validate rejects.
                    if (value instanceof Set<?>) {
                        stored.put("type", "set");
                        stored.put("value", new JSONArray(new TreeSet<Object>((Set<?>) value)));
                    } else {
                        stored.put("type", value instanceof String ? "string"
                                : value instanceof Boolean ? "boolean"
                                : value instanceof Integer ? "integer"
                                : value instanceof Long ? "long"
                                : value instanceof Float ? "float" : "unsupported");
                        stored.put("value", value);
                    }
                    group.put(entry.getKey(), stored);
                }
                root.put(name, group);
            }
            return root;
        } catch (JSONException e) {
            throw new IOException(AppText.get(R.string.ui_impossible_de_preparer_les_reglages_bible_477148d), e);
        }
    }

    /**
     * Null throws. Every group must be a known name with an object value, and every entry an
     * object whose tag matches its value; an empty root or an empty group passes.
     */
    public static void validate(JSONObject root) throws IOException {
        if (root == null) throw new IOException(AppText.get(R.string.ui_les_reglages_bible_sont_absents_53a50ad));
        Iterator<String> groups = root.keys();
        while (groups.hasNext()) {
            String group = groups.next();
            if (!NAMES.contains(group)) {
                throw new IOException(AppText.get(R.string.ui_un_groupe_de_reglages_bible_nest_pas_reconnu_db9be8b));
            }
            JSONObject values = root.optJSONObject(group);
            if (values == null) throw new IOException(AppText.get(R.string.ui_reglages_bible_invalides_df26cd8));
            Iterator<String> keys = values.keys();
            while (keys.hasNext()) {
                JSONObject stored = values.optJSONObject(keys.next());
                if (stored == null) {
                    throw new IOException(AppText.get(R.string.ui_reglage_bible_invalide_d525b8f));
                }
                Object value = stored.opt("value");
                String type = stored.optString("type");
                // The numeric tags accept any Number, so "integer" with 2.5 passes, and restore
                // then truncates it with intValue to 2.
                if (!("string".equals(type) && value instanceof String)
                        && !("boolean".equals(type) && value instanceof Boolean)
                        && !(("integer".equals(type) || "long".equals(type)
                        || "float".equals(type)) && value instanceof Number)
                        && !("set".equals(type) && value instanceof JSONArray)) {
                    throw new IOException(AppText.get(R.string.ui_type_de_reglage_bible_invalide_cc70768));
                }
                // A set must hold only strings; for example, an array containing 1 is rejected.
                if (value instanceof JSONArray) {
                    for (int i = 0; i < ((JSONArray) value).length(); i++) {
                        if (!(((JSONArray) value).opt(i) instanceof String)) {
                            throw new IOException(AppText.get(R.string.ui_ensemble_de_reglages_bible_invalide_ce6e7a2));
                        }
                    }
                }
            }
        }
    }

    /**
     * validate runs first, so the casts below match each value's tag. Groups other than appearance
     * are validated but skipped.
     */
    public static void restore(Context context, JSONObject root) throws IOException {
        validate(root);
        Iterator<String> groups = root.keys();
        while (groups.hasNext()) {
            String name = groups.next();
            JSONObject group = root.optJSONObject(name);
            if (!APPEARANCE.equals(name)) continue;
            SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
            // All portable keys are removed first, so a key missing from the incoming group is
            // cleared rather than keeping its old local value. The removals and puts take effect
            // together at commit.
            for (String exposedContentChoice : APPEARANCE_CONTENT_CHOICES) {
                editor.remove(exposedContentChoice);
            }
            Iterator<String> keys = group.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!isPortable(name, key)) continue;
                JSONObject stored = group.optJSONObject(key);
                Object value = stored.opt("value");
                switch (stored.optString("type")) {
                    case "string":
                        String text = (String) value;
                        editor.putString(key, text);
                        // Mirrors capture: an empty translation means automatic mode, and any
                        // other value marks a user choice. Because capture omits automatic
                        // translations, a group without the key clears default_translation but
                        // leaves its mode unchanged.
                        if ("default_translation".equals(key)) {
                            editor.putString("default_translation_mode",
                                    text.isEmpty() ? "AUTO" : "USER");
                        }
                        break;
                    case "boolean":
                        editor.putBoolean(key, (Boolean) value);
                        break;
                    case "integer":
                        editor.putInt(key, ((Number) value).intValue());
                        break;
                    case "long":
                        editor.putLong(key, ((Number) value).longValue());
                        break;
                    case "float":
                        editor.putFloat(key, ((Number) value).floatValue());
                        break;
                    case "set":
                        Set<String> set = new HashSet<>();
                        JSONArray array = (JSONArray) value;
                        // validate has already ensured the elements are strings; any duplicates
                        // collapse in the set.
                        for (int i = 0; i < array.length(); i++) set.add(array.optString(i));
                        editor.putStringSet(key, set);
                        break;
                    // validate admits no other tag, so nothing is written here.
                    default:
                        break;
                }
            }
            // Each group is committed on its own, and a false commit is reported as a failed
            // restore.
            if (!editor.commit()) {
                throw new IOException(AppText.get(R.string.ui_les_reglages_bible_nont_pas_pu_etre_restaures_2835d71));
            }
        }
    }
}
