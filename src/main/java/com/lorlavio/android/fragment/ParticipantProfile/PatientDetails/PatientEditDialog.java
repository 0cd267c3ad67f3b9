package com.lorlavio.android.fragment.ParticipantProfile.PatientDetails;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlavio.android.R;
import com.lorlavio.android.models.PatientCheckBoxModel;
import com.lorlavio.android.models.PatientInfoModels;
import com.lorlavio.android.util.HelperFunctions;

import java.util.ArrayList;

/**
 * The Parent dialog class when clicking on any of the 4 generic criteria, this will construct the dialog box correspondingly.
 */
public class PatientEditDialog extends DialogFragment implements View.OnClickListener {

    /**
     * These fields are filled only by newInstance. The empty constructor leaves empty lists,
     * adapterPos 0, titleRes 0 and a null tv.
     */
    private ArrayList<PatientInfoModels> editInfo = new ArrayList<>();
    private ArrayList<PatientInfoModels> selected = new ArrayList<>();
    private AlertDialog dialog;
    private View editLayout;
    private ListView lvPim;
    private PatientEditAdapter adapter;
    private TextView tv;
    private int adapterPos;
    private int titleRes;
    private AlertDialog.Builder editDialog;
    private TextView tvTitle;

    /**
     * The empty constructor required for the dialog fragment
     */
    public PatientEditDialog() {
    }


    /**
     * Creates an instance of the edit dialog fragment with the options, the selected options, the position,
     * the text view to update and the title resource
     */

    public static PatientEditDialog newInstance(ArrayList<PatientInfoModels> editInfo, ArrayList<PatientInfoModels> selected, int adapterPos, TextView tv, int titleRes) {
        PatientEditDialog edit = new PatientEditDialog();
        edit.editInfo = editInfo;
        // A null selection is treated as empty, so no option starts checked.
        if (selected == null) {
            edit.selected = new ArrayList<>();
        } else {
            edit.selected = selected;
        }
        edit.adapterPos = adapterPos;
        edit.tv = tv;
        edit.titleRes = titleRes;
        return edit;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the framework (on rotation, say) through the empty constructor, the dialog
        // has lost its options, its title and its field, so it is not shown again. The ticks
        // made so far are already stored.
        if (tv == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    /**
     * Method that is used to build up the dialog front-end interface.
     */

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        if (dialog == null) {
            super.setShowsDialog(true);
        }
        //Opens and replaces the normal layout with the edit layout
        editLayout = LayoutInflater.from(getActivity()).inflate(R.layout.patient_edit_dialog, null);
        //Sets the title of the dialog box
        tvTitle = (TextView) editLayout.findViewById(R.id.editTitle);
        tvTitle.setText(titleRes);
        //List of objects
        ArrayList<PatientCheckBoxModel> checkModels = new ArrayList<>();
        //Converts each option into a checkbox model that is checked if the option is in the selected list
        try {
            for (int i = 0; i < editInfo.size(); i++) {
                boolean inList = false;
                for (int j = 0; j < selected.size(); j++) {
                    // Matching uses PatientInfoModels.equals, and any match marks the option as
                    // preset checked.
                    if (editInfo.get(i).equals(selected.get(j)))
                        inList = true;
                }
                // This preset state only applies to rows with no stored key under the same
                // adapterPos. Stored states win both in the adapter and in onDismiss.
                checkModels.add(new PatientCheckBoxModel(editInfo.get(i).getIsA(), editInfo.get(i).getName(), editInfo.get(i).getId(), inList));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //Sets the list view adapter to an adapter
        adapter = new PatientEditAdapter(getActivity(), checkModels, adapterPos);
        //Initializes the list view with the layout
        lvPim = (ListView) editLayout.findViewById(R.id.lvPimCheck);
        //Sets the adapter for the listview
        lvPim.setAdapter(adapter);
        //Creates the dialog and sets the view to the custom edit layout
        editDialog = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(),
                        android.R.style.Theme_Holo_Light_NoActionBar_TranslucentDecor));
        // Dismissing is enough to save, because each click has already written its state to the
        // shared preferences and onDismiss reads them back.
        editDialog.setNeutralButton("Save Changes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        editDialog.setView(editLayout);
        dialog = editDialog.create();
        // The dialog is shown here so its buttons exist; getButton returns null before that.
        dialog.show();
        //Sets the color of the neutral button of the dialog box to be that of the predefined color (orange)
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(getResources().getColor(R.color.refresh_graph));
        //The return of the dialog box connected to the custom alert dialog class
        return dialog;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                break;
        }
    }

    /**
     * Method that is called once the dialog box is closed. Sets the titles of the checked options on the text view
     *
     * @param dialog the dialog box in which it used to called
     */

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // This uses the same file and key format as PatientEditAdapter.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("edit_patient_info", Context.MODE_PRIVATE);
        ArrayList<PatientInfoModels> pim = new ArrayList<>();
        String isA = "";
        // This mirrors the adapter's precedence: a stored key decides, otherwise the preset flag
        // does. isA ends up as the last row's type and stays empty when there are no rows.
        for (int i = 0; i < adapter.getCount(); i++) {
            PatientCheckBoxModel model = ((PatientCheckBoxModel) adapter.getItem(i));
            PatientInfoModels rowInfo = new PatientInfoModels(model.getIsA(), model.getName(), model.getId());
            isA = model.getIsA();
            if (sharedPreferences.contains(model.getIsA() + " " + model.getId() + " " + adapterPos)) {
                if (sharedPreferences.getBoolean(model.getIsA() + " " + model.getId() + " " + adapterPos, false)) {
                    Log.i("NEW_TITLES", rowInfo.getName() + " " + rowInfo.getIsA());
                    pim.add(rowInfo);
                }
            } else if (model.isChecked()) {
                pim.add(rowInfo);
            }
        }
        HelperFunctions.setTextViewTitles(tv, pim, isA);
    }
}
