package com.sylator.khmersongpro.database;

import io.realm.ac;
import io.realm.ag;
import io.realm.aj;
import io.realm.i;
import io.realm.j;

import com.sylator.khmersongpro.utility.AppUtils;

import java.util.Date;

public class DateFieldMigration implements ac {

    /**
     * Because of the else-if, one call runs at most one branch: a move from 0 does not also run
     * the version 1 step. The oldVersion increments change only the local parameter.
     */
    @Override
    public void a(i realm, long oldVersion, long newVersion) {
        // Access the Realm schema in order to create, modify or delete classes and their fields.
        aj schema = realm.m();

        // Migrate to version 1: Convert date string to Date object
        if (oldVersion == 0) {
            // The same chain repeats for Song, Album, Production and Artist. Each reads
            // "created_date" through AppUtils.parseDate into "created_date_tmp". The field names
            // must match exactly throughout each chain.
            schema.a("Song")
                    .a("created_date_tmp", Date.class)
                    .a(new ag.c() {
                        @Override
                        public void a(j obj) {
                            obj.a("created_date_tmp", AppUtils.parseDate(obj.a("created_date")));
                        }
                    })
                    .a("created_date")
                    .a("created_date_tmp", "created_date");
            
            schema.a("Album")
                    .a("created_date_tmp", Date.class)
                    .a(new ag.c() {
                        @Override
                        public void a(j obj) {
                            obj.a("created_date_tmp", AppUtils.parseDate(obj.a("created_date")));
                        }
                    })
                    .a("created_date")
                    .a("created_date_tmp", "created_date");
            
            schema.a("Production")
                    .a("created_date_tmp", Date.class)
                    .a(new ag.c() {
                        @Override
                        public void a(j obj) {
                            obj.a("created_date_tmp", AppUtils.parseDate(obj.a("created_date")));
                        }
                    })
                    .a("created_date")
                    .a("created_date_tmp", "created_date");
            
            schema.a("Artist")
            .a("created_date_tmp", Date.class)
            .a(new ag.c() {
                @Override
                public void a(j obj) {
                    obj.a("created_date_tmp", AppUtils.parseDate(obj.a("created_date")));
                }
            })
            .a("created_date")
            .a("created_date_tmp", "created_date");
            
            
            oldVersion++;
        }
        
        //add new field to model
        else if(oldVersion == 1){
            schema.a("SongArtist").a("songId", int.class);
            oldVersion++;
        }
    }

    /**
     * All instances compare equal, and a constant hash keeps hashCode consistent with equals.
     */
    @Override
    public int hashCode() {
        return 37;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DateFieldMigration;
    }
}
