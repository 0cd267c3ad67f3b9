/*
 * Home summary screen. It first fills the counselor's name, role and picture from MainActivity
 * fields, then fetches the home numbers in HomeScreenNumbers to fill the counters, both donuts and
 * the last-sign-in footer. It also saves the companion_approvals flag that the menu later reads.
 * The fromCreate flag makes the first onResume skip a second fetch, and every later resume fetches
 * again. Taps on the alerts, inactive and donut controls go to the activity, with the tab to
 * preselect.
 */
package com.lorlavio.android.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlavio.android.R;
import com.lorlavio.android.activities.MainActivity;
import com.lorlavio.android.util.Constants;
import com.lorlavio.android.util.DonutView;
import com.lorlavio.android.util.HelperFunctions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 *
 * Fragment that displays summary number and controls the layout for counselor numbers and information
 */

public class HomeOverview extends Fragment implements View.OnClickListener {

    private TextView counselorName;
    private TextView counselorRole;
    private TextView loginCountTV;
    private TextView messageCountTV;
    private TextView alertCountTV;
    private TextView inactiveCountTV;
    private ImageView counselorPic;
    private TextView dateFooter;
    /**
     * Formats the last-login date as MM/dd/yy in the device's time zone.
     */
    private SimpleDateFormat local_time;
    /**
     * Parses the server timestamp, which has milliseconds and no zone suffix, as UTC.
     */
    private SimpleDateFormat utc_time;
    /**
     * Filled from the last successful response; both donuts use patientCount as their total.
     */
    public int dailyCount = 0, weeklyCount = 0, patientCount = 0;
    private DonutView weeklyDonut;
    private DonutView dailyDonut;
    private LinearLayout alertsBtn;
    private LinearLayout inactiveBtn;
    public MainActivity mActivity;

    /**
     * True from onCreateView until the next onPause.
     */
    private boolean fromCreate = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_home, container, false);
        mActivity = (MainActivity) getActivity();
        // Hands the header button back to the activity, because the menu fragment points it at
        // itself.
        mActivity.left_upper.setOnClickListener(mActivity);
        mActivity.right_upper.setVisibility(View.GONE);

        setupViewReferences(view);
        populateData();
        // Set before the first onResume runs, so that resume does not start a second request.
        fromCreate = true;
        // Both formatters are created before the task starts, because its onPostExecute uses them.
        local_time = new SimpleDateFormat("MM/dd/yy");
        local_time.setTimeZone(TimeZone.getDefault());
        utc_time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        utc_time.setTimeZone(TimeZone.getTimeZone("UTC"));
        new HomeScreenNumbers().execute();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared so that a return to this screen fetches fresh numbers.
        fromCreate = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!fromCreate) {
            new HomeScreenNumbers().execute();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.alertsBtn:
                mActivity.onRedPinClick();
                break;
            case R.id.inactiveBtn:
                Bundle args = new Bundle();
                // The enum ordinal is passed as "preselected" so the participants list opens on
                // that tab; reordering the enum changes which tab opens.
                args.putInt("preselected", Constants.PATIENT_LIST_BUTTONS.INACTIVE.ordinal());
                mActivity.selectPatient("participants", args);
                break;
            case R.id.dailyDonut:
                // The args declared in an earlier case can be reused because all cases share one
                // switch scope.
                args = new Bundle();
                args.putInt("preselected", Constants.PATIENT_LIST_BUTTONS.ACTIVE.ordinal());
                mActivity.selectPatient("participants", args);
                break;
            case R.id.weeklyDonut:
                args = new Bundle();
                args.putInt("preselected", Constants.PATIENT_LIST_BUTTONS.WEEKLY.ordinal());
                mActivity.selectPatient("participants", args);
                break;
        }
    }

    public void setupViewReferences(View v) {
        // Set up the references to the views
        counselorName = (TextView) v.findViewById(R.id.counselorName);
        counselorRole = (TextView) v.findViewById(R.id.counselorRole);
        inactiveCountTV = (TextView) v.findViewById(R.id.inactiveCounter);
        alertCountTV = (TextView) v.findViewById(R.id.alertsCounter);
        messageCountTV = (TextView) v.findViewById(R.id.messageCount);
        loginCountTV = (TextView) v.findViewById(R.id.loginCount);
        dateFooter = (TextView) v.findViewById(R.id.datedFooter);
        weeklyDonut = (DonutView) v.findViewById(R.id.weeklyDonut);
        dailyDonut = (DonutView) v.findViewById(R.id.dailyDonut);
        // The two donuts differ only in colour: weekly is drawn blue and daily is not.
        weeklyDonut.setIsBlue(true);
        dailyDonut.setIsBlue(false);
        alertsBtn = (LinearLayout) v.findViewById(R.id.alertsBtn);
        alertsBtn.setOnClickListener(this);
        inactiveBtn = (LinearLayout) v.findViewById(R.id.inactiveBtn);
        inactiveBtn.setOnClickListener(this);
        dailyDonut.setOnClickListener(this);
        weeklyDonut.setOnClickListener(this);

        counselorPic = (ImageView) v.findViewById(R.id.counselorPic);
    }

    public void populateData() {
        counselorName.setText(mActivity.full_name);
        counselorRole.setText(mActivity.user_role);
        // profile_picture is the bitmap the menu caches on the activity on its first resume.
        counselorPic.setImageBitmap(mActivity.profile_picture);
    }

    private class HomeScreenNumbers extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            if (result != null) {
                try {
                    // All values sit under "homescreen" and arrive as strings. The first missing
                    // key or non-numeric count throws, and fields after it keep their old values.
                    JSONObject JSONResult = result.getJSONObject("homescreen");
                    //parse JSON
                    weeklyCount = Integer.parseInt(JSONResult.getString("weekly_count"));
                    dailyCount = Integer.parseInt(JSONResult.getString("daily_count"));
                    // The key is read with a capital P, exactly as "Patient_Count".
                    patientCount = Integer.parseInt(JSONResult.getString("Patient_Count"));

                    loginCountTV.setText(JSONResult.getString("login_count"));
                    messageCountTV.setText(JSONResult.getString("message_count"));
                    alertCountTV.setText(JSONResult.getString("pin_count"));
                    inactiveCountTV.setText(JSONResult.getString("inactive_count"));
                    // Stored for the menu, which shows its approval row only when this value is
                    // "1".
                    HelperFunctions.saveValue(mActivity, "companion_approvals", JSONResult.getString("companion_approvals"));

                    // Each donut shows done out of total, for example 4 of 10 patients.
                    weeklyDonut.setDoneAndTotal(weeklyCount, patientCount);
                    dailyDonut.setDoneAndTotal(dailyCount, patientCount);

                    // Parsed as UTC and shown in local time, so a late-evening UTC login can show
                    // a different calendar day.
                    Date date = utc_time.parse(JSONResult.getString("last_login"));

                    // The local date is inserted into the last_signed_in string resource as its
                    // format argument.
                    dateFooter.setText(getString(R.string.last_signed_in, local_time.format(date)));
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                Log.i("FROMCREATE", "yes");
                String path = "https://api2.companion.example/v1/users/"
                        + HelperFunctions.getValue(getActivity(), "user_guid") + "/clinician/home";
                String response = HelperFunctions.APIRequestGET(getActivity(), path);
                return new JSONObject(response);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
