/*
 * Dialog that lets the user open the patient edit screen right away or close the dialog.
 * onCreateDialog reads "guid" from its arguments, inflates the approval layout and wires its three
 * buttons. "Now" replaces the content of fragHolder in the host MainActivity with
 * PatientEditDetails, passing guid together with screen_name and full_name taken from the
 * arguments, and adds that change to the back stack. "Later" dismisses the dialog and "close"
 * cancels it.
 */
package com.lorlavio.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.lorlavio.android.R;
import com.lorlavio.android.activities.MainActivity;
import com.lorlavio.android.fragment.ParticipantProfile.PatientDetails.PatientEditDetails;
import com.lorlavio.android.models.ApprovalModel;

public class ApprovalDialog extends DialogFragment {
	//dialog variables
	private AlertDialog dialog;
	private View approvalLayout;
    private AlertDialog.Builder approvalBuilder;

	//approval variables
	private String guid;
    /**
     * Set by newInstance; not read anywhere in this class.
     */
    private ApprovalModel appr;
	private MainActivity mActivity;
	private Button later, now, close;

	/**
	 * The activity and model are held as plain fields, which stay null if the framework recreates
	 * the fragment, so the dialog takes the names from its arguments and the activity from its
	 * host. The context must be a MainActivity, or the cast throws.
	 */
	public static ApprovalDialog newInstance(Context context, ApprovalModel appr) {
        ApprovalDialog myFragment = new ApprovalDialog();
        myFragment.mActivity = (MainActivity) context;
        myFragment.appr = appr;
		return myFragment;
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
	    super.onCreateDialog(savedInstanceState);
	    // The dialog field is null on first creation, so showing as a dialog is switched on then.
	    if (dialog == null) {
		    super.setShowsDialog(true);
        }

	    mActivity = (MainActivity) getActivity();
	    // get the arguments passed to the fragment
	    if (getArguments() != null) {
		    guid = getArguments().getString("guid");
		    Log.i("GUID", "wat " + guid);
        }

		// setting up the dialog
	    approvalBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_NoActionBar_TranslucentDecor));
	    // Inflated with no parent because AlertDialog.Builder.setView attaches the view itself.
	    approvalLayout = LayoutInflater.from(getActivity()).inflate(R.layout.approval_dialog, null);

        close = (Button) approvalLayout.findViewById(R.id.close);
        now = (Button) approvalLayout.findViewById(R.id.enterPatientInfoNow);
	    later = (Button) approvalLayout.findViewById(R.id.enterPatientInfoLater);

	    now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PatientEditDetails fragment = new PatientEditDetails();
                Bundle bundle = new Bundle();
                // screen_name and full_name are read from the arguments at click time, while guid
                // was read once in onCreateDialog.
                bundle.putString("screen_name", getArguments().getString("screen_name"));
                bundle.putString("full_name", getArguments().getString("full_name"));
                bundle.putString("guid", guid);
                fragment.setArguments(bundle);
                // Uses the host's support fragment manager, which holds fragHolder, and not this
                // dialog's own manager.
                FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragHolder, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
                // The dialog field is assigned at the end of onCreateDialog; clicks only happen
                // after the dialog is shown, so it is set by then.
                dialog.dismiss();
            }
        });

        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel also notifies cancel listeners, which this DialogFragment is, whereas
                // later only dismisses.
                dialog.cancel();
            }
        });


        approvalBuilder.setView(approvalLayout);
        dialog = approvalBuilder.create();
        return dialog;
    }
}
