// Stand-in for Realm (not the real library): names the JSON file in the app's files dir, plus the
// schema version and migration used when the file is opened. The encryption key is kept, unused.
package io.realm;

import java.io.File;

public class RealmConfiguration {

    final String name;
    final long schemaVersion;
    final RealmMigration migration;
    final byte[] encryptionKey;

    private RealmConfiguration(Builder b) {
        name = b.name;
        schemaVersion = b.schemaVersion;
        migration = b.migration;
        encryptionKey = b.encryptionKey;
    }

    /** The file in the files dir of the Context given to Realm.init. */
    File file() {
        return new File(Realm.filesDir(), name);
    }

    public static class Builder {
        private String name = "default.realm";
        private long schemaVersion;
        private RealmMigration migration;
        private byte[] encryptionKey;

        public Builder() { }

        public Builder name(String name) { this.name = name; return this; }

        public Builder schemaVersion(long schemaVersion) { this.schemaVersion = schemaVersion; return this; }

        public Builder migration(RealmMigration migration) { this.migration = migration; return this; }

        /**
         * Any length or null is accepted; Realm requires a 64-byte key and throws
         * IllegalArgumentException otherwise.
         */
        public Builder encryptionKey(byte[] key) { this.encryptionKey = key; return this; }

        public RealmConfiguration build() { return new RealmConfiguration(this); }
    }
}
