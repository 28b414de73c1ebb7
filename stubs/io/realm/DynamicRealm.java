// Stand-in for Realm (not the real library): what a migration gets; it exposes the raw JSON rows
// of the file, grouped by class name, through getSchema().
package io.realm;

import org.json.JSONArray;

import java.util.Map;

public class DynamicRealm {

    private final Map<String, JSONArray> classes;

    DynamicRealm(Map<String, JSONArray> classes) { this.classes = classes; }

    public RealmSchema getSchema() { return new RealmSchema(classes); }
}
