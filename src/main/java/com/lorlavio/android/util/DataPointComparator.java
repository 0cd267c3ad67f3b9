/*
 * Orders DataPointBAM points by ascending x, by the same rule as DataPointBAM.compare, so a series
 * sorted with either one runs left to right.
 */
package com.lorlavio.android.util;

import java.util.Comparator;

/**
 * Compares one DataPointBAM point to another
 */
public class DataPointComparator implements Comparator<DataPointBAM>{
    @Override
    public int compare(DataPointBAM d1, DataPointBAM d2) {
        if(d1.getX()>d2.getX()){
            return 1;
        }
        else if(d1.getX()<d2.getX()) {
            return -1;
        }
        else{
            return 0;
        }
    }

}
