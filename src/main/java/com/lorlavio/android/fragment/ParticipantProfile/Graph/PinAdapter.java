/*
 * Feeds a ListView from a DataPointPin list held by reference, so later changes to that list
 * appear once the view is redrawn. Each row shows the pin's date and time and its name, reusing
 * the row view when one is passed in.
 */
package com.lorlavio.android.fragment.ParticipantProfile.Graph;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorlavio.android.R;
import com.lorlavio.android.util.DataPointPin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class PinAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<DataPointPin> pins;

    public PinAdapter(Context context, ArrayList<DataPointPin> pins) {
        this.context = context;
        this.pins = pins;
    }

    @Override
    public int getCount() {
        return pins.size();
    }

    @Override
    public Object getItem(int position) {
        return pins.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Zero-padded month, day and 12-hour clock with an AM/PM marker, joined to the date by a
        // hyphen; a new formatter is made for each row.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy-hh:mm a");

        if (convertView == null) {
            // Inflated only when no row is offered for reuse; a reused row just has its texts
            // replaced below.
            convertView = LayoutInflater.from(context).inflate(R.layout.pin_adapter_layout, null);
        }

        TextView pinDate = (TextView) convertView.findViewById(R.id.pinDate);
        TextView pinType = (TextView) convertView.findViewById(R.id.pinType);

        pinDate.setText(sdf.format(pins.get(position).getDate()));
        pinType.setText(pins.get(position).getName());

        return convertView;
    }
}
