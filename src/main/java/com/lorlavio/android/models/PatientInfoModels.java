/*
 * Holds a labelled entry with a kind string, a name and an int id, parcelled in the order kind,
 * name, id. Equality depends on the kind. Two entries of kind "LevelOfCare" match by name alone,
 * while all others must agree on kind, id and name.
 */
package com.lorlavio.android.models;

import android.os.Parcel;
import android.os.Parcelable;

public class PatientInfoModels implements Parcelable{
    private String isA, name;
    private int id;

    public PatientInfoModels(String isA, String name, int id) {
        this.isA = isA;
        this.name = name;
        this.id = id;
    }

    public String getName(){
        return name;
    }

    public int getId(){
        return id;
    }

    public String getIsA(){
        return isA;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(isA);
        dest.writeString(name);
        dest.writeInt(id);
    }

    /**
     * Reads the three fields in the same order writeToParcel writes them.
     */
    private PatientInfoModels(Parcel in) {
        isA = in.readString();
        name = in.readString();
        id = in.readInt();
    }

    @Override
    public boolean equals(Object o){
        if (o == null) {
            return false;
        }
        if (!(o instanceof PatientInfoModels)) {
            return false;
        }
        PatientInfoModels piMod = (PatientInfoModels)o;
        // Two "LevelOfCare" entries with the same name but ids 3 and 8 are equal. A "LevelOfCare"
        // entry compared with any other kind falls to the full check and fails on kind.
        if (isA.equals("LevelOfCare") && piMod.getIsA().equals("LevelOfCare")){
            return name.equals(piMod.getName());
        }
        return (isA.equals(piMod.getIsA()) && (id == piMod.getId()) && name.equals(piMod.getName()));
    }

    public static final Creator<PatientInfoModels> CREATOR = new Creator<PatientInfoModels>() {
        @Override
        public PatientInfoModels createFromParcel(Parcel in) {
            return new PatientInfoModels(in);
        }

        @Override
        public PatientInfoModels[] newArray(int size) {
            return new PatientInfoModels[size];
        }
    };
}
