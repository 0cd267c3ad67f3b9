/*
 * Pairs a check-in date with a confidence flag, and equality compares both of them.
 */
package com.lorlavio.android.models;

import java.util.Date;

public class DailyCheckinModel {
    private Date date;
    private boolean confident;

    public DailyCheckinModel(Date date, boolean confident) {
        this.date = date;
        this.confident = confident;
    }

    /**
     * Leaves confident at its default of false.
     */
    public DailyCheckinModel(Date date) {
        this.date = date;
    }

    public Date getDate(){
        return date;
    }
    public boolean isConfident(){
        return confident;
    }

    @Override
    public boolean equals(Object o){
        DailyCheckinModel obj = (DailyCheckinModel)o;
        return obj.getDate().equals(date) && obj.isConfident() == confident;
    }
}
