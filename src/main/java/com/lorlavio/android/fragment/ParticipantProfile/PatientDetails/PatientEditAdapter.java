package com.lorlavio.android.fragment.ParticipantProfile.PatientDetails;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.support.v4.widget.CompoundButtonCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.lorlavio.android.R;
import com.lorlavio.android.models.PatientCheckBoxModel;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Helper class to display changeable listview adapters of generic and multi-selectable chooser criteria for participants
 */
public class PatientEditAdapter extends BaseAdapter {
    private ArrayList<PatientCheckBoxModel> checks;
    private Context context;
    private boolean justOpened;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private Gson gson;
    private String json;
    private int adapterPos;
    private CheckBox cbSolo;
    private int firstID;
    private PatientCheckBoxModel initModel;

    public PatientEditAdapter(Context context, ArrayList<PatientCheckBoxModel> checks, int adapterPos) {
        this.context = context;
        this.checks = checks;
        this.adapterPos = adapterPos;
        // The file name and the key format "isA id adapterPos" are shared with
        // PatientEditDialog.onDismiss, so a change to either here must also be made there. For isA
        // "PayerType", id 7 and adapterPos 2, the key is "PayerType 7 2".
        sharedPreferences = this.context.getSharedPreferences("edit_patient_info", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        gson = new GsonBuilder().setPrettyPrinting().create();
    }

    @Override
    public int getCount() {
        return checks.size();
    }

    @Override
    public Object getItem(int position) {
        return checks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return checks.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final PatientCheckBoxModel model = checks.get(position);

        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.edit_patient_adapter_layout, null);
            holder.cbPim = (CheckBox) convertView.findViewById(R.id.cbDetail);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.cbPim.setText(model.getName());
        //This code sets the color of the checkbox to the built in orange color
        CompoundButtonCompat.setButtonTintList(holder.cbPim, ColorStateList.valueOf(context.getResources().getColor(R.color.refresh_graph)));
        // A stored state takes precedence over the preset isChecked flag. The preset is only used
        // for rows that have no key yet.
        if (sharedPreferences.contains(model.getIsA() + " " + model.getId() + " " + adapterPos)) {
            //If the currently highlighted object has a stored checked state from an earlier edit
            //For a single choice criteria, remember its checkbox and id so it can be unchecked later
            //If it is stored as checked, set it as the selected one (initModel)
            if (isSingleChoice(model)) {
                Log.i("cbs_model", model.getName());
                holder.cbPim.setChecked(sharedPreferences.getBoolean(model.getIsA() + " " + model.getId() + " " + adapterPos, false));
                // cbSolo and firstID are overwritten by every single choice row that has a stored
                // key, even one stored as unchecked, so they hold the last such row rendered.
                cbSolo = holder.cbPim;
                firstID = model.getId();
                if (sharedPreferences.getBoolean(model.getIsA() + " " + model.getId() + " " + adapterPos, false)) {
                    initModel = model;
                }
            } else {
                holder.cbPim.setChecked(sharedPreferences.getBoolean(model.getIsA() + " " + model.getId() + " " + adapterPos, false));
            }
        } else {
            //This condition is triggered when the object has no stored checked state
            //If the model is pre-set as checked, highlight the checkbox and, for a single choice criteria, set it as the default cbSolo
            //Otherwise, just highlight the checkbox
            if (model.isChecked()) {
                if (isSingleChoice(model)) {
                    initModel = model;
                    cbSolo = holder.cbPim;
                    cbSolo.setChecked(true);
                } else {
                    holder.cbPim.setChecked(true);
                }
            } else {
                //Neither stored nor pre-set as checked, so the checkbox is unchecked
                holder.cbPim.setChecked(false);
            }
        }
        justOpened = true;
        // The listener captures cbSolo and firstID as they are at this moment. Later changes to
        // those fields do not reach cbTemp or id, but the listener body still reads the live
        // cbSolo field.
        setOnClick(parent, holder.cbPim, cbSolo, model, firstID);
        return convertView;
    }

