/*
 * Single-choice dialog listing program names. Picking one writes its name into the caller's
 * TextView and its id into the static ApprovalRecycleAdapter.etherapyProgramId. newInstance
 * receives the names, a parallel list of ids at the same indexes, and the TextView. onCreateDialog
 * builds the list, shows the dialog and checks the row whose id equals the current static id. Both
 * buttons only dismiss, so a choice takes effect as soon as it is clicked.
 */
package com.lorlavio.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlavio.android.R;

import java.util.ArrayList;

public class ApprovalProgramDialog extends DialogFragment implements View.OnClickListener {
    //dialog variables
    private AlertDialog dialog;
    private View editLayout;

    //program list variables
    private AlertDialog.Builder editDialog;
    private ListView lvPim;
    /**
     * Parallel to listId: index i in one list matches index i in the other, so they must be the
     * same length, or listId.get(position) throws.
     */
    private ArrayList<String> list =new ArrayList<>();
    private ArrayList<Integer> listId =new ArrayList<>();
    private TextView programText;

    /**
     * Takes raw lists and keeps references to the caller's objects rather than copies.
     */
    public static ApprovalProgramDialog newInstance(ArrayList list, ArrayList listId, TextView programText) {
        ApprovalProgramDialog myFragment = new ApprovalProgramDialog();
        myFragment.list=list;
        myFragment.listId=listId;
        myFragment.programText=programText;
        return myFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        if (dialog == null) {
            super.setShowsDialog(true);
        }
        editLayout = LayoutInflater.from(getActivity()).inflate(R.layout.program_edit, null);
	    // Each row uses program_single_select_dialog; the click handler casts every row to
	    // CheckedTextView, so that layout's root must be one.
	    ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.program_single_select_dialog, list);
        lvPim = (ListView) editLayout.findViewById(R.id.lvPimCheck);
	    lvPim.setAdapter(adapter);
	    lvPim.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        lvPim.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int i;
                // Walks the rows currently laid out, checking the clicked row and unchecking the
                // rest. Child i shows the item at the first visible position plus i.
                for(i=0;i<parent.getChildCount();i++){
                    CheckedTextView ctv=(CheckedTextView)parent.getChildAt(i);
                    if(parent.getFirstVisiblePosition()+i!=position)
                        ctv.setChecked(false);
                    else{
                        ctv.setChecked(true);
                        // Writes to the caller's TextView and to the shared static id immediately,
                        // before the user presses OK.
                        programText.setText(list.get(position));
                        ApprovalRecycleAdapter.etherapyProgramId = listId.get(position);
                    }
                }
            }
        });

        editDialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_NoActionBar_TranslucentDecor));
        editDialog.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        editDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        editDialog.setView(editLayout);

        // show() is called inside onCreateDialog because getButton returns null until the dialog
        // has been shown.
        dialog=editDialog.create();
        dialog.show();

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(getResources().getColor(R.color.blue_accent));

        // Checks and scrolls to the row matching the stored id. equals is used because both sides
        // are boxed values; in single-choice mode, the last matching row stays checked.
        for(int i=0;i< listId.size();i++) {
            if(ApprovalRecycleAdapter.etherapyProgramId.equals(listId.get(i))){
                lvPim.setItemChecked(i,true);
                lvPim.setSelection(i);
            }
        }

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onClick(View v) {

    }
}
