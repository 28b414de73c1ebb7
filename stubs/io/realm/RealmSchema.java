// Stand-in for Realm (not the real library): gives a RealmObjectSchema over the raw JSON rows of
// one class name during a migration.
package io.realm;

import org.json.JSONArray;

import java.util.Map;

public class RealmSchema {

    private final Map<String, JSONArray> classes;

    RealmSchema(Map<String, JSONArray> classes) { this.classes = classes; }

    /** A class with no stored rows gives a schema over an empty row list. */
    public RealmObjectSchema get(String className) {
        JSONArray rows = classes.get(className);
        // Never null here; Realm returns null for a class missing from the schema.
        return new RealmObjectSchema(rows != null ? rows : new JSONArray());
    }
}
