/*
 * Holds one dated entry for a month graph: either a score entry with ten part values, built by the
 * long constructor, or a named pin, built by the short one. Both constructors read the entry's
 * date into cal and keep monthView, the month the graph is showing. newDataPoint and
 * newDataPointPin turn the entry into a graph point whose x is shifted by the whole-month gap
 * between the entry and monthView, and they store that gap in offset. The score constructor also
 * fills graphType so getGraphValue can fetch any one part by name. compareTo orders entries by
 * date.
 */
package com.lorlavio.android.models.GraphModels;

import com.lorlavio.android.util.DataPointBAM;
import com.lorlavio.android.util.DataPointPin;
import com.jjoe64.graphview.series.DataPoint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * GraphModel class stores the data for a single point on the graph, either a BAM score point or a Pin point.
 * It creates the DataPointBAM or DataPointPin placed relative to the month being viewed.
 */
public class GraphModel implements Comparable<GraphModel>{
    private Date date;
    private String name;
    private double BAM;
    private boolean isPin;
    private Calendar cal;
    private Calendar monthView;
    private float dayOfMonth;
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("M/d/yyyy hh:mm:ss a");


    private double confidence;
    private double meetings;
    private double religion;
    private double activities;
    private double supportive_people;
    private double sleep;
    private double urges;
    private double risks;
    private double relationships;
    private double depression;
    private boolean used;
    private int numberDaysUsed;

    /**
     * Filled only by the score constructor, with eleven keys: the ten parts plus "score" for the
     * BAM value. The supportive_people value sits under "support". A pin's map stays empty.
     */
    public HashMap<String, Double> graphType = new HashMap<>();

    //When we have a BAM score point
    public GraphModel(Date date, Calendar monthView, double BAM, double sleep, double depression, double urges, double risks, double relationships,
                      double confidence, double meetings, double religion, double activities, double supportive_people, boolean used, int numberDaysUsed) {
        this.date = date;
        this.isPin = false;
        this.monthView = monthView;
        this.BAM = BAM;
        // cal holds this entry's date: createOffset reads its month and year, and the point
        // builders read its day.
        cal = Calendar.getInstance();
        cal.setTime(this.date);
        dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

        this.confidence = confidence;
        this.meetings = meetings;
        this.religion = religion;
        this.activities = activities;
        this.supportive_people = supportive_people;
        this.sleep = sleep;
        this.urges = urges;
        this.risks = risks;
        this.relationships = relationships;
        this.depression = depression;

        this.used = used;
        this.numberDaysUsed = numberDaysUsed;

        graphType.put("sleep",getSleep());
        graphType.put("depression",getDepression());
        graphType.put("urges",getUrges());
        graphType.put("risks",getRisks());
        graphType.put("relationships",getRelationships());
        graphType.put("confidence",getConfidence());
        graphType.put("meetings",getMeetings());
        graphType.put("religion",getReligion());
        graphType.put("activities",getActivities());
        graphType.put("support",getSupportive_people());
        graphType.put("score",getScore());
    }

    //When it is a Pin point
    public GraphModel(Date date, String name, Calendar monthView) {
        // BAM, the parts, used and numberDaysUsed keep their default zero or false, and graphType
        // stays empty.
        this.date = date;
        this.name = name;
        this.isPin = true;

        cal = Calendar.getInstance();
        cal.setTime(this.date);

        this.monthView = monthView;
        dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
    }

    public Date getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    public double getScore() {
        return BAM;
    }

    public boolean getIsPin() {
        return this.isPin;
    }

    /**
     * Returns the gap stored by the last newDataPoint, newDataPointPin or setOffset call, and 0
     * before any of them.
     */
    public int getOffset() {
        return offset;
    }

    @Override
    public String toString() {
        SimpleDateFormat sdf = new SimpleDateFormat("M'/'d'/'yy");
        // name is null for score entries, and string concatenation prints that as "null".
        String returnString = name + "\tBAM: " + BAM + "\t" + sdf.format(date);
        if(isPin) {
            returnString += "\t IS PIN";
        }
        return returnString;
    }

    private int offset;


