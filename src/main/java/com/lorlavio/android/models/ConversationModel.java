/*
 * Carries one conversation's identifiers, subject, last message, image link, read and closed
 * flags, and its timestamp kept as a string. The date is derived from that string on demand:
 * getDate reparses dateStr with a zone-less pattern each time, and compareTo orders conversations
 * through it. Parcelling writes and reads the fields in one fixed order, encoding the read flag as
 * a "y"/"n" string and the nullable closed flag as a boxed value. Identity, for equals and
 * hashCode, rests on subjectGuid alone.
 */
package com.lorlavio.android.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConversationModel implements Parcelable, Comparable<ConversationModel> {
    private String guid, subject, subjectGuid, lastMessage, img_url, dateStr, groupGuid, topicGuid;
    private Date date;
    private boolean isRead;
    private Boolean isClosed;

    public ConversationModel() {}

    /**
     * Reads must follow writeToParcel's order.
     */
    private ConversationModel(Parcel in) {
        guid = in.readString();
        subject = in.readString();
        lastMessage = in.readString();
        dateStr = in.readString();
        try {
            // The pattern has no zone field, so the text is read in the default time zone. A
            // string that fails to parse is printed and leaves date null.
            date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(dateStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        img_url = in.readString();
        // The read flag travels as a string, so only "y" in either case restores true and any
        // other text gives false.
        isRead = in.readString().equalsIgnoreCase("y");
        groupGuid = in.readString();
        topicGuid = in.readString();
        subjectGuid = in.readString();
        // readValue returns the Boolean that writeValue stored, including null, so an unset closed
        // state survives the round trip.
        isClosed = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubjectGuid() {
        return subjectGuid;
    }

    public void setSubjectGuid(String subjectGuid) {
        this.subjectGuid = subjectGuid;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    /**
     * Reparses dateStr on every call rather than returning the stored field, so a value set
     * through setDateStr is picked up. A failed parse returns null and leaves the field at its
     * earlier value.
     */
    public Date getDate() {
        try {
            date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(dateStr);
            return date;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getImg_url() {
        return img_url;
    }

    public void setImg_url(String img_url) {
        this.img_url = img_url;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getGroupGuid() {
        return groupGuid;
    }

    public void setGroupGuid(String groupGuid) {
        this.groupGuid = groupGuid;
    }

    public String getTopicGuid() {
        return topicGuid;
    }

    public void setTopicGuid(String topicGuid) {
        this.topicGuid = topicGuid;
    }

    public String getDateStr() {
        return dateStr;
    }

    public void setDateStr(String dateStr) {
        this.dateStr = dateStr;
    }

    public Boolean getClosed() {
        return isClosed;
    }

    public void setClosed(Boolean closed) {
        isClosed = closed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(guid);
        dest.writeString(subject);
        dest.writeString(lastMessage);
        dest.writeString(dateStr);
        dest.writeString(img_url);
        dest.writeString(isRead ? "y" : "n");
        dest.writeString(groupGuid);
        dest.writeString(topicGuid);
        dest.writeString(subjectGuid);
        dest.writeValue(isClosed);
    }

    public static final Creator<ConversationModel> CREATOR = new Creator<ConversationModel>() {
        @Override
        public ConversationModel createFromParcel(Parcel in) {
            return new ConversationModel(in);
        }

        @Override
        public ConversationModel[] newArray(int size) {
            return new ConversationModel[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        ConversationModel model = (ConversationModel)o;
        // Two conversations with the same subjectGuid are equal even if their guid, messages or
        // flags differ.
        if (model.getSubjectGuid().equals(getSubjectGuid())){
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Hashes the same single field that equals compares, so equal conversations share a hash.
        hash = 19 * hash + (getSubjectGuid() != null ? getSubjectGuid().hashCode() : 0);
        return hash;
    }

    @Override
    public int compareTo(ConversationModel model) {
        // Ascending by parsed date, so older conversations sort first. One whose date does not
        // parse sorts before every dated one.
        Date mine = getDate(), other = model.getDate();
        if (mine == null || other == null) {
            return (mine == null ? 0 : 1) - (other == null ? 0 : 1);
        }
        return mine.compareTo(other);
    }
}
