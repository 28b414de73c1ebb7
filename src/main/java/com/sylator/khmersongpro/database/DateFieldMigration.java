/*
 * Upgrades a Realm schema in steps chosen by the version stored on disk. From version 0 it turns
 * the string created_date on Song, Album, Genre and Artist into a Date field of the same name,
 * parsing each stored string with AppUtils.parseDate. From version 1 it adds an int songId field
 * to SongArtist. Every instance compares equal to every other and shares one hash code.
 */
package com.sylator.khmersongpro.database;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import com.sylator.khmersongpro.utility.AppUtils;

import java.util.Date;

public class DateFieldMigration implements RealmMigration {

    /**
     * Realm calls this with the version found on disk and the configured version, and each branch
     * edits the schema through the DynamicRealm by plain string class and field names.
     */
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        // Access the Realm schema in order to create, modify or delete classes and their fields.
        RealmSchema schema = realm.getSchema();

        // Migrate to version 1: Convert date string to Date object
        if (oldVersion == 0) {
            // The same chain repeats for Song, Album, Genre (productions) and Artist. Each reads
            // "created_date" through AppUtils.parseDate into "created_date_tmp". The field names
            // must match exactly throughout each chain.
            schema.get("Song")
                    .addField("created_date_tmp", Date.class)
                    .transform(new RealmObjectSchema.Function() {
                        // This copy runs while the old string column still exists, before
                        // removeField drops it; the rename after that can only take the name once
                        // the old column is gone.
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.setDate("created_date_tmp", AppUtils.parseDate(obj.getString("created_date")));
                        }
                    })
                    .removeField("created_date")
                    .renameField("created_date_tmp", "created_date");
            
            schema.get("Album")
                    .addField("created_date_tmp", Date.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.setDate("created_date_tmp", AppUtils.parseDate(obj.getString("created_date")));
                        }
                    })
                    .removeField("created_date")
                    .renameField("created_date_tmp", "created_date");
            
            schema.get("Genre")
                    .addField("created_date_tmp", Date.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.setDate("created_date_tmp", AppUtils.parseDate(obj.getString("created_date")));
                        }
                    })
                    .removeField("created_date")
                    .renameField("created_date_tmp", "created_date");
            
            schema.get("Artist")
            .addField("created_date_tmp", Date.class)
            .transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(DynamicRealmObject obj) {
                    obj.setDate("created_date_tmp", AppUtils.parseDate(obj.getString("created_date")));
                }
            })
            .removeField("created_date")
            .renameField("created_date_tmp", "created_date");
            
            
            oldVersion++;
        }
        
        //add new field to model
        else if(oldVersion == 1){
            // No transform follows, so existing SongArtist objects keep the int default of 0 for
            // songId.
            schema.get("SongArtist").addField("songId", int.class);
            oldVersion++;
        }
    }

    @Override
    public int hashCode() {
        // A fixed value keeps hashCode consistent with equals, which treats all instances as one.
        return 37;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DateFieldMigration;
    }
}