    /**
     * x is day + offset*30 + 15; every branch follows that rule. For day 10: viewed month gives
     * 25, previous month -5, two months back -35, next month 55. y is the value drawn (one part's
     * value from getGraphValue), not the score.
     */
    public DataPointBAM newDataPoint(double y) {
        // The gap is worked out again on every call, so a changed monthView takes effect here and
        // getOffset reports it afterwards.
        offset = createOffset();
        if(offset == -1) {
            return new DataPointBAM(cal.get(Calendar.DAY_OF_MONTH)-15, y, date, BAM, sleep, depression, urges, risks, relationships, confidence,
                    meetings, religion, activities, supportive_people, used, numberDaysUsed);
        }
        else if (offset < -1) {
            return new DataPointBAM(cal.get(Calendar.DAY_OF_MONTH) + (offset*30)+15, y, date, BAM, sleep, depression, urges, risks, relationships, confidence,
                    meetings, religion, activities, supportive_people, used, numberDaysUsed);
        }
        else if (offset == 0) {
            return new DataPointBAM(cal.get(Calendar.DAY_OF_MONTH)+15, y, date, BAM, sleep, depression, urges, risks, relationships, confidence,
                    meetings, religion, activities, supportive_people, used, numberDaysUsed);
        }
        else if (offset > 0) {
            return new DataPointBAM(cal.get(Calendar.DAY_OF_MONTH)+(offset*30)+15, y, date, BAM, sleep, depression, urges, risks, relationships, confidence,
                    meetings, religion, activities, supportive_people, used, numberDaysUsed);
        }
        // Not reached, because the four tests above cover every int offset.
        return null;
    }

    /**
     * Gives the whole-month gap from the viewed month to this entry, positive when the entry is
     * later; the two +1 terms cancel. For an entry in January with a view of December the year
     * before: 0 + 1 - 12 + 12 * 1 = 1.
     */
    public int createOffset() {
        return (this.cal.get(Calendar.MONTH) + 1 - (this.monthView.get(Calendar.MONTH) + 1) + (12 * (this.cal.get(Calendar.YEAR) - this.monthView.get(Calendar.YEAR))));
    }


    /**
     * Only gaps of -1, 0 and 1 give a pin, and any other gap returns null, so callers must check.
     * The x values day-15, day+15 and day+45 match newDataPoint for those gaps: day 10 of the next
     * month gives 55 in both. y is 0.0, so pins sit on the zero line.
     */
    public DataPointPin newDataPointPin() {
        offset = createOffset();
        if (offset==-1) {
            return new DataPointPin(cal.get(Calendar.DAY_OF_MONTH)-15, 0.0, date, name);
        } else if (offset==0) {
            return new DataPointPin(cal.get(Calendar.DAY_OF_MONTH)+15, 0.0, date, name);
        } else if (offset==1) {
            return new DataPointPin(cal.get(Calendar.DAY_OF_MONTH)+45, 0.0, date, name);
        }
        return null;
    }

    /**
     * Here x comes from the date itself, not from the day-and-offset position that newDataPoint
     * uses, and y is the BAM score.
     */
    public DataPoint getData() {
        return new DataPoint(date, BAM);
    }

    public float getDateOfMonth() {
        return dayOfMonth;
    }

    @Override
    public int compareTo(GraphModel graphModel) {
        return this.getDate().compareTo(graphModel.getDate());
    }
    /**
     * The next newDataPoint or newDataPointPin call overwrites this value.
     */
    public void setOffset(int offset) {
        this.offset = offset;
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

    public double getSupportive_people() {
        return supportive_people;
    }

    public double getSleep() {
        return sleep;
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

    public double getDepression() {
        return depression;
    }

    public double getGraphValue(String key) {
        // The key must be one of the eleven in graphType. On an unknown key, or on a pin, get
        // returns null, and unboxing that to double throws NullPointerException.
        return graphType.get(key);
    }

    public void setMonthView(Calendar monthView){
        // Only the next offset computation sees this change; cal and dayOfMonth stay the same.
        this.monthView = monthView;
    }

    public int getNumberDaysUsed() {
        return numberDaysUsed;
    }

    public boolean isUsed() {
        return used;
    }
}
