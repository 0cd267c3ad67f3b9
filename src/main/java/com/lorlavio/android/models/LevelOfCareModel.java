/*
 * Records one level-of-care period: an id, a care type, a start, an optional end, whether it is
 * current, and an unparcelled changed flag. The public constructor fills in defaults. Parcelling
 * encodes dates as epoch milliseconds, with a presence flag for end. compareTo sorts the latest
 * start first. equals ignores a current level's end, and hashCode is built only from the fields
 * compared in both cases.
 */
package com.lorlavio.android.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.Calendar;
import java.util.Date;

public class LevelOfCareModel implements Parcelable, Comparable<LevelOfCareModel> {
    private int locID;
    private String careType;
    private Date start, end;
    private boolean changed, current;

    /**
     * An empty care type becomes "Inpatient" and a null start becomes the moment of construction.
     * end may stay null, and changed always starts false.
     */
    public LevelOfCareModel(int locID, String careType, Date start, Date end, boolean current) {
        this.locID = locID;
        if (careType.equals("")) {
            this.careType = "Inpatient";
        } else {
            this.careType = careType;
        }
        if (start == null) {
            this.start = Calendar.getInstance().getTime();
        } else {
            this.start = start;
        }
        this.end = end;
        this.current = current;
        changed = false;
    }

    /**
     * Reads locID, careType, start as epoch milliseconds, end (a flag, then its milliseconds when
     * set) and current. changed is not parcelled, so it reads back false.
     */
    private LevelOfCareModel(Parcel in) {
        locID = in.readInt();
        careType = in.readString();
        start = new Date(in.readLong());
        // The int written before end says whether a long follows. Reading a long without that
        // check would consume the current flag whenever end was null.
        end = in.readInt() == 1 ? new Date(in.readLong()) : null;
        current = in.readInt() == 1;
    }

    public int getLocID() {
        return locID;
    }

    public String getCareType() {
        return careType;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public boolean isChanged() {
        return changed;
    }

    public boolean isCurrent() {
        return current;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public void setCareType(String careType) {
        this.careType = careType;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(locID);
        dest.writeString(careType);
        dest.writeLong(start.getTime());
        // Writes 1 and then end's milliseconds, or 0 alone when end is null, since writeLong
        // cannot carry a null.
        dest.writeInt(end != null ? 1 : 0);
        if (end != null) {
            dest.writeLong(end.getTime());
        }
        dest.writeInt(current ? 1 : 0);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof LevelOfCareModel)) {
            return false;
        }
        LevelOfCareModel m = (LevelOfCareModel) o;

        // A current level is matched without its end. So two current levels with the same id,
        // start and care type are equal even if only one has an end set.
        if (current) {
            return locID == m.getLocID() && start.equals(m.getStart()) && careType.equals(m.getCareType())
                    && current == m.isCurrent();
        }
        // For a level that is not current, end is compared as well.
        return locID == m.getLocID() && start.equals(m.getStart()) && end.equals(m.getEnd())
                && careType.equals(m.getCareType()) && current == m.isCurrent();
    }

    @Override
    public int hashCode() {
        // From the fields equals always compares; it leaves end out for the current level.
        int hash = 7;
        hash = 19 * hash + locID;
        hash = 19 * hash + start.hashCode();
        hash = 19 * hash + careType.hashCode();
        return hash;
    }

    public static final Creator<LevelOfCareModel> CREATOR = new Creator<LevelOfCareModel>() {
        @Override
        public LevelOfCareModel createFromParcel(Parcel in) {
            return new LevelOfCareModel(in);
        }

        @Override
        public LevelOfCareModel[] newArray(int size) {
            return new LevelOfCareModel[size];
        }
    };

    @Override
    public int compareTo(@NonNull LevelOfCareModel levelOfCareModel) {
        // Reversed order: a start at 2000 ms against one at 1000 ms returns -1, so later starts
        // sort first, and equal starts return 0.
        if (start.before(levelOfCareModel.getStart())) {
            return 1;
        } else if (start.after(levelOfCareModel.getStart())) {
            return -1;
        } else {
            return 0;
        }
    }
}
