/*
 * Lets the user choose between a daily check-in view and a weekly graph, and pick which survey
 * detail lines to draw, then redraws the host screen's graph to match. newInstance hands over the
 * host's GraphView, series, month calendar and grid adapter and models. onCreateDialog builds the
 * layout, the checkbox list and the Refresh button. State is shared through the "checked"
 * SharedPreferences file: the two radio choices, one boolean per detail name, and "surveyIsEmpty",
 * which GraphDialogAdapter reads. Refresh stores the radio choice, switches the host views, clears
 * the graph and draws pins, score, the ticked lines and month lines, in that order.
 */
package com.lorlavio.android.fragment.ParticipantProfile.Graph;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlavio.android.R;
import com.lorlavio.android.models.GraphModels.CheckboxModel;
import com.lorlavio.android.util.DataPointBAM;
import com.lorlavio.android.util.DataPointPin;
import com.lorlavio.android.util.ExpandableHeightGridView;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.PointsGraphSeries;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Acts as the click listener for the close button and both radio buttons; the Refresh button has
 * its own listener.
 */
public class GraphDialog extends DialogFragment implements View.OnClickListener {
    private SharedPreferences sharedPreferences;
    private Activity mActivity;
    /**
     * The host's graph: Refresh clears and redraws it, and its visibility tells which mode is
     * currently shown.
     */
    private GraphView graph;
    private GraphView graphView;
    private RadioButton radWeekly, radDaily;

    private LineGraphSeries<DataPointBAM> sleep;
    private LineGraphSeries<DataPointBAM> depression;
    private LineGraphSeries<DataPointBAM> urges;
    private LineGraphSeries<DataPointBAM> risks;
    private LineGraphSeries<DataPointBAM> relationships;
    private LineGraphSeries<DataPointBAM> confidence;
    private LineGraphSeries<DataPointBAM> meetings;
    private LineGraphSeries<DataPointBAM> religion;
    private LineGraphSeries<DataPointBAM> activities;
    private LineGraphSeries<DataPointBAM> support;
    private LineGraphSeries<DataPointBAM> score;
    private PointsGraphSeries<DataPointPin> pins;
    private Calendar monthView;
    private SharedPreferences.Editor editor;
    private View graphLayout;
    private TextView customizeTitle;
    private Button close;
    private AlertDialog.Builder builder;
    private AlertDialog dialog;
    private GraphDialogAdapter graphDialogAdapter;
    /**
     * Filled by createArrayList with the ten detail entries each time onCreateDialog runs past the
     * null-activity check.
     */
    private ArrayList<CheckboxModel> checkboxModels = new ArrayList<>();
    private ArrayList<CheckboxModel> gridModels = new ArrayList<>();
    private ListView lvCheckbox;
    private TextView graphTitleText;
    private RelativeLayout rlDailyCheckin, rlChangeMonth, container;
    private ExpandableHeightGridView checkGrid;
    private CheckboxGridAdapter gridAdapter;
    /**
     * True when the host has no surveys to plot; decides whether Refresh also toggles the
     * surveyEmpty view.
     */
    private boolean surveyIsEmpty = false;

