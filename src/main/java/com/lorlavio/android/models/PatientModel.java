/*
 * Carries a patient's guid, id, image link, screen name, full name and two int counters,
 * weekly_done and is_inactive. Parcelling writes the five strings and then the two ints, and the
 * private Parcel constructor reads them back in that order. Patients match when either guid or id
 * matches, and hashCode is a constant to agree with that. Sorting is case-insensitive and uses the
 * display-length screen name.
 */
package com.lorlavio.android.models;

import android.os.Parcel;
import android.os.Parcelable;

public class PatientModel implements Parcelable, Comparable<PatientModel> {
    private String guid, id, image_url, screen_name, full_name;
    private int weekly_done, is_inactive;

    public PatientModel() {}

    private PatientModel(Parcel in) {
        guid = in.readString();
        id = in.readString();
        image_url = in.readString();
        screen_name = in.readString();
        full_name = in.readString();
        weekly_done = in.readInt();
        is_inactive = in.readInt();
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Longer names are cut to 25 characters plus "...", so a 40-character name displays as 28
     * characters. getFullScreen_name returns the uncut value.
     */
    public String getScreen_name() {
        if (screen_name.length() > 25) {
            return screen_name.substring(0, 25) + "...";
        }
        return screen_name;
    }

    public String getFullScreen_name() {
        return screen_name;
    }

    public void setScreen_name(String name) {
        this.screen_name = name;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String img) {
        this.image_url = img;
    }

    public void setFull_name(String full_name) {
        this.full_name = full_name;
    }

    public void setWeekly_done(int weekly_done) {
        this.weekly_done = weekly_done;
    }

    public void setIs_inactive(int is_inactive) {
        this.is_inactive = is_inactive;
    }

    public String getFull_name() {
        return full_name;
    }

    public int getWeekly_done() {
        return weekly_done;
    }

    public int getIs_inactive() {
        return is_inactive;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(guid);
        dest.writeString(id);
        dest.writeString(image_url);
        dest.writeString(screen_name);
        dest.writeString(full_name);
        dest.writeInt(weekly_done);
        dest.writeInt(is_inactive);
    }

    public static final Creator<PatientModel> CREATOR = new Creator<PatientModel>() {
        @Override
        public PatientModel createFromParcel(Parcel in) {
            return new PatientModel(in);
        }

        @Override
        public PatientModel[] newArray(int size) {
            return new PatientModel[size];
        }
    };

    @Override
    public boolean equals(Object o){
        PatientModel pm = (PatientModel)o;
        // One shared identifier is enough: the same guid with different ids, or the same id with
        // different guids, still counts as equal.
        return pm.getGuid().equals(getGuid()) || pm.getId().equals(getId());
    }

    @Override
    public int compareTo(PatientModel patientModel) {
        // Compares the truncated names in lower case. Names differing only in case tie, and so do
        // two names longer than 25 characters that share their first 25.
        return getScreen_name().toLowerCase().compareTo(patientModel.getScreen_name().toLowerCase());
    }

    @Override
    public int hashCode() {
        // equals matches on guid or on id alone, so a hash of either would part equal patients:
        // every patient hashes alike.
        return 7;
    }
}
