// Stand-in for Realm (not the real library): one raw JSON row seen by a migration's transform.
package io.realm;

import org.json.JSONObject;

import java.util.Date;

public class DynamicRealmObject {

    private final JSONObject row;

    DynamicRealmObject(JSONObject row) { this.row = row; }

    /** Null when the key is missing or holds JSON null; other values as their text. */
    public String getString(String field) {
        // Realm throws IllegalArgumentException here for a missing or non-String field.
        return row.isNull(field) ? null : String.valueOf(row.opt(field));
    }

    /** Stores the date as epoch millis, or JSON null. */
    public void setDate(String field, Date value) {
        RealmObjectSchema.put(row, field, value == null ? JSONObject.NULL : (Object) value.getTime());
    }
}
