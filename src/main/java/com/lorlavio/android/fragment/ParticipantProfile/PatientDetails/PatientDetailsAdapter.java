/*
 * Adapter that turns a list of LevelOfCareModel entries into rows showing the care type and its
 * date range. It keeps the list it is given rather than a copy, so the caller controls which
 * entries appear and in what order. getView reuses recycled rows and looks their text views up
 * again on every call.
 */
package com.lorlavio.android.fragment.ParticipantProfile.PatientDetails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorlavio.android.R;
import com.lorlavio.android.models.LevelOfCareModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class PatientDetailsAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<LevelOfCareModel> careModels;

    /**
     * "M/dd/yyyy" drops the leading zero of a one-digit month but keeps two digits for the day,
     * unlike the fragment's "MM/dd/yyyy".
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("M/dd/yyyy");

    public PatientDetailsAdapter(Context context, ArrayList<LevelOfCareModel> careModels) {
        this.context = context;
        this.careModels = careModels;
    }

    @Override
    public int getCount() {
        return careModels.size();
    }

    @Override
    public Object getItem(int position) {
        return careModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A fresh holder is only kept for a newly inflated row; a recycled row keeps the holder
        // stored in its tag.
        ViewHolder holder = new ViewHolder();
        LevelOfCareModel careModel = careModels.get(position);

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.patient_details_level_of_care_listview, null);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.levelOfCare = (TextView) view.findViewById(R.id.tvLOCType);
        holder.date = (TextView) view.findViewById(R.id.tvDate);

        holder.levelOfCare.setText(careModel.getCareType());
        // An entry with no end date shows only its start date; otherwise the row shows "start -
        // end".
        if(careModel.getEnd() != null) {
            holder.date.setText(sdf.format(careModel.getStart()) + " - " + sdf.format(careModel.getEnd()));
        }else{
            holder.date.setText(sdf.format(careModel.getStart()));
        }

        return view;
    }

    static class ViewHolder {
        TextView levelOfCare;
        TextView date;

    }
}
