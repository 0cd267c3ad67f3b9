/*
 * Describes a group by name, id and size, with the flags isAll and hasUnread. Setters fill it
 * after the no-argument constructor. Parcelling writes size, name and id, then the two flags as
 * "y"/"n" strings, and the private Parcel constructor reads them back in that same order.
 */
package com.lorlavio.android.models;

import android.os.Parcel;
import android.os.Parcelable;

public class GroupModel implements Parcelable {
    private String name, id;
    private int size;

    private boolean isAll, hasUnread;

    public GroupModel() {}

    /**
     * Must read in writeToParcel's order: the int size comes first, and each flag is restored as
     * true only for "y" in either case.
     */
    private GroupModel(Parcel in) {
        size = in.readInt();
        name = in.readString();
        id = in.readString();
        isAll = in.readString().equalsIgnoreCase("y");
        hasUnread = in.readString().equalsIgnoreCase("y");
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public boolean isAll() {
        return isAll;
    }

    public void setAll(boolean all) {
        isAll = all;
    }

    public void setHasUnread(boolean hasUnread) {
        this.hasUnread = hasUnread;
    }

    public boolean getHasUnread() {
        return hasUnread;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(size);
        dest.writeString(name);
        dest.writeString(id);
        dest.writeString(isAll ? "y" : "n");
        dest.writeString(hasUnread ? "y" : "n");
    }

    /**
     * Android calls createFromParcel through this field to rebuild a group from a Parcel.
     */
    public static final Creator<GroupModel> CREATOR = new Creator<GroupModel>() {
        @Override
        public GroupModel createFromParcel(Parcel in) {
            return new GroupModel(in);
        }

        @Override
        public GroupModel[] newArray(int size) {
            return new GroupModel[size];
        }
    };
}
