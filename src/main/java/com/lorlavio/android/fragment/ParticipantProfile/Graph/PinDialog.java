/*
 * Shows a list of pins in a dialog with a close button. newInstance puts the pin list into the
 * fragment arguments, and onCreateDialog reads it back, builds the layout, attaches a PinAdapter
 * and returns the AlertDialog without showing it, leaving that to the DialogFragment.
 */
package com.lorlavio.android.fragment.ParticipantProfile.Graph;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlavio.android.R;
import com.lorlavio.android.util.DataPointPin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class PinDialog extends DialogFragment {

    AlertDialog.Builder builder;
    View pinLayout;
    Button close;
    TextView pinDate, pinType;
    ArrayList<DataPointPin> pins;
    AlertDialog dialog;
    ListView lvPin;
    PinAdapter pinAdapter;
    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy - hh:mm a");

    /**
     * pins must be non-null, because PinAdapter calls size() on it as soon as the list is laid
     * out. They go in the arguments, which the system keeps when it makes the dialog again.
     */
    public static PinDialog newInstance(ArrayList<DataPointPin> pins) {
        PinDialog d = new PinDialog();
        Bundle args = new Bundle();
        args.putSerializable("pins", pins);
        d.setArguments(args);
        return d;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        if (dialog == null) {
            super.setShowsDialog(true);
        }
        // Requires creation through newInstance, since the arguments are read here with no check;
        // the cast from Serializable is unchecked.
        pins = (ArrayList<DataPointPin>) getArguments().getSerializable("pins");
        builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                android.R.style.Theme_Holo_Light_NoActionBar_TranslucentDecor));

        pinLayout = LayoutInflater.from(getActivity()).inflate(R.layout.pin_dialog, null);

        lvPin = (ListView) pinLayout.findViewById(R.id.lvPin);
        close = (Button) pinLayout.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels the field set below, which is assigned before the dialog can be shown
                // and clicked.
                dialog.cancel();
            }
        });

        pinAdapter = new PinAdapter(getActivity(), pins);
        lvPin.setAdapter(pinAdapter);

        builder.setView(pinLayout);
        dialog = builder.create();

        // Unlike GraphDialog, the dialog is not shown here; the fragment shows it after this
        // returns.
        return dialog;
    }
}
