/*
 * Backs the dialog's checkbox list, showing one colour-tinted checkbox per CheckboxModel with its
 * checked state read from the "checked" preferences. A click stores the new state under the
 * model's name and, unless "surveyIsEmpty" is stored true, adds the model to or removes it from
 * the shared gridModels list and notifies gridAdapter, so the host grid changes before the graph
 * is refreshed.
 */
package com.lorlavio.android.fragment.ParticipantProfile.Graph;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.support.v4.widget.CompoundButtonCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.lorlavio.android.R;
import com.lorlavio.android.models.GraphModels.CheckboxModel;

import java.util.ArrayList;

public class GraphDialogAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<CheckboxModel> checkboxModels;
    private ArrayList<CheckboxModel> gridModels;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private CheckboxGridAdapter gridAdapter;


    public GraphDialogAdapter(Context context, ArrayList<CheckboxModel> checkboxModels, CheckboxGridAdapter gridAdapter, ArrayList<CheckboxModel> gridModels) {
        this.context = context;
        this.checkboxModels = checkboxModels;
        // The same preference file that GraphDialog writes and reads.
        sharedPreferences = context.getSharedPreferences("checked", Context.MODE_PRIVATE);
        this.gridAdapter = gridAdapter;
        this.gridModels = gridModels;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return checkboxModels.size();
    }

    @Override
    public Object getItem(int position) {
        return checkboxModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Captured by the click listener, which is set again on each call, so a reused row always
        // reports its current model.
        final CheckboxModel cbModel = checkboxModels.get(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.graph_checkbox_adapter, null);
        }

        final CheckBox cbDetail = (CheckBox) convertView.findViewById(R.id.cbDetail);
        cbDetail.setText(cbModel.getText());
        CompoundButtonCompat.setButtonTintList(cbDetail, ColorStateList.valueOf(context.getResources().getColor(cbModel.getColor())));
        // The checked state comes from preferences, so a row keeps its state when rebuilt on
        // scroll.
        cbDetail.setChecked(sharedPreferences.getBoolean(cbModel.getName(), false));

        cbDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The CheckBox has already toggled when the listener runs, so isChecked gives the
                // new state.
                editor = sharedPreferences.edit();
                editor.putBoolean(cbModel.getName(), cbDetail.isChecked());
                // When the flag is true, only the preference is saved and the host grid is left
                // unchanged.
                boolean empty = sharedPreferences.getBoolean("surveyIsEmpty", false);
                if (!empty) {
                    addToAdapter(cbDetail.isChecked(), cbModel.getColor(), cbModel.getText());
                }
                editor.commit();
            }
        });

        return convertView;
    }
    /**
     * Checking adds a model only if none with that colour is in gridModels; unchecking removes
     * through List.remove(Object), which relies on CheckboxModel.equals to find the match.
     */
    private void addToAdapter(boolean checked, int color, String text) {

        if (checked && !GraphDialog.checkForDuplicate(gridModels, color, false)){
            gridModels.add(new CheckboxModel(color,text));
            gridAdapter.notifyDataSetChanged();
        } else if (!checked){
            gridModels.remove(new CheckboxModel(color,text));
            gridAdapter.notifyDataSetChanged();
        }
    }
}