    /**
     * Every argument is stored as a reference, so the series and grid lists this dialog draws and
     * edits are the host's own objects.
     */
    public static GraphDialog newInstance(Activity activity, GraphView graph, LineGraphSeries<DataPointBAM> sleep, LineGraphSeries<DataPointBAM> depression,
                                          LineGraphSeries<DataPointBAM> urges, LineGraphSeries<DataPointBAM> risk,
                                          LineGraphSeries<DataPointBAM> relationships, LineGraphSeries<DataPointBAM> confidence,
                                          LineGraphSeries<DataPointBAM> meetings, LineGraphSeries<DataPointBAM> religion,
                                          LineGraphSeries<DataPointBAM> activities, LineGraphSeries<DataPointBAM> support,
                                          LineGraphSeries<DataPointBAM> score, PointsGraphSeries<DataPointPin> pins,
                                          Calendar monthView, CheckboxGridAdapter gridAdapter, ArrayList<CheckboxModel> gridModels) {
        GraphDialog dialog = new GraphDialog();
        dialog.mActivity = activity;
        dialog.graph = graph;
        dialog.sleep = sleep;
        dialog.depression = depression;
        dialog.urges = urges;
        dialog.risks = risk;
        dialog.relationships = relationships;
        dialog.confidence = confidence;
        dialog.meetings = meetings;
        dialog.religion = religion;
        dialog.activities = activities;
        dialog.support = support;
        dialog.score = score;
        dialog.pins = pins;
        dialog.monthView = monthView;
        dialog.gridModels = gridModels;
        dialog.gridAdapter = gridAdapter;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        if (dialog == null) {
            super.setShowsDialog(true);
        }
        // Made again by the system (a rotation, a restored process), the dialog has none of the
        // host's views and series that newInstance hands it, so it closes instead.
        if (mActivity == null) {
            dismiss();
            // After dismiss, the base class's plain Dialog is returned so the framework still gets
            // a Dialog object.
            return super.onCreateDialog(savedInstanceState);
        }

        // The same preference file that GraphDialogAdapter writes and refreshLines reads.
        sharedPreferences = mActivity.getSharedPreferences("checked", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        graphLayout = LayoutInflater.from(getActivity()).inflate(R.layout.graph_dialog, null);
        customizeTitle = graphLayout.findViewById(R.id.customizeTitle);
        container = graphLayout.findViewById(R.id.container);
        close = (Button) graphLayout.findViewById(R.id.close);
        close.setOnClickListener(this);

        // Daily and Weekly Radio Button
        radWeekly = (RadioButton) graphLayout.findViewById(R.id.radWeekly);
        radDaily = (RadioButton) graphLayout.findViewById(R.id.radDaily);
        // Both stored values default to false, so on a first open neither radio is checked and the
        // container stays hidden.
        radWeekly.setChecked(sharedPreferences.getBoolean("radWeekly", false));
        radDaily.setChecked(sharedPreferences.getBoolean("radDaily", false));
        if (radWeekly.isChecked()) {
            container.setVisibility(View.VISIBLE);
        } else {
            container.setVisibility(View.GONE);
        }
        radDaily.setOnClickListener(this);
        radWeekly.setOnClickListener(this);

        // The stored value is read only while the graph is hidden, because Refresh in daily mode
        // hides the empty-survey view. With the graph shown, the view's visibility, which plotData
        // sets from the surveys, is the answer, so the flag turns false once surveys arrive.
        surveyIsEmpty = graph.getVisibility() != View.VISIBLE && sharedPreferences.getBoolean("surveyIsEmpty", false);
        // A visible surveyEmpty view in the host forces the flag to true, whatever the two checks
        // above gave.
        if (mActivity.findViewById(R.id.surveyEmpty).getVisibility() == View.VISIBLE) {
            surveyIsEmpty = true;
        }

        // Stored so GraphDialogAdapter's click handler, which reads "surveyIsEmpty" from this
        // file, knows whether to touch the host grid.
        editor.putBoolean("surveyIsEmpty", surveyIsEmpty);
        editor.commit();

        // Handles changes to the displaying of day/week view.
        graphTitleText = mActivity.findViewById(R.id.graphTitleText);
        rlChangeMonth = mActivity.findViewById(R.id.rlChangeMonth);
        graphView = mActivity.findViewById(R.id.pin_graph);
        rlDailyCheckin = mActivity.findViewById(R.id.rlDailyCheckin);
        checkGrid = mActivity.findViewById(R.id.gridCheck);

        /**
         * Checkbox creation.
         */
        createArrayList(checkboxModels);
        // The adapter shares gridAdapter and gridModels with the host, so ticking a box
        // updates the host grid right away, before Refresh.
        graphDialogAdapter = new GraphDialogAdapter(getActivity(), checkboxModels, gridAdapter, gridModels);
        lvCheckbox = (ListView) graphLayout.findViewById(R.id.lvCheckboxes);
        lvCheckbox.setAdapter(graphDialogAdapter);

        /**
         * Dialog creation.
         */
        builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                android.R.style.Theme_Holo_Light_NoActionBar_TranslucentDecor));
        // Order matters: the graph is emptied before anything is added, pins go in before the
        // score and detail lines, and month lines are set last.
        builder.setNeutralButton("Refresh Graph", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The radio state is saved only here or when closing, so clicking a radio alone
                // changes nothing stored.
                editor.putBoolean("radWeekly", radWeekly.isChecked());
                editor.putBoolean("radDaily", radDaily.isChecked());
                editor.apply();

                // If neither radio is checked, both branches are skipped and the host views keep
                // their state, but the graph is still redrawn below.
                if (radDaily.isChecked()) {
                    rlDailyCheckin.setVisibility(View.VISIBLE);
                    graph.setVisibility(View.GONE);
                    rlChangeMonth.setVisibility(View.GONE);
                    graphTitleText.setText(R.string.daily_checkin_header);
                    checkGrid.setVisibility(View.GONE);
                    if (surveyIsEmpty) {
                        mActivity.findViewById(R.id.surveyEmpty).setVisibility(View.GONE);
                    }

                } else if (radWeekly.isChecked()) {
                    graph.setVisibility(View.VISIBLE);
                    rlChangeMonth.setVisibility(View.VISIBLE);
                    graphTitleText.setText(R.string.graph_header_lowercase);
                    checkGrid.setVisibility(View.VISIBLE);
                    rlDailyCheckin.setVisibility(View.GONE);
                    if (surveyIsEmpty) {
                        mActivity.findViewById(R.id.surveyEmpty).setVisibility(View.VISIBLE);
                    }

                }

                // Without this, each refresh would add the same series again on top of the ones
                // already drawn.
                graph.removeAllSeries();
                gridAdapter.notifyDataSetChanged();

                graph.addSeries(pins);
                // Score is drawn on every refresh, whether or not any checkbox is ticked.
                ParticipantGraph.drawDetailGraphs(score, ContextCompat.getColor(getContext(), R.color.score), "score", getActivity(), graph);

                // Uses the per-detail booleans that GraphDialogAdapter committed when each box was
                // clicked.
                refreshLines();

                ParticipantGraph.setMonthLines(graph, monthView);
                // Here "dialog" is the DialogInterface passed to onClick, not the field.
                dialog.cancel();

            }
        });

        builder.setView(graphLayout);

        dialog = builder.create();
        // Shown before returning because getButton gives no button until the AlertDialog has been
        // created.
        dialog.show();

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(getResources().getColor(R.color.refresh_graph));
        return dialog;

    }

    /**
     * Click listener.
     *
     * @param v the clicked view
     */
    @Override
    public void onClick(View v) {
        // The close case saves the mode the host currently shows, not the radio that is checked,
        // so an unapplied radio change is dropped; with the graph visible, weekly becomes true and
        // daily false. The radio cases only show or hide the container.
        switch (v.getId()) {

            case R.id.close:
                if ((graph.getVisibility() == View.VISIBLE)) {
                    editor.putBoolean("radDaily", false);
                    editor.putBoolean("radWeekly", true);
                } else {
                    editor.putBoolean("radDaily", true);
                    editor.putBoolean("radWeekly", false);

                }
                editor.apply();
                dialog.cancel();
                break;
            case R.id.radDaily:
                if (radDaily.isChecked()) {
                    container.setVisibility(View.GONE);
                }
                break;
            case R.id.radWeekly:
                if (radWeekly.isChecked()) {
                    container.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Each detail whose name is stored true in "checked" is drawn in its colour; names match those
     * set in createArrayList, so changing a name there means changing the key here.
     */
    public void refreshLines() {
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("checked", Context.MODE_PRIVATE);

        if (sharedPreferences.getBoolean("confidence", false)) {
            ParticipantGraph.drawDetailGraphs(confidence, ContextCompat.getColor(getContext(), R.color.confidence), "confidence", getActivity(), graph);
        }
        if (sharedPreferences.getBoolean("meetings", false)) {
            ParticipantGraph.drawDetailGraphs(meetings, ContextCompat.getColor(getContext(), R.color.meetings), "meetings", getActivity(), graph);
        }
        if (sharedPreferences.getBoolean("religion", false)) {
            ParticipantGraph.drawDetailGraphs(religion, ContextCompat.getColor(getContext(), R.color.religion), "religion", getActivity(), graph);

        }
        if (sharedPreferences.getBoolean("activities", false)) {
            ParticipantGraph.drawDetailGraphs(activities, ContextCompat.getColor(getContext(), R.color.activities), "activities", getActivity(), graph);
        }
        if (sharedPreferences.getBoolean("support", false)) {
            ParticipantGraph.drawDetailGraphs(support, ContextCompat.getColor(getContext(), R.color.support), "support", getActivity(), graph);
        }
        if (sharedPreferences.getBoolean("sleep", false)) {
            ParticipantGraph.drawDetailGraphs(sleep, ContextCompat.getColor(getContext(), R.color.sleep), "sleep", getActivity(), graph);
        }
        if (sharedPreferences.getBoolean("urges", false)) {
            ParticipantGraph.drawDetailGraphs(urges, ContextCompat.getColor(getContext(), R.color.urges), "urges", getActivity(), graph);
        }
        if (sharedPreferences.getBoolean("risk", false)) {
            // The stored key is "risk", the name given in createArrayList, while the series field
            // is risks.
            ParticipantGraph.drawDetailGraphs(risks, ContextCompat.getColor(getContext(), R.color.risks), "risks", getActivity(), graph);
        }
        if (sharedPreferences.getBoolean("relationships", false)) {
            ParticipantGraph.drawDetailGraphs(relationships, ContextCompat.getColor(getContext(), R.color.relationships), "relationships", getActivity(), graph);
        }
        if (sharedPreferences.getBoolean("depression", false)) {
            ParticipantGraph.drawDetailGraphs(depression, ContextCompat.getColor(getContext(), R.color.depression), "depression", getActivity(), graph);
        }

    }

    /**
     * Checks to make sure there are no duplicate entries for Survey Details.
     *
     * @param models is the list that needs to be checked.
     * @param color  is the color of the checkbox.
     * @param remove controls whether or not the first match is removed from the list.
     * @return true if an entry with the given color was found
     */
    public static boolean checkForDuplicate(ArrayList<CheckboxModel> models, int color, boolean remove) {
        boolean duplicate = false;
        for (int i = 0; i < models.size(); i++) {
            if (models.get(i).getColor() == color) {
                duplicate = true;
                if (remove) {
                    models.remove(i);
                }
                break;
            }
        }

        return duplicate;
    }

    /**
     * populates the arraylist with CheckboxModels.
     *
     * @param models the list to fill
     * @return a populated arraylist
     */
    private ArrayList<CheckboxModel> createArrayList(ArrayList<CheckboxModel> models) {
        models.add(new CheckboxModel(R.color.confidence, getString(R.string.bam_confidence), "confidence"));
        models.add(new CheckboxModel(R.color.meetings, getString(R.string.bam_meetings), "meetings"));
        models.add(new CheckboxModel(R.color.religion, getString(R.string.bam_religion), "religion"));
        models.add(new CheckboxModel(R.color.activities, getString(R.string.bam_activities), "activities"));
        models.add(new CheckboxModel(R.color.support, getString(R.string.bam_time), "support"));
        models.add(new CheckboxModel(R.color.sleep, getString(R.string.bam_sleep), "sleep"));
        models.add(new CheckboxModel(R.color.urges, getString(R.string.bam_urges), "urges"));
        models.add(new CheckboxModel(R.color.risks, getString(R.string.bam_risk), "risk"));
        models.add(new CheckboxModel(R.color.relationships, getString(R.string.bam_relationships), "relationships"));
        models.add(new CheckboxModel(R.color.depression, getString(R.string.bam_depression), "depression"));

        return models;
    }

}
