// Stand-in for Realm (not the real library): called when the file's schema version is older than
// the configuration's; it edits the raw stored rows through a DynamicRealm.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
