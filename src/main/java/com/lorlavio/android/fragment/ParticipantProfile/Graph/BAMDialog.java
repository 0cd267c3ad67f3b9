/*
 * Builds a dialog comparing two BAM survey results, passed in through newInstance and read back
 * from the fragment arguments in onCreateDialog. That method rebuilds bamModel as one row per
 * measure, each with an icon from comparing the current value with the past one. It then inflates
 * the dialog layout, hands the rows to a BAMAdapter on its list and writes both survey dates.
 * Measures where a rise is good use compareHigherIsBetter, and the five after them use
 * compareHigherIsWorse. The Reported Use row, and the day count row when use was reported, get no
 * comparison icon.
 */
package com.lorlavio.android.fragment.ParticipantProfile.Graph;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlavio.android.R;
import com.lorlavio.android.models.GraphModels.BAMAdapterModel;
import com.lorlavio.android.util.DataPointBAM;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class BAMDialog extends DialogFragment {
    AlertDialog.Builder builder;
    AlertDialog dialog;
    Button close;
    TextView bamDate, bamCompareDate;
    View bamLayout;
    BAMAdapter adapter;
    ListView lvBAM;
    DataPointBAM current, past;
    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy - hh:mm a");
    ArrayList<BAMAdapterModel> bamModel = new ArrayList<>();

    /**
     * Both points go in the arguments, which the system keeps when it makes the dialog again (a
     * rotation, a restored process), and both must be non-null.
     */
    public static BAMDialog newInstance(DataPointBAM current, DataPointBAM past){
        BAMDialog bd = new BAMDialog();
        Bundle args = new Bundle();
        args.putSerializable("current", current);
        args.putSerializable("past", past);
        bd.setArguments(args);
        return bd;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        if(dialog == null) {
            super.setShowsDialog(true);
        }
        // The arguments must come from newInstance; a BAMDialog made without them has no Bundle
        // here and fails.
        current = (DataPointBAM) getArguments().getSerializable("current");
        past = (DataPointBAM) getArguments().getSerializable("past");
        // A second call on this instance builds the rows afresh.
        bamModel.clear();

        // BAMAdapter shows a row as plain text only when its name is exactly "Overall", "Reported
        // Use" or "Number of Days", so these resource strings decide whether a row shows text or a
        // score button.
        bamModel.add(new BAMAdapterModel(getResources().getString(R.string.bam_overall_score),
                compareHigherIsBetter(current.getScore(), past.getScore()),
                String.valueOf(current.getScore())));

        // These rows pass 0 in place of a comparison icon id.
        bamModel.add(new BAMAdapterModel(getResources().getString(R.string.bam_reported_use), 0,
                usedToString()));

        // The day count row is added only when current.isUsed() is true, so the list holds 13 rows
        // when use was reported and 12 when it was not.
        if(usedToString().equals("Yes")){
            bamModel.add(new BAMAdapterModel(getResources().getString(R.string.bam_number_of_days), 0,
                    String.valueOf(current.getNumberDaysUsed())));
        }

        bamModel.add(new BAMAdapterModel(getResources().getString(R.string.bam_confidence),
                compareHigherIsBetter(current.getConfidence(), past.getConfidence()), current.getConfidence()));

        bamModel.add(new BAMAdapterModel(getResources().getString(R.string.bam_meetings),
                compareHigherIsBetter(current.getMeetings(), past.getMeetings()), current.getMeetings()));

        bamModel.add(new BAMAdapterModel(getResources().getString(R.string.bam_religion),
                compareHigherIsBetter(current.getReligion(), past.getReligion()), current.getReligion()));

        bamModel.add(new BAMAdapterModel(getResources().getString(R.string.bam_activities),
                compareHigherIsBetter(current.getActivities(), past.getActivities()), current.getActivities()));

        // The Time row compares and shows getSupport().
        bamModel.add(new BAMAdapterModel(getResources().getString(R.string.bam_time),
                compareHigherIsBetter(current.getSupport(), past.getSupport()), current.getSupport()));

        // From here on compareHigherIsWorse is used, which shows a rise in red and a fall in green.
        bamModel.add(new BAMAdapterModel(getResources().getString(R.string.bam_sleep),
                compareHigherIsWorse(current.getSleep(), past.getSleep()), current.getSleep()));

        bamModel.add(new BAMAdapterModel(getResources().getString(R.string.bam_urges),
                compareHigherIsWorse(current.getUrges(), past.getUrges()), current.getUrges()));

        bamModel.add(new BAMAdapterModel(getResources().getString(R.string.bam_risk),
                compareHigherIsWorse(current.getRisks(), past.getRisks()), current.getRisks()));

        bamModel.add(new BAMAdapterModel(getResources().getString(R.string.bam_relationships),
                compareHigherIsWorse(current.getRelationships(), past.getRelationships()), current.getRelationships()));

        bamModel.add(new BAMAdapterModel(getResources().getString(R.string.bam_depression),
                compareHigherIsWorse(current.getDepression(), past.getDepression()), current.getDepression()));

        // The themed wrapper gives the dialog the Holo light translucent theme without changing
        // the activity's own theme.
        builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                android.R.style.Theme_Holo_Light_NoActionBar_TranslucentDecor));
        // Inflated with no parent because the builder attaches it as the dialog's content.
        bamLayout = LayoutInflater.from(getActivity()).inflate(R.layout.bam_dialog, null);
        lvBAM = (ListView) bamLayout.findViewById(R.id.bamList);
        adapter = new BAMAdapter(getActivity(), R.layout.bam_listview, bamModel);
        lvBAM.setAdapter(adapter);
        close = (Button) bamLayout.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dialog is assigned below, before the dialog can be shown, so it is set by the
                // time this click runs.
                dialog.cancel();
            }
        });
        bamDate = (TextView) bamLayout.findViewById(R.id.answeredDate);
        bamCompareDate = (TextView) bamLayout.findViewById(R.id.comparedSurvey);
        bamDate.setText("Answered: " + current.getDate());
        bamCompareDate.setText("Comparison Based on Survey: " + past.getDate());


        builder.setView(bamLayout);
        dialog = builder.create();
        return dialog;
    }

    /**
     * Returns a drawable id: bam_increase when cur is greater, bam_decrease when it is smaller,
     * unchanged_score otherwise; 4 against 2 gives bam_increase. If either value is NaN both tests
     * fail and the result is unchanged_score.
     */
    private int compareHigherIsBetter(double cur, double prev){
        if(cur > prev) {
            Log.i("COMPARE", "1");
            return R.drawable.bam_increase;
        }
        else if (cur < prev){
            Log.i("COMPARE", "2");
            return R.drawable.bam_decrease;
        }
        else {
            Log.i("COMPARE", "3");
            return R.drawable.unchanged_score;
        }
    }

    /**
     * Same comparison as compareHigherIsBetter but with the red-increase and green-decreased icons.
     */
    private int compareHigherIsWorse(double cur, double prev){
        // Sleep of 3 now against 5 before takes the second branch and yields green_decreased.
        if(cur > prev) {
            Log.i("COMPARE", "4");
            return R.drawable.red_increase;
        }
        else if (cur < prev){
            Log.i("COMPARE", "5");
            return R.drawable.green_decreased;
        }
        else {
            Log.i("COMPARE", "6");
            return R.drawable.unchanged_score;
        }
    }

    /**
     * The result both labels the Reported Use row and decides whether the day count row is added.
     */
    private String usedToString(){
        if(current.isUsed()){
            return "Yes";
        }
        else {
            return "No";
        }
    }
}
