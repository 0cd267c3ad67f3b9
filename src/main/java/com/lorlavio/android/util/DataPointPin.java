package com.lorlavio.android.util;

import com.jjoe64.graphview.series.DataPointInterface;

import java.io.Serializable;
import java.util.Date;

/**
 * A red pin on the graph: its position, the date it was missed and the pin type's full name.
 */
public class DataPointPin implements DataPointInterface, Serializable {
    private double x;
    private double y;
    private Date date;
    private String name;

    public DataPointPin(double x, double y, Date date, String name) {
        this.x = x;
        this.y = y;
        this.date = date;
        this.name = name;
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }

    public Date getDate() {
        return date;
    }

    public String getName() {
        return name;
    }
}