    /**
     * Sets the click listener that updates the checkbox states and stores them in the shared preferences
     *
     * @param vg     the view group that is the listview that is displayed on the dialog box
     * @param cbPim  the checkbox that is created each time
     * @param cbTemp the single choice checkbox that was selected when the view was created, may be null
     * @param model  the object shown by the checkbox
     * @param id     the id of the single choice object that had a stored checked state when the view was created
     */
    private void setOnClick(final ViewGroup vg, final CheckBox cbPim, final CheckBox cbTemp, final PatientCheckBoxModel model, final int id) {
        cbPim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Holds the id of the row clicked last in this same list.
                String prevKey = "prevID " + model.getIsA() + " " + adapterPos;
                Type type = new TypeToken<ArrayList<PatientCheckBoxModel>>() {
                }.getType();
                // The "selected" entry is a JSON list of every model clicked so far. When it is
                // missing, the empty default parses to null, hence the fallback.
                ArrayList<PatientCheckBoxModel> array = gson.fromJson(sharedPreferences.getString("selected", ""), type);
                if (array == null)
                    array = new ArrayList<>();
                // Whether a repeat click adds a duplicate depends on PatientCheckBoxModel.equals.
                if (!array.contains(model))
                    array.add(model);
                json = gson.toJson(array);
                editor.putString("selected", json);
                //Unchecks the previously selected checkbox and stores its state as false
                if (cbTemp != null) {
                    cbTemp.setChecked(false);
                    // The key combines the clicked row's isA with the captured row's id.
                    editor.putBoolean(model.getIsA() + " " + id + " " + adapterPos, false);
                }
                //If the currently selected object is a single choice one
                if (isSingleChoice(model)) {
                    //Remove all check marks in a vg (view group - listview)
                    removeAllCheckmarks(vg);
                    //If there is nothing selected
                    if (cbSolo == null) {
                        // Every visible checkbox was just cleared, so among the visible rows only
                        // the one checked here stays checked.
                        cbSolo = (CheckBox) view;
                        cbSolo.setChecked(true);
                    }
                    //If clicking on an object that you previously selected
                    else {
                        // A second click on the current selection leaves it checked but forgets
                        // it, so the next click is treated as having nothing selected.
                        if (cbSolo == view) {
                            cbSolo.setChecked(true);
                            cbSolo = null;
                        }
                        //If clicking on an object that you hadnt selected previously
                        else {
                            cbSolo.setChecked(false);
                            final CheckBox cb = (CheckBox) view;
                            cb.setChecked(true);
                            cbSolo = cb;
                        }
                    }
                    // prevKey defaults to 0 before any click, and a click in another list leaves it.
                    editor.putBoolean(model.getIsA() + " " + sharedPreferences.getInt(prevKey, 0) + " " + adapterPos, false);
                }
                justOpened = false;
                //If a single choice object was initially selected, store it as unchecked as a new one has been clicked
                if (initModel != null) {
                    // This is written before the clicked row's own state below. If the clicked row
                    // is initModel, its new state overrides this false.
                    editor.putBoolean(initModel.getIsA() + " " + initModel.getId() + " " + adapterPos, false);
                    editor.apply();
                }
                String key = model.getIsA() + " " + model.getId() + " " + adapterPos;
                // CheckBox toggles itself before the click listener runs, so for multi choice rows
                // isChecked already holds the new state. Single choice rows were set explicitly
                // above.
                editor.putBoolean(key, cbPim.isChecked());
                // This is written on every click, multi choice rows included, and read back on the
                // next single choice click in the same list.
                editor.putInt(prevKey, model.getId());
                editor.apply();
            }
        });
    }

    /**
     * Helper method to help name some function decisions specifically, this one is used to see if the provided pim is "PrimaryCounselor" or "PayerType"
     * or "PayerName" or "LevelOfCare"
     *
     * @param pim the pim object that is selected
     * @return the boolean that determines whether or not the pim is equal to any of the 4 criteria
     */
    private boolean isSingleChoice(PatientCheckBoxModel pim) {
        // These four types behave as single choice. getIsA must not be null.
        return pim.getIsA().equals("PrimaryCounselor") || pim.getIsA().equals("PayerType") || pim.getIsA().equals("PayerName") || pim.getIsA().equals("LevelOfCare");
    }

    /**
     * Helper method to clear all checkmarks in the viewGroup
     *
     * @param parent the listview which has all the checkmarks
     */
    private void removeAllCheckmarks(ViewGroup parent) {
        // Casting is used as a type test. A child that is not a CheckBox throws on the cast and is
        // then tried as a ViewGroup, and a child that is neither is skipped. Nested layouts are
        // searched recursively.
        View child = null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            try {
                child = parent.getChildAt(i);
                ((CheckBox) child).setChecked(false);
                continue;
            } catch (Exception e) {
            }
            //Not a checkbox, so search its children
            try {
                removeAllCheckmarks((ViewGroup) child);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Helper method to determine whether or not a viewGroup has an instance of the selected original checkbox in its listView
     *
     * @param parent The viewgroup that is queried over
     * @param view   The checkbox that is checked if it is within the viewgroup
     * @return true if the view is a direct child of the viewgroup
     */
    private boolean checkOriginalMark(ViewGroup parent, View view) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            try {
                if (view == parent.getChildAt(i)) {
                    Log.i("cbs", "true");
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    static class ViewHolder {
        CheckBox cbPim;
    }

}
