/*
 * Keeps the installed-module catalog in the bible_modules table of the library database: one row
 * per module id with its abbreviation, type name, original file name, source hash, metadata as a
 * JSON object and the active flag that search joins on. register replaces any row with the same
 * id. replaceVerified registers a module and deactivates the modules it replaces in one
 * transaction, so a failure leaves the previous rows as they were. Each public method closes the
 * helper before returning and holds the instance's lock meanwhile, so one thread never closes the
 * database under another. JSON and runtime errors are wrapped in IOException, so callers handle a
 * single checked type.
 */
package com.ixvitor.bible.bible.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.repository.ModuleCatalog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Module catalog stored in the private library SQLite database. */
public final class SqliteModuleCatalog implements ModuleCatalog {
    private static final String[] COLUMNS = {"module_id", "abbreviation", "type",
            "original_filename", "source_sha256", "metadata_json", "active"};
    /**
     * The order of the bible_modules_order index, so listing reads the index in order.
     */
    private static final String LIST_ORDER = "active, abbreviation COLLATE NOCASE, type, module_id";

    private final LibraryDatabase helper;

    public SqliteModuleCatalog(Context context) {
        helper = new LibraryDatabase(context);
    }

    @Override
    public synchronized void register(ModuleDescriptor module) throws IOException {
        try {
            insert(helper.getWritableDatabase(), module);
        } catch (JSONException | RuntimeException error) {
            throw new IOException("Unable to register the module", error);
        } finally {
            helper.close();
        }
    }

    @Override
    public synchronized List<ModuleDescriptor> list() throws IOException {
        List<ModuleDescriptor> modules = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().query("bible_modules", COLUMNS,
                null, null, null, null, LIST_ORDER)) {
            while (cursor.moveToNext()) modules.add(descriptor(cursor));
            return Collections.unmodifiableList(modules);
        } catch (JSONException | RuntimeException error) {
            throw new IOException("Unable to list the installed modules", error);
        } finally {
            helper.close();
        }
    }

    /** Null when no module has this id, including a null id. */
    @Override
    public synchronized ModuleDescriptor get(String id) throws IOException {
        if (id == null) return null;
        try (Cursor cursor = helper.getReadableDatabase().query("bible_modules", COLUMNS,
                "module_id=?", new String[]{id}, null, null, null)) {
            return cursor.moveToFirst() ? descriptor(cursor) : null;
        } catch (JSONException | RuntimeException error) {
            throw new IOException("Unable to read the installed module", error);
        } finally {
            helper.close();
        }
    }

    @Override
    public synchronized void delete(String id) throws IOException {
        int deleted;
        try {
            deleted = helper.getWritableDatabase().delete("bible_modules", "module_id=?",
                    new String[]{id});
        } catch (RuntimeException error) {
            throw new IOException("Unable to delete the module", error);
        } finally {
            helper.close();
        }
        if (deleted == 0) throw new IOException("Module is not in the catalog");
    }

    @Override
    public synchronized void setActive(String id, boolean active) throws IOException {
        try {
            setActive(helper.getWritableDatabase(), id, active);
        } catch (RuntimeException error) {
            throw new IOException("Unable to change the module state", error);
        } finally {
            helper.close();
        }
    }

    public synchronized void replaceVerified(String replacedId, ModuleDescriptor replacement)
            throws IOException {
        replaceVerified(Collections.singletonList(replacedId), replacement);
    }

    /**
     * Registers the replacement and deactivates every listed module in one transaction; if any
     * step fails, nothing changes.
     */
    public synchronized void replaceVerified(List<String> replacedIds, ModuleDescriptor replacement)
            throws IOException {
        SQLiteDatabase database;
        try {
            database = helper.getWritableDatabase();
            database.beginTransaction();
        } catch (RuntimeException error) {
            helper.close();
            throw new IOException("Unable to replace the module", error);
        }
        try {
            insert(database, replacement);
            for (String id : replacedIds) setActive(database, id, false);
            database.setTransactionSuccessful();
        } catch (JSONException | RuntimeException error) {
            throw new IOException("Unable to replace the module", error);
        } finally {
            try {
                database.endTransaction();
            } finally {
                helper.close();
            }
        }
    }

    private static void insert(SQLiteDatabase database, ModuleDescriptor module)
            throws JSONException {
        ContentValues values = new ContentValues();
        values.put("module_id", module.getId());
        values.put("abbreviation", module.getAbbreviation());
        values.put("type", module.getType().name());
        values.put("original_filename", module.getOriginalFilename());
        values.put("source_sha256", module.getSourceSha256());
        JSONObject metadata = new JSONObject();
        for (Map.Entry<String, String> entry : module.getMetadata().entrySet()) {
            metadata.put(entry.getKey(), entry.getValue());
        }
        values.put("metadata_json", metadata.toString());
        values.put("active", module.isActive() ? 1 : 0);
        values.put("imported_at", System.currentTimeMillis());
        database.insertWithOnConflict("bible_modules", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static void setActive(SQLiteDatabase database, String id, boolean active)
            throws IOException {
        ContentValues values = new ContentValues();
        values.put("active", active ? 1 : 0);
        if (database.update("bible_modules", values, "module_id=?", new String[]{id}) == 0) {
            throw new IOException("Module is not in the catalog");
        }
    }

    private static ModuleDescriptor descriptor(Cursor cursor) throws JSONException {
        JSONObject json = new JSONObject(cursor.getString(5));
        Map<String, String> metadata = new LinkedHashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            metadata.put(key, json.getString(key));
        }
        return new ModuleDescriptor(cursor.getString(0), cursor.getString(1),
                ModuleType.valueOf(cursor.getString(2)), cursor.getString(3),
                cursor.getString(4), metadata, cursor.getInt(6) != 0);
    }
}
