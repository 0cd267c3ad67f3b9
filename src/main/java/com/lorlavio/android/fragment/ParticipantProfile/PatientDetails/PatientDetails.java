/*
 * Displays one patient's profile for a clinician and passes the loaded data to PatientEditDetails
 * when editing starts. onCreate finds the patient in the activity's list by GUID. onCreateView
 * binds the views and starts GetPatientDetails, whose result goes through processPatientDetails on
 * the main thread and then starts GetProgram to name the selected etherapy program.
 * processPatientDetails refills the parcel lists and careModels, which onClick later reads to
 * build the edit bundle and to rebuild the level-of-care list when the show-more toggle changes.
 * The current level of care has its own labels and is kept out of that list, which is cut to two
 * entries unless the toggle is checked.
 */
package com.lorlavio.android.fragment.ParticipantProfile.PatientDetails;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lorlavio.android.R;
import com.lorlavio.android.activities.MainActivity;
import com.lorlavio.android.models.LevelOfCareModel;
import com.lorlavio.android.models.PatientInfoModels;
import com.lorlavio.android.models.PatientModel;
import com.lorlavio.android.util.HelperFunctions;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientDetails extends Fragment implements View.OnClickListener {
    private TextView tvName;
    private TextView tvUsername;
    private TextView tvTeams, tvGroups, tvPrimaryStaff, tvSupportStaff, tvPayerType, tvPayerName, currentLOC, currentDates;

    private ListView lvLevelOfCare;
    private PatientDetailsAdapter adapter;
    private MainActivity mActivity;

    private PatientModel patient;
    /**
     * Every level of care from the last response, current one included; cleared and refilled by
     * each processPatientDetails call and passed whole to the edit screen as "dates".
     */
    private ArrayList<LevelOfCareModel> careModels = new ArrayList<>();
    private ArrayList<LevelOfCareModel> careCopy = new ArrayList<>();    // past levels of care shown while the list is collapsed
    /**
     * Entry picked by HelperFunctions.findCurrent; shown in currentLOC and currentDates and
     * removed from every list given to the adapter. Stays null until the details have loaded.
     */
    private LevelOfCareModel current;

    /**
     * These lists hold the parsed server data in Parcelable form so onClick can put them straight
     * into the edit fragment's arguments.
     */
    private ArrayList<PatientInfoModels> parcelLevelOfCare = new ArrayList<>();
    private ArrayList<PatientInfoModels> parcelTeams = new ArrayList<>();
    private ArrayList<PatientInfoModels> parcelGroups = new ArrayList<>();
    private ArrayList<PatientInfoModels> parcelStaff = new ArrayList<>();
    private ArrayList<PatientInfoModels> parcelPrimaryStaff = new ArrayList<>();
    private ArrayList<PatientInfoModels> parcelPayerName = new ArrayList<>();
    private ArrayList<PatientInfoModels> parcelPayerType = new ArrayList<>();

    private ToggleButton toggleMore;
    private SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");

    private RelativeLayout rlEtherapy;
    private TextView programSpinner;

    /**
     * Program id from the details response, 0 when absent. GetProgram matches it against the
     * program options, and onClick only forwards it when it is non-zero.
     */
    int etherapy_program = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = (MainActivity) getActivity();

        // The GUID arrives as a char array and must match the key that onClick writes for
        // PatientEditDetails.
        if (getArguments() != null) {
            String patientGUID = new String(getArguments().getCharArray("patient_guid"));
            PatientModel patientObject = new PatientModel();
            patientObject.setGuid(patientGUID);
            patientObject.setId("");
            // The lookup depends on PatientModel equality treating this probe, which carries only
            // the GUID and an empty id, as equal to the stored patient.
            patient = mActivity.patients.get(mActivity.patients.indexOf(patientObject));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.patient_details, null);
        // Starting the task before the views are looked up is fine: onPostExecute runs on the main
        // thread, so it can only run after this method has returned and every field below is set.
        new GetPatientDetails().execute();

        lvLevelOfCare = (ListView) rootView.findViewById(R.id.lvLOC);
        tvName = (TextView) rootView.findViewById(R.id.patientName);
        tvUsername = (TextView) rootView.findViewById(R.id.patientUsername);
        tvTeams = (TextView) rootView.findViewById(R.id.tvTeamAnswer);
        tvGroups = (TextView) rootView.findViewById(R.id.tvGroupsAnswer);
        tvPrimaryStaff = (TextView) rootView.findViewById(R.id.tvPrimaryStaffAnswer);
        tvSupportStaff = (TextView) rootView.findViewById(R.id.tvStaffAnswer);
        tvPayerType = (TextView) rootView.findViewById(R.id.tvPayerTypeAnswer);
        tvPayerName = (TextView) rootView.findViewById(R.id.tvPayerNameAnswer);
        toggleMore = (ToggleButton) rootView.findViewById(R.id.showMore);
        currentDates = (TextView) rootView.findViewById(R.id.tvCurrentCare);
        currentLOC = (TextView) rootView.findViewById(R.id.tvCurrentLOC);

        programSpinner = (TextView) rootView.findViewById(R.id.programSpinner);
        rlEtherapy = (RelativeLayout) rootView.findViewById(R.id.rlEtherapy);

        tvName.setText(patient.getFull_name());
        tvUsername.setText(patient.getScreen_name());
        mActivity.title_upper.setText(R.string.patient_details_title);

        // The activity's header buttons are shared, so this fragment takes over their listeners
        // and visibility each time its view is built.
        mActivity.left_upper.setOnClickListener(this);
        mActivity.left_upper.setVisibility(View.VISIBLE);
        mActivity.left_upper.setBackground(mActivity.getDrawable(R.drawable.arrow));

        mActivity.right_upper.setVisibility(View.GONE);
        mActivity.right_upper_text.setText(R.string.edit_patient_details);
        mActivity.right_upper_text.setOnClickListener(this);
        mActivity.right_upper_text.setVisibility(View.VISIBLE);

        toggleMore.setOnClickListener(this);

        // On first creation careModels is still empty; the adapter set here is replaced by
        // processPatientDetails once the data arrives.
        Collections.sort(careModels);
        adapter = new PatientDetailsAdapter(getActivity(), careModels);
        lvLevelOfCare.setAdapter(adapter);

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Clears any selections an earlier edit session left in "edit_patient_info", including
        // when returning here from PatientEditDetails.
        SharedPreferences preferences = getContext().getSharedPreferences("edit_patient_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Handles the back button, the edit button and the show-more toggle.
     */
    @Override
    public void onClick(View v) {
        int viewID = v.getId();
        switch (viewID) {
            case R.id.left_upper:
                mActivity.getSupportFragmentManager().popBackStack();
                // The edit label belongs to the activity header, so it is hidden on the way back
                // or it would stay visible on the previous screen.
                mActivity.right_upper_text.setVisibility(View.GONE);
                break;
            case R.id.right_upper_text:
                char[] GUID = patient.getGuid().toCharArray();

                SharedPreferences preferences = getActivity().getSharedPreferences("edit_patient_info", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();

                // Seeds "selected" with an empty JSON array ("[]") so the edit screen starts with
                // no stored selections.
                ArrayList<PatientInfoModels> list = new ArrayList<>();
                String jsonString = new Gson().toJson(list);
                editor.putString("selected", jsonString);
                editor.commit();

                Bundle bundle = new Bundle();
                bundle.putCharArray("patient_guid", GUID);
                // The program is only passed when one is set, so the edit screen can tell "no
                // program" from program id 0 by the key being absent.
                if (etherapy_program != 0) {
                    bundle.putInt("program", etherapy_program);
                }
                bundle.putParcelableArrayList("team", parcelTeams);
                bundle.putParcelableArrayList("group", parcelGroups);
                bundle.putParcelableArrayList("PrimaryCounselor", parcelPrimaryStaff);
                bundle.putParcelableArrayList("SupportCounselor", parcelStaff);
                bundle.putParcelableArrayList("LevelOfCare", parcelLevelOfCare);
                // careModels goes to the edit screen with the current entry included, unlike the
                // lists shown here.
                bundle.putParcelableArrayList("dates", careModels);

                PatientEditDetails pedFragment = new PatientEditDetails();
                pedFragment.setArguments(bundle);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragHolder, pedFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case R.id.showMore:
                // Checked shows every past level of care; unchecked goes back to the first two
                // after sorting. With four past entries, checked lists four and unchecked lists
                // two.
                if (toggleMore.isChecked()) {
                    toggleMore.setTextColor(getResources().getColor(R.color.black_type));
                    toggleMore.setBackgroundResource(R.drawable.patient_list_button_clicked);

                    ArrayList<LevelOfCareModel> copy = new ArrayList<>();   // new list so careModels is left untouched
                    copy.addAll(careModels);
                    // remove(Object) uses equals; when current is null nothing matches and the
                    // copy keeps every entry.
                    copy.remove(current);

                    Collections.sort(copy);
                    lvLevelOfCare.setAdapter(new PatientDetailsAdapter(getActivity(), copy));
                    HelperFunctions.setListViewHeightFromChildren(lvLevelOfCare);
                } else {
                    toggleMore.setTextColor(getResources().getColor(R.color.white));
                    toggleMore.setBackgroundResource(R.drawable.patient_list_button_not_clicked);

                    ArrayList<LevelOfCareModel> copy = new ArrayList<>();   // new list so careModels is left untouched
                    copy.addAll(careModels);
                    copy.remove(current);
                    Collections.sort(copy);

                    if (copy.size() > 1){
                        // subList is only a view of copy, so it is copied into its own list before
                        // it is stored.
                        careCopy = new ArrayList<>(copy.subList(0, 2));
                    }else{
                        careCopy = new ArrayList<>(copy);
                    }
                    lvLevelOfCare.setAdapter(new PatientDetailsAdapter(getActivity(), careCopy));
                    HelperFunctions.setListViewHeightFromChildren(lvLevelOfCare);
                }
                break;
        }
    }


    /**
     * Fills the parcel lists and the views from the patientinfo response. Any JSON error, or a
     * null data from a failed request, throws into the catch below, which stops processing and
     * leaves the rest of the views as they were.
     */
    public void processPatientDetails(JSONObject data) {
        try {
            Log.i("Level_Of_Care", "now i know");

            // Clearing first keeps a repeated load from adding every entry twice.
            parcelTeams.clear();
            parcelGroups.clear();
            parcelStaff.clear();
            parcelPrimaryStaff.clear();
            parcelLevelOfCare.clear();  // to clear level of care
            careModels.clear();
            parcelPayerType.clear();
            parcelPayerName.clear();

            // getJSONArray throws when a key is missing, so all four arrays must be present or
            // nothing after this point is shown.
            JSONArray groupArray = data.getJSONArray("groups");
            JSONArray staffArray = data.getJSONArray("counselor_info");
            JSONArray levelOfCare = data.getJSONArray("care_history");   // to get level of care
            JSONArray payersInfo = data.getJSONArray("payer_info");   // to get payer info

            // A missing or zero client id hides the etherapy section.
            if (data.optInt("etherapy_client_id", 0) == 0) {
                rlEtherapy.setVisibility(View.GONE);
            } else {
                rlEtherapy.setVisibility(View.VISIBLE);
            }
            etherapy_program = data.optInt("etherapy_program", 0);

            for (int i = 0; i < groupArray.length(); ++i) {
                JSONObject tempObject = (JSONObject) groupArray.get(i);

                // Only memberships with in_group equal to 1 count; type "team" goes to teams and
                // every other type goes to groups.
                if (tempObject.getInt("in_group") == 1) {
                    if (tempObject.getString("group_type").equals("team")) {
                        parcelTeams.add(new PatientInfoModels("team", tempObject.getString("Name"), tempObject.getInt("Group_ID")));
                    } else {
                        parcelGroups.add(new PatientInfoModels("group", tempObject.getString("Name"), tempObject.getInt("Group_ID")));
                    }
                }
            }

            for (int i = 0; i < staffArray.length(); ++i) {
                JSONObject temp = (JSONObject) staffArray.get(i);

                if (temp.getBoolean("is_support_counselor")) {  // parcelStaff stores the support counselors
                    Log.i("support", temp.getString("Name") + ", " + temp.getInt("User_ID"));

                    parcelStaff.add(new PatientInfoModels("SupportCounselor", temp.getString("Name"), temp.getInt("User_ID")));
                }

                // A counselor flagged primary but not support is left out of both lists.
                if (temp.getBoolean("is_primary_counselor") && temp.getBoolean("is_support_counselor")) {  // a primary counselor must also be a support counselor
                    Log.i("primary", temp.getString("Name"));

                    parcelPrimaryStaff.add(new PatientInfoModels("PrimaryCounselor", temp.getString("Name"), temp.getInt("User_ID")));
                }
            }

            for (int j = 0; j < levelOfCare.length(); ++j) {
                JSONObject tempObject = (JSONObject) levelOfCare.get(j);
                // to get all the levels of care

                // adding level of care to the parcel for data turning
                parcelLevelOfCare.add(new PatientInfoModels("LevelOfCare", tempObject.getString("Level_Of_Care"), tempObject.getInt("ID")));

                // Each care entry needs a parseable Start_Date; End_Date may be null, which leaves
                // careEndDate null and makes the adapter show only the start date.
                Date careStartDate = HelperFunctions.parseDate((String) tempObject.get("Start_Date"), true, true, false);

                Calendar currentTime = Calendar.getInstance();
                currentTime.setTime(careStartDate);

                Date careEndDate = null;
                if (!tempObject.isNull("End_Date")) {   // End_Date can be null
                    careEndDate = HelperFunctions.parseDate((String) tempObject.get("End_Date"), true, true, false);
                }

                careModels.add(new LevelOfCareModel(tempObject.getInt("ID"), tempObject.getString("Level_Of_Care"), careStartDate, careEndDate, tempObject.getBoolean("Is_Current")));

                // careModels.get(j) is the entry just added, since the list was cleared and each
                // pass adds exactly one.
                Log.i("Level_Of_Care", careModels.get(j).getCareType() + " " + careModels.get(j).getStart() + " " + careModels.get(j).isCurrent());
            }

            // add all the payer info to the parcelable
            for (int k = 0; k < payersInfo.length(); ++k) {
                JSONObject tempObject = (JSONObject) payersInfo.get(k);

                Log.i("changeinfo", "PAYER (name, type): " + tempObject.getString("Payer_Name") + ", " + tempObject.getString("Payer_Type"));

                // check for the nulls
                String payerName = tempObject.isNull("Payer_Name") ? "" : tempObject.getString("Payer_Name");
                String payerType = tempObject.isNull("Payer_Type") ? "" : tempObject.getString("Payer_Type");
                int payerNameID = tempObject.isNull("Payer_Name_ID") ? 0 : tempObject.getInt("Payer_Name_ID");
                int payerTypeID = tempObject.isNull("Payer_Type_ID") ? 0 : tempObject.getInt("Payer_Type_ID");

                parcelPayerName.add(new PatientInfoModels("PayerName", payerName, payerNameID));
                parcelPayerType.add(new PatientInfoModels("PayerType", payerType, payerTypeID));
            }

            current = HelperFunctions.findCurrent(careModels);

            // setting the current date and LOC to the TextViews for previewing
            if (current != null){
                currentLOC.setText(current.getCareType());
                currentDates.setText(sdf.format(current.getStart()));
            }

            // Each load resets the toggle to its collapsed state so it matches the two-entry list
            // built below.
            toggleMore.setChecked(false);
            toggleMore.setTextColor(getResources().getColor(R.color.white));
            toggleMore.setBackgroundResource(R.drawable.patient_list_button_not_clicked);

            ArrayList<LevelOfCareModel> copy = new ArrayList<>();   // new list so careModels is left untouched
            copy.addAll(careModels);
            copy.remove(current);

            // The collapsed list already shows up to two past entries, so the toggle only appears
            // when there are three or more. Three past entries show the toggle; two hide it.
            if (copy.size() < 3){
                toggleMore.setVisibility(View.GONE);
            }else{
                toggleMore.setVisibility(View.VISIBLE);
            }

            Collections.sort(copy);
            if (copy.size() > 1){
                careCopy = new ArrayList<>(copy.subList(0, 2));
            }else{
                careCopy = new ArrayList<>(copy);
            }
            // A new adapter over careCopy, rather than careModels, keeps the current entry and any
            // past entries beyond two out of the list.
            lvLevelOfCare.setAdapter(new PatientDetailsAdapter(getActivity(), careCopy));
            HelperFunctions.setListViewHeightFromChildren(lvLevelOfCare);

            // set the details
            tvTeams.setText(stringFormat(parcelTeams));
            tvGroups.setText(stringFormat(parcelGroups));
            tvSupportStaff.setText(stringFormat(parcelStaff));
            tvPrimaryStaff.setText(stringFormat(parcelPrimaryStaff));
            tvPayerName.setText(stringFormat(parcelPayerName));
            tvPayerType.setText(stringFormat(parcelPayerType));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the names with ", ". A single entry is returned alone, an empty list gives "", and two
     * entries "A" and "B" build "A, B, ", which is trimmed to "A, B".
     */
    private String stringFormat(ArrayList<PatientInfoModels> array) {
        if (array.size() == 1) {
            return array.get(0).getName();
        }
        String result = "";

        for (int i = 0; i < array.size(); ++i) {
            result += array.get(i).getName() + ", ";
        }

        if (result.length() > 2) {
            return result.substring(0, result.length() - 2);
        } else {
            return result;
        }
    }

    /**
     * Returns the index of the first entry marked current. An empty list, or one with no current
     * entry, also gives 0, the same value as a match at the first position.
     */
    private int findCurrentIndex(){
        for (int i = 0; i < careModels.size(); ++i){
            if(careModels.get(i).isCurrent()){
                return i;
            }
        }
        return 0;
    }

    class GetPatientDetails extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... args) {
            String URL;
            JSONObject data = null;

            try {
                URL = "https://api.clinic-app.example/v1/users/" + HelperFunctions.getValue(mActivity,
                        "user_guid") + "/clinician/patientinfo/" + patient.getGuid();
                data = new JSONObject(HelperFunctions.APIRequestGET(mActivity, URL));

            } catch (Exception e) {
                e.printStackTrace();
            }

            return data;
        }

        @Override
        protected void onPostExecute(JSONObject data) {
            super.onPostExecute(data);
            // The error toast does not stop processing: processPatientDetails still runs, and a
            // null argument falls into its catch.
            if (data == null)
                Toast.makeText(mActivity, mActivity.getString(R.string.server_error), Toast.LENGTH_LONG).show();
            processPatientDetails(data);
            // GetProgram starts only after processPatientDetails has set etherapy_program, which
            // its name lookup depends on.
            new GetProgram().execute();
        }
    }

    class GetProgram extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... args) {
            String URL;
            JSONObject data = null;

            try {
                URL = "https://api.clinic-app.example/v1/users/" + HelperFunctions.getValue(mActivity,
                        "user_guid") + "/clinician/etherapyinfo";
                data = new JSONObject(HelperFunctions.APIRequestGET(mActivity, URL));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return data;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            // Program names are only looked up when the etherapyinfo response has a non-zero
            // etherapy_client_id.
            if (result != null && result.optInt("etherapy_client_id", 0) != 0) {
                JSONArray programOptions = result.optJSONArray("program_options");
                int defaultProgram = result.optInt("default_program", -1);
                if (programOptions != null) {
                    for (int i = 0; i < programOptions.length(); i++) {
                        JSONObject program = (JSONObject) programOptions.opt(i);
                        try {
                            int programId = program.getInt("Etherapy_Program_ID");
                            // With no program set, each option writes "No Program". Otherwise only
                            // the option whose id matches writes its Value, and when no option
                            // matches the label keeps its old text.
                            if (etherapy_program == 0) {
                                programSpinner.setText("No Program");
                            } else if (programId == etherapy_program) {
                                programSpinner.setText(program.getString("Value"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
