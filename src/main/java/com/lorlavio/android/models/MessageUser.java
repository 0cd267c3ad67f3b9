/*
 * Holds one conversation participant's numeric id, guid, screen name and file name as plain
 * properties; each getter returns whatever its setter last stored.
 */
package com.lorlavio.android.models;

/**
 * One participant of a private conversation, as listed under "users" in the thread reply.
 */
public class MessageUser {
    /**
     * Until set, userID reads 0 and the three strings read null, so a reader must allow for values
     * the reply left out.
     */
    private int userID;
    private String guid, screenName, fileName;

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
