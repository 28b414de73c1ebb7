// Stand-in for Realm (not the real library): edits the keys of every raw JSON row of one class
// during a migration (add, remove, rename, or transform each row).
package io.realm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class RealmObjectSchema {

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    private final List<JSONObject> rows = new ArrayList<>();

    RealmObjectSchema(JSONArray rows) {
        for (int i = 0; i < rows.length(); i++) {
            if (rows.optJSONObject(i) != null) this.rows.add(rows.optJSONObject(i));
        }
    }

    /** Adds the key with JSON null to every row that lacks it; the type is not used. */
    public RealmObjectSchema addField(String name, Class<?> type) {
        // A field that already exists is skipped here, while Realm's addField throws
        // IllegalArgumentException.
        for (JSONObject row : rows) if (!row.has(name)) put(row, name, JSONObject.NULL);
        return this;
    }

    public RealmObjectSchema removeField(String name) {
        for (JSONObject row : rows) row.remove(name);
        return this;
    }

    public RealmObjectSchema renameField(String oldName, String newName) {
        for (JSONObject row : rows) if (row.has(oldName)) put(row, newName, row.remove(oldName));
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        for (JSONObject row : rows) function.apply(new DynamicRealmObject(row));
        return this;
    }

    static void put(JSONObject row, String name, Object value) {
        try {
            row.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Cannot store field " + name, e);
        }
    }
}
