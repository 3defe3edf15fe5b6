/*
 * Holds a sync status reply decoded by Gson from its tstamp and entities fields, and reduces the
 * entity list to the names of entities that report pending updates.
 */
package com.talvezo.surfox.sync;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SyncUpdate {

    String          schemaVersion;

    @SerializedName("tstamp")
    long            serverTimestamp;

    @SerializedName("entities")
    ArrayList<Entity> mEntities;

    private class Entity {

        String  name;


        int updateCount;

    }

    @NonNull
    public List<String> getEntitiesUpdateList() {

        ArrayList<String> result = new ArrayList<>();

        // A reply without an entities field leaves the list null; the result is then empty, never
        // null, and only counts above zero add a name.
        if(mEntities != null) {

            for(Entity ent: mEntities) {
                if(ent.updateCount>0) {
                    result.add(ent.name);
                }
            }
        }

        return result;
    }
}
