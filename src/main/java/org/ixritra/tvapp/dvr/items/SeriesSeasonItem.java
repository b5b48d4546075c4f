/*
 * Groups the recorded programs of one season and builds a localized season title from the season
 * number; both getters replace a null value with an empty one.
 */
package org.ixritra.tvapp.dvr.items;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import org.ixritra.tvapp.R;

public class SeriesSeasonItem {

    private final String seasonNumber;
    private final ArrayList<RecordedProgram> recordedPrograms;

    public SeriesSeasonItem(String seasonNumber, ArrayList<RecordedProgram> recordedPrograms) {
        this.seasonNumber = seasonNumber;
        this.recordedPrograms = recordedPrograms;
    }

    public String getSeasonNumber() {
        return seasonNumber != null ? seasonNumber : "";
    }

    public String getTitle(@NonNull Context context){
        return context.getResources().getString(R.string.season_n, getSeasonNumber());
    }

    public ArrayList<RecordedProgram> getRecordedPrograms() {
        // A null list yields a new empty list on each call, so anything added to it is not kept.
        return recordedPrograms != null ? recordedPrograms : new ArrayList<>();
    }
}
