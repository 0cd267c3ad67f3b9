package com.lorlavio.android.util;

import com.jjoe64.graphview.DefaultLabelFormatter;

/**
 * DateFormatter formats the graph labels; y-axis labels are only shown for 0 and +/-1.5, 2.5 and 3.5
 */
public class DateFormatter extends DefaultLabelFormatter{
    /**
     *
     * @param value value to convert to string (either x or y)
     * @param isValueX flag if value is on x- or y-axis (x=true, y=false)
     * @return
     * The label, or null when no label is shown
     */
    @Override
    public String formatLabel(double value, boolean isValueX) {
        // X labels always use the default formatting.
        if (isValueX) {
            return super.formatLabel(value, isValueX);
        }
        else if(value==0.0 || Math.abs(value)==1.5 || Math.abs(value)==2.5 || Math.abs(value)==3.5){
            return super.formatLabel(value, isValueX);
        }
        else{
            return null;
        }
    }


}
