/*
 * Carries one plotted score point: x and y are what DataPointInterface exposes for drawing, while
 * the score, ten part values, the used flag and the days-used count ride along for display.
 * GraphModel.newDataPoint builds it with x already shifted by month. getDate formats the stored
 * date as text. Points are ordered by x through compare, and equals checks x, y, the score and the
 * ten parts.
 */
package com.lorlavio.android.util;

import com.jjoe64.graphview.series.DataPointInterface;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

/**
 * DataPointBAM is a graph point that carries the BAM score and its parts,
 * used to display information about a particular point on the graph.
 */
public class DataPointBAM implements DataPointInterface, Comparator<DataPointBAM>, Serializable{
    /**
     * x is the horizontal position GraphModel builds from day and month offset. y is the
     * value drawn, passed there; the score is kept separately.
     */
    private double x;
    private double y;
    private double score;

    private double sleep;
    private double depression;
    private double urges;
    private double risks;
    private double relationships;
    private double confidence;
    private double meetings;
    private double religion;
    private double activities;
    private double support;

    private boolean used;
    private int numberDaysUsed;
    /**
     * The pattern gives a two-digit month, day and year, then a 12-hour time with an AM/PM marker.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy - hh:mm a");

    private boolean show;
    private Date date;

    private Calendar cal = Calendar.getInstance();
    private Calendar current = Calendar.getInstance();

    public DataPointBAM(double x, double y, Date date, double BAM, double sleep, double depression, double urges, double risks, double relationships, double confidence,
                        double meetings, double religion, double activities, double support, boolean used, int numberDaysUsed) {
        this.x = x;
        this.y = y;
        this.score = BAM;
        this.date = date;
        this.sleep = sleep;
        this.depression = depression;
        this.urges = urges;
        this.risks = risks;
        this.relationships = relationships;
        this.confidence = confidence;
        this.meetings = meetings;
        this.religion = religion;
        this.activities = activities;
        this.support = support;

        this.used = used;
        this.numberDaysUsed = numberDaysUsed;
    }

    public double getSleep() {
        return sleep;
    }

    public double getDepression() {
        return depression;
    }

    public double getUrges() {
        return urges;
    }

    public double getRisks() {
        return risks;
    }

    public double getRelationships() {
        return relationships;
    }

    public double getConfidence() {
        return confidence;
    }

    public double getMeetings() {
        return meetings;
    }

    public double getReligion() {
        return religion;
    }

    public double getActivities() {
        return activities;
    }

    public double getSupport() {
        return support;
    }

    public double getScore() {
        return score;
    }

    public boolean isUsed() {
        return used;
    }

    public int getNumberDaysUsed() {
        return numberDaysUsed;
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }

    public boolean isShow() {
        return show;
    }


    public String getDate() {
        return sdf.format(date);
    }

    /**
     * Uses only the two arguments, never this point. Equal x gives 0 even when the other values
     * differ, which matches DataPointComparator.
     */
    @Override
    public int compare(DataPointBAM d1, DataPointBAM d2) {
        if(d1.getX()>d2.getX()){
            return 1;
        }
        else if(d1.getX()<d2.getX()){
            return -1;
        }
        else{
            return 0;
        }
    }

    /**
     * Ignores date, used and numberDaysUsed, so two points that differ only in those are equal.
     * The argument is cast without a check, so another type throws ClassCastException and null
     * throws NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        DataPointBAM temp = (DataPointBAM) o;
        return (  temp.getX()==this.x && temp.getY()==this.y && temp.getScore()==this.score && temp.getSleep()==this.sleep &&
                temp.getDepression()==this.depression && temp.getUrges()==this.urges && temp.getRisks()==this.risks &&
                temp.getRelationships()==this.relationships && temp.getConfidence()==this.confidence && temp.getMeetings()==this.meetings
                && temp.getReligion()==this.religion && temp.getActivities()==this.activities && temp.getSupport()==this.support);
    }

    /**
     * x values of 25.2 and 25.9 both hash to 25. Equal points share x, so they always share a
     * hash.
     */
    @Override
    public int hashCode() {
        // From x alone, which equals compares with ==; the cast keeps 0.0 and -0.0 alike.
        return (int) x;
    }
}
