/*
 * Holds one approval entry: names, email, a signup number, and both a Date and a separate display
 * string for it. Entries sort ascending by date through compareTo. equals and hashCode agree on
 * the same five fields: date, first name, last name, screen name and email. So signup_id and
 * date_ui never affect identity or hashing. Screen names pass through the truncating getter even
 * inside equals and hashCode.
 */
package com.lorlavio.android.models;

import android.support.annotation.NonNull;

import java.util.Date;
import java.util.Objects;

public class ApprovalModel implements Comparable<ApprovalModel> {
    private String first_name, last_name, screen_name, email_id, date_ui;
    private Date date;
    private int signup_id;

    public String getLast_name() {
        return last_name;
    }

    public String getEmail_id() {
        return email_id;
    }

    public void setEmail_id(String email_id) {
        this.email_id = email_id;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    /**
     * Caps the name at 25 characters plus an ellipsis. A 30-character name comes back as its first
     * 25 characters and "...", 28 in all, while one of 25 or fewer is returned unchanged.
     */
    public String getScreen_name() {
        if (screen_name.length() > 25) {
            return screen_name.substring(0, 25) + "...";
        }
        return screen_name;
    }

    public void setScreen_name(String screen_name) {
        this.screen_name = screen_name;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getDate_ui() {
        return date_ui;
    }

    public void setDate_ui(String date_ui) {
        this.date_ui = date_ui;
    }

    public int getSignup_id() {
        return signup_id;
    }

    public void setSignup_id(int signup_id) {
        this.signup_id = signup_id;
    }

    public boolean equals(Object o){
        if (!(o instanceof ApprovalModel)) {
            return false;
        }
        ApprovalModel am = (ApprovalModel)o;
        // Because screen names are compared through the truncating getter, two entries whose names
        // share their first 25 characters match on that field.
        return Objects.equals(am.getDate(), getDate()) &&
                am.getScreen_name().equals(getScreen_name()) &&
                Objects.equals(am.getLast_name(), getLast_name()) &&
                Objects.equals(am.getFirst_name(), getFirst_name()) &&
                Objects.equals(am.getEmail_id(), getEmail_id());
    }

    public int hashCode(){
        int hash = 7;
        hash = 19 * hash + (getDate()!=null ? getDate().hashCode() : 0);
        hash = 19 * hash + (getFirst_name()!=null ? getFirst_name().hashCode() : 0);
        hash = 19 * hash + (getLast_name()!=null ? getLast_name().hashCode() : 0);
        hash = 19 * hash + (getScreen_name()!=null ? getScreen_name().hashCode() : 0);
        hash = 19 * hash + (getEmail_id()!=null ? getEmail_id().hashCode() : 0);
        return hash;
    }

    @Override
    public int compareTo(@NonNull ApprovalModel approvalModel) {
        // Ascending, so an earlier date yields a negative result and sorts first.
        return getDate().compareTo(approvalModel.getDate());
    }
}
