/*
 * Lets the user change four notification switches, taking over MainActivity's header while it is
 * shown. Switch states load from stored HelperFunctions values in onStart. Leaving by the back key
 * or the header's left button goes through exitSettings, where confirming starts SaveSettings and
 * the negative choice pops the back stack without saving. SaveSettings reads the switches through
 * getValues, posts them to the settings endpoint, stores values from the reply and then pops the
 * back stack. onPause cancels a running save, and onResume starts a fresh one if the last was
 * cancelled.
 */
package com.lorlavio.android.fragment;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.lorlavio.android.R;
import com.lorlavio.android.activities.MainActivity;
import com.lorlavio.android.util.HelperFunctions;

import java.util.ArrayList;

import org.json.JSONObject;

public class Settings extends Fragment implements View.OnClickListener{

    private MainActivity mActivity;
    private Switch togBeacon;
    private Switch togPins;
    private Switch togApprovals;
    private Switch togMessages;
    /**
     * True only when the stored value is "1" in any case; it shows the requests section and its
     * divider.
     */
    private boolean companionApprovals;
    private SaveSettings saveSettings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // Created unstarted here, so the isCancelled and getStatus checks in onResume and onPause
        // always have an instance.
        saveSettings = new SaveSettings();
        mActivity = ((MainActivity)getActivity());

        mActivity.title_upper.setText(mActivity.getString(R.string.settings_header));
        mActivity.left_upper.setBackground(mActivity.getDrawable(R.drawable.arrow));
        // Clicks on the header's left button are routed to this fragment's onClick.
        mActivity.left_upper.setOnClickListener(this);
        mActivity.right_upper.setVisibility(View.GONE);
        mActivity.header.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.fake_transparent));

        togPins = (Switch) view.findViewById(R.id.toggle_red_pins);
        togBeacon = (Switch) view.findViewById(R.id.toggle_beacon);
        togMessages = (Switch) view.findViewById(R.id.toggle_messages);
        togApprovals = (Switch) view.findViewById(R.id.toggle_approvals);

        companionApprovals = HelperFunctions.getValue(mActivity, "companion_approvals").equalsIgnoreCase("1");
        LinearLayout requests = (LinearLayout) view.findViewById(R.id.requests_wrapper);
        View divider = view.findViewById(R.id.requests_divider);

        if(companionApprovals){
            requests.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        } else{
            divider.setVisibility(View.GONE);
            requests.setVisibility(View.GONE);
        }

        // The view needs focus in touch mode for the key listener below to receive the back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    exitSettings();
                    // Returning true consumes the back press, so the fragment is not popped before
                    // the save dialog is answered.
                    return true;
                }
                return false;
            }
        } );
        return view;
    }

    @Override
    public void onStart(){
        super.onStart();
        // Each switch is checked only when its stored value equals "true", ignoring case.
        togPins.setChecked(HelperFunctions.getValue(mActivity, "New_Red_Pins").equalsIgnoreCase("true"));
        togBeacon.setChecked(HelperFunctions.getValue(mActivity, "Beacon_Press").equalsIgnoreCase("true"));
        togMessages.setChecked(HelperFunctions.getValue(mActivity, "Messages").equalsIgnoreCase("true"));
        togApprovals.setChecked(HelperFunctions.getValue(mActivity, "User_Approvals").equalsIgnoreCase("true"));
    }

    @Override
    public void onResume() {
        super.onResume();
        if(saveSettings.isCancelled()){
            // A new instance is needed because an AsyncTask can be executed only once.
            saveSettings = new SaveSettings();
            saveSettings.execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a save started by confirming is cancelled, so onResume runs no save the user never asked for.
        if(saveSettings != null && saveSettings.getStatus() == AsyncTask.Status.RUNNING){
            saveSettings.cancel(true);
        }
    }

    public void exitSettings(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(true)
                .setTitle(getString(R.string.settings_dialog_title))
                .setMessage(getString(R.string.settings_dialog_message))
                .setPositiveButton(getString(R.string.confirm_delete_dialog_positive_response), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A new instance is created on each confirmation for the same reason: an
                        // executed AsyncTask cannot be started again.
                        saveSettings = new SaveSettings();
                        saveSettings.execute();
                    }
                }).setNegativeButton(getString(R.string.confirm_delete_dialog_negative_response), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mActivity.getSupportFragmentManager().popBackStack();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // Order: pins, beacon, messages, approvals
    public ArrayList<Boolean> getValues(){
        // Called from SaveSettings.doInBackground, so the switch states are read on the background
        // thread.
        ArrayList<Boolean> list = new ArrayList<>();
        list.add(togPins.isChecked());
        list.add(togBeacon.isChecked());
        list.add(togMessages.isChecked());
        list.add(togApprovals.isChecked());
        return list;
    }

    @Override
    public void onClick(View v) {
        // Only the header's left button counts; any other view passed here is ignored.
        if (v.getId() == R.id.left_upper) {
            exitSettings();
        }
    }

    class SaveSettings extends AsyncTask<Void, Void, JSONObject>{

        @Override
        protected JSONObject doInBackground(Void... voids) {
            ArrayList<Boolean> list = getValues();
            JSONObject resp;
            try {
                String server = "https://api.companion.example/v1/users/" +
                        HelperFunctions.getValue(mActivity, "user_guid") +
                        "/clinician/settings";
                JSONObject set = new JSONObject();
                // The indexes follow getValues' order, and Upcoming_Appointments is always sent as
                // "true".
                set.put("New_Red_Pins", list.get(0));
                set.put("Beacon_Press", list.get(1));
                set.put("Upcoming_Appointments", "true");
                set.put("Messages", list.get(2));
                set.put("User_Approvals", list.get(3));

                // User_Approvals is saved locally before the request, so it persists even when the
                // POST fails.
                HelperFunctions.saveValue(mActivity, "User_Approvals", Boolean.toString(list.get(3)));
                resp = HelperFunctions.APIRequestPOST(mActivity, server, set, false);
            } catch (Exception e) {
                e.printStackTrace();
                resp = null;
            }
            return resp;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            try {
                // Values are taken from the reply, and Messages is stored from its New_Messages
                // key; if the reply is null or a key is missing, the exception skips the remaining
                // saves.
                HelperFunctions.saveValue(mActivity, "New_Red_Pins", Boolean.toString(jsonObject.getBoolean("New_Red_Pins")));
                HelperFunctions.saveValue(mActivity, "Beacon_Press", Boolean.toString(jsonObject.getBoolean("Beacon_Press")));
                HelperFunctions.saveValue(mActivity, "Upcoming_Appointments", "true");
                HelperFunctions.saveValue(mActivity, "Messages", Boolean.toString(jsonObject.getBoolean("New_Messages")));
            } catch (Exception ex){
                ex.printStackTrace();
            }
            // The back stack is popped whether or not saving succeeded.
            mActivity.getSupportFragmentManager().popBackStack();
        }
    }
}
