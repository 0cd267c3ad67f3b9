/*
 * Edits one patient's clinical assignments: teams, groups, primary and support counselors, payer
 * name and type, levels of care and an e-therapy program. The arguments pick the mode. Normal mode
 * finds the patient in the activity's list by GUID and takes the current assignments from the
 * arguments. Approval mode gets only a GUID and names, and rebuilds the assigned teams from the
 * server. GetAllPatientDetails fetches the editable options, and processDetails fills the option
 * lists, the program spinner and the level-of-care list. Picker choices are read back from the
 * "edit_patient_info" preferences, as a JSON list under "selected" plus a boolean per item key; on
 * save, PutPatientData turns them into add and remove lists and sends them as one PUT.
 */
package com.lorlavio.android.fragment.ParticipantProfile.PatientDetails;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlavio.android.R;
import com.lorlavio.android.activities.MainActivity;
import com.lorlavio.android.models.LevelOfCareModel;
import com.lorlavio.android.models.PatientInfoModels;
import com.lorlavio.android.models.PatientModel;
import com.lorlavio.android.util.HelperFunctions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles both the view taps and the program spinner. onItemSelected maps a spinner position to a
 * program ID through etherapy_programs, which processDetails keeps index-aligned with programs.
 */
public class PatientEditDetails extends Fragment implements View.OnClickListener,AdapterView.OnItemSelectedListener {
    /**
     * Set in onCreate. The title bar views, the patients list and the fragment managers all come
     * from this activity.
     */
    private MainActivity mActivity;
    private ProgressDialog progress;
    private TextView tvName, tvUsername, tvTeams, tvGroups, tvPrimaryStaff, tvSupportStaff, tvPayerType, tvPayerName, tvCurrentCareType, tvCurrentStart, tvCare;
    private Button addLOC;
    private ListView lvLOC;
    /**
     * The parcel lists hold what the patient has now, as passed in the arguments. Saving compares
     * the ticked items against them so that only real changes are added.
     */
    private ArrayList<PatientInfoModels> parcelTeams = new ArrayList<>();
    private ArrayList<PatientInfoModels> parcelGroups = new ArrayList<>();
    private ArrayList<PatientInfoModels> parcelStaff = new ArrayList<>();
    private ArrayList<PatientInfoModels> parcelLevelOfCare = new ArrayList<>();
    private ArrayList<PatientInfoModels> parcelPrimaryStaff = new ArrayList<>();
    /**
     * The patient's present payer name and type. processDetails fills them from entries with
     * Current_Value true, and they serve both as the dialogs' preselection and as the baseline on
     * save.
     */
    private ArrayList<PatientInfoModels> currentPayerName = new ArrayList<>();
    private ArrayList<PatientInfoModels> currentPayerType = new ArrayList<>();
    /**
     * Full option lists shown in the pickers. processDetails clears and refills all of them on
     * every fetch.
     */
    private ArrayList<PatientInfoModels> teams = new ArrayList<>(),groups = new ArrayList<>(), supportStaff = new ArrayList<>(), primaryStaff = new ArrayList<>(), payerType = new ArrayList<>(), payerName = new ArrayList<>(),  levelOfCare = new ArrayList<>();
    /**
     * locFull is the level-of-care history from the "dates" argument; tempLOC is seeded with a
     * copy of it only while it is still empty.
     */
    private ArrayList<LevelOfCareModel>  locFull = new ArrayList<>(), tempLOC = new ArrayList<>();
    /**
     * IDs of level-of-care rows to delete. The list adapter receives this same list, and
     * PutPatientData sends its contents as remove_care_ids.
     */
    private ArrayList<Integer> removeLOC = new ArrayList<>();
    private SharedPreferences.Editor editor;
    private SharedPreferences sharedPreferences;
    /**
     * The row shown in the separate current care type and start fields rather than in the list. It
     * can be replaced by a new row with ID -1 when the care type is changed.
     */
    private LevelOfCareModel current;
    private String approvalGuid, fullName, screenName;
    private PatientEditLocAdapter adapter;
    private PatientModel patient;
    /**
     * True when the arguments carry "guid"; every URL then uses approvalGuid instead of the
     * patient's GUID.
     */
    private boolean approval = false;
    private Spinner programSpinner;
    ArrayAdapter<String> dataAdapter;
    /**
     * programs backs the spinner, and etherapy_programs holds the matching JSON objects at the
     * same indexes, so a spinner position also indexes etherapy_programs.
     */
    private List<String> programs = new ArrayList<String>();
    private ArrayList etherapy_programs = new ArrayList();
    /**
     * Selected program ID, where 0 means no program. It is seeded from the "program" argument,
     * then updated by GetPatientDetails and by spinner selections.
     */
    private int etherapy_program = 0;


    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The cast requires the host to be MainActivity, since its fields are used throughout. Any
        // other host throws ClassCastException here.
        mActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.patient_edit_details, null);
        if(getArguments()!=null) {
            etherapy_program = getArguments().getInt("program", 0);
            // An absent "guid" means normal mode. Normal mode needs "patient_guid" as a char array
            // plus the assignment lists.
            if (getArguments().getString("guid") == null) {
                String guid = new String(getArguments().getCharArray("patient_guid"));
                parcelTeams = getArguments().getParcelableArrayList("team");
                parcelGroups = getArguments().getParcelableArrayList("group");
                parcelPrimaryStaff = getArguments().getParcelableArrayList("PrimaryCounselor");
                parcelStaff = getArguments().getParcelableArrayList("SupportCounselor");
                parcelLevelOfCare = getArguments().getParcelableArrayList("LevelOfCare");
                locFull = getArguments().getParcelableArrayList("dates");
                // The lookup goes through indexOf, so the match follows PatientModel's equals on a
                // probe that carries only the GUID and an empty ID.
                PatientModel probe = new PatientModel();
                probe.setGuid(guid);
                probe.setId("");
                patient = mActivity.patients.get(mActivity.patients.indexOf(probe));
            } else {
                approval = true;
                approvalGuid = getArguments().getString("guid");
                fullName = getArguments().getString("full_name");
                screenName = getArguments().getString("screen_name");

            }
        }
        // Only when no program came in the arguments is the patient record fetched, solely to
        // learn its current program.
        if(etherapy_program==0)
            new GetPatientDetails().execute();

        // Fills tempLOC only the first time, so a recreated view does not append the history a
        // second time.
        if(tempLOC.size()==0)
            tempLOC.addAll(locFull);

        sharedPreferences = getActivity().getSharedPreferences("edit_patient_info", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // Not cancelable. GetAllPatientDetails shows it, and it is dismissed when processing ends
        // or fails.
        progress = new ProgressDialog(getContext());
        progress.setMessage("Loading User Data");
        progress.setCancelable(false);

        tvName = (TextView) v.findViewById(R.id.patientName);
        tvUsername = (TextView) v.findViewById(R.id.patientUsername);
        // In approval mode there is no PatientModel, so the names come from the arguments.
        if(patient==null){
            tvName.setText(fullName);
            tvUsername.setText(screenName);
        }
        else{
            tvName.setText(patient.getFull_name());
            tvUsername.setText(patient.getScreen_name());
        }

        tvTeams = (TextView) v.findViewById(R.id.tvTeams);
        tvGroups = (TextView) v.findViewById(R.id.tvGroups);
        tvPrimaryStaff = (TextView) v.findViewById(R.id.tvPrimaryStaff);
        tvSupportStaff = (TextView) v.findViewById(R.id.tvSupportStaff);
        tvPayerType = (TextView) v.findViewById(R.id.tvPayerType);
        tvPayerName = (TextView) v.findViewById(R.id.tvPayerName);
        addLOC = (Button)v.findViewById(R.id.btnAddLOC);
        lvLOC = (ListView)v.findViewById(R.id.lvLOC);
        tvCurrentCareType = (TextView)v.findViewById(R.id.tvCurrentCareType);
        tvCurrentStart = (TextView)v.findViewById(R.id.tvCurrentStart);
        LinearLayout rlClinical = (LinearLayout)v.findViewById(R.id.rlClinical);
        programSpinner = (Spinner) v.findViewById(R.id.programSpinner);

        // Both the back arrow and the save text route to this fragment's onClick.
        mActivity.title_upper.setText(getResources().getString(R.string.patient_details_title));
        mActivity.left_upper.setOnClickListener(this);
        mActivity.left_upper.setVisibility(View.VISIBLE);
        mActivity.left_upper.setBackground(mActivity.getDrawable(R.drawable.arrow));
        mActivity.right_upper.setVisibility(View.GONE);
        mActivity.right_upper_text.setText(R.string.save_patient_details);
        mActivity.right_upper_text.setOnClickListener(this);
        mActivity.right_upper_text.setVisibility(View.VISIBLE);

        tvTeams.setOnClickListener(this);
        tvGroups.setOnClickListener(this);
        tvPrimaryStaff.setOnClickListener(this);
        tvSupportStaff.setOnClickListener(this);
        tvPayerType.setOnClickListener(this);
        tvPayerName.setOnClickListener(this);
        addLOC.setOnClickListener(this);
        tvCurrentCareType.setOnClickListener(this);
        tvCurrentStart.setOnClickListener(this);
        programSpinner.setOnItemSelectedListener(this);
        // The adapter wraps the programs list itself, so processDetails can refill that list and
        // then call notifyDataSetChanged.
        dataAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, programs);
        dataAdapter.setDropDownViewResource(R.layout.program_spinner);
        programSpinner.setAdapter(dataAdapter);


        // The current row is picked out of locFull. processDetails later removes it from the list
        // copy so that it appears only in these two fields.
        current = HelperFunctions.findCurrent(locFull);
        if(current!=null) {
            if(current.getCareType().equals("")){
                tvCurrentCareType.setText(R.string.spinner_cover_select_one);
            }
            else {
                tvCurrentCareType.setText(current.getCareType());
            }
            // The pattern gives a full month name, a two-digit day and a four-digit year.
            SimpleDateFormat spf = new SimpleDateFormat("MMMM dd, yyyy");
            tvCurrentStart.setText(spf.format(current.getStart()));
        }
        else{
            tvCurrentCareType.setText(R.string.spinner_cover_select_one);
            tvCurrentStart.setText(R.string.spinner_cover_select_one);
        }
        // Added after the initial setText calls, so those do not reach current, which may be null.
        // Any later text set on the field, from the level dialog or from the care-type branch, is
        // copied into whichever row current points to at that moment.
        tvCurrentCareType.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                current.setCareType(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Runs on each view creation, and processDetails rebuilds every option list from its
        // answer.
        new GetAllPatientDetails().execute();



        return v;
    }

    @Override
    public void onClick(View view) {

        // Same display pattern as the current start field in onCreateView.
        final SimpleDateFormat spf = new SimpleDateFormat("MMMM dd, yyyy");
        // Used only on the leave path, where these preferences are cleared.
        SharedPreferences.Editor spinnerEditor = mActivity.getSharedPreferences("spinner", Context.MODE_PRIVATE).edit();
        switch (view.getId()) {
            // Each picker receives the full option list, the assigned list, the text view to
            // update and a title resource.
            case R.id.tvTeams:
                PatientEditDialog.newInstance(teams, parcelTeams, 0, tvTeams, R.string.edit_teams).show(this.mActivity.getFragmentManager(), "dialog");
                mActivity.getSupportFragmentManager().executePendingTransactions();
                break;
            case R.id.tvGroups:
                PatientEditDialog.newInstance(groups, parcelGroups, 0, tvGroups, R.string.edit_groups).show(this.mActivity.getFragmentManager(), "dialog");
                getFragmentManager().executePendingTransactions();
                break;
            case R.id.tvPrimaryStaff:
                // Primary counselor candidates are the counselors flagged is_support_counselor.
                // Support counselors that are ticked but not yet assigned are added to them,
                // copied as PrimaryCounselor entries.
                ArrayList<PatientInfoModels> candidates = new ArrayList<>();
                candidates.addAll(primaryStaff);
                String stringData3 = sharedPreferences.getString("selected", "[]");
                Gson gson3 = new Gson();
                Type type3 = new TypeToken<ArrayList<PatientInfoModels>>() {
                }.getType();
                ArrayList<PatientInfoModels> selected = gson3.fromJson(stringData3, type3);
                // A missing "selected" (as in approval mode) reads as an empty JSON list.
                for (int i = 0; i < selected.size(); i++) {
                    if (selected.get(i).getIsA().equals("SupportCounselor")) {
                        // Keys follow the form "<isA> <id> 0", for example "SupportCounselor 12
                        // 0", the same form PutPatientData reads.
                        String key = selected.get(i).getIsA() + " " + selected.get(i).getId() + " " + 0;
                        if (sharedPreferences.getBoolean(key, false) && !parcelStaff.contains(selected.get(i)))
                            candidates.add(new PatientInfoModels("PrimaryCounselor", selected.get(i).getName(), selected.get(i).getId()));
                    }
                }
                PatientEditDialog.newInstance(candidates, parcelPrimaryStaff, 0, tvPrimaryStaff, R.string.edit_primary_counselor).show(this.mActivity.getFragmentManager(), "dialog");
                getFragmentManager().executePendingTransactions();
                break;
            case R.id.tvSupportStaff:
                PatientEditDialog.newInstance(supportStaff, parcelStaff, 0, tvSupportStaff, R.string.edit_support_counselor).show(this.mActivity.getFragmentManager(), "dialog");
                getFragmentManager().executePendingTransactions();
                break;
            case R.id.tvPayerType:
                PatientEditDialog.newInstance(payerType, currentPayerType, 0, tvPayerType, R.string.edit_payer_types).show(this.mActivity.getFragmentManager(), "dialog");
                getFragmentManager().executePendingTransactions();
                break;
            case R.id.tvPayerName:
                PatientEditDialog.newInstance(payerName, currentPayerName, 0, tvPayerName, R.string.edit_payer_name).show(this.mActivity.getFragmentManager(), "dialog");
                getFragmentManager().executePendingTransactions();
                break;
            case R.id.btnAddLOC:
                ArrayList<LevelOfCareModel> rows = new ArrayList<>();
                // The adapter is rebuilt from its current rows plus one blank row with ID -1. That
                // row is marked changed so that it is sent on save. adapter is null while the edit
                // details have not loaded, and then there are no rows yet.
                for(int x = 0;adapter!=null && x<adapter.getCount();x++){
                    rows.add((LevelOfCareModel) adapter.getItem(x));
                }
                LevelOfCareModel blankRow = new LevelOfCareModel(-1, "", null, null, false);
                blankRow.setChanged(true);
                rows.add(blankRow);
                adapter = new PatientEditLocAdapter(getContext(), levelOfCare, rows, removeLOC);
                lvLOC.setAdapter(adapter);
                HelperFunctions.setListViewHeightFromChildren(lvLOC);
                break;
            // Changing the care type closes the current row: it is marked changed and no longer
            // current, and its end is set to now. A new current row with ID -1 takes over the old
            // type and start. The dialog's later choice reaches the new row through the text
            // watcher.
            case R.id.tvCurrentCareType:
                if(current!=null) {
                    String type = current.getCareType();
                    ArrayList<PatientInfoModels> curr = new ArrayList<>();
                    curr.add(new PatientInfoModels("LevelOfCare", current.getCareType(), current.getLocID()));
                    PatientEditDialog.newInstance(levelOfCare, curr, -1, tvCurrentCareType, R.string.edit_level_of_care).show(this.mActivity.getFragmentManager(), "dialog");
                    getFragmentManager().executePendingTransactions();
                    current.setChanged(true);
                    current.setCurrent(false);
                    current.setEnd(Calendar.getInstance().getTime());
                    current = new LevelOfCareModel(-1, type, current.getStart(), null, true);
                    current.setChanged(true);
                    adapter = new PatientEditLocAdapter(getContext(), levelOfCare, locFull, removeLOC);
                    lvLOC.setAdapter(adapter);
                    HelperFunctions.setListViewHeightFromChildren(lvLOC);
                    // This setText also fires the watcher, which writes the same type into the new
                    // row.
                    tvCurrentCareType.setText(current.getCareType());
                    tvCurrentStart.setText(spf.format(current.getStart()));
                }
                else{
                    // With no current row, a blank one is created so the text watcher and the date
                    // picker have a target. The level options were loaded with the screen.
                    current = new LevelOfCareModel(-1,"",null,null,true);
                    PatientEditDialog.newInstance(levelOfCare, new ArrayList<PatientInfoModels>(), -1, tvCurrentCareType, R.string.edit_level_of_care).show(this.mActivity.getFragmentManager(), "dialog");
                    getFragmentManager().executePendingTransactions();
                }
                break;
            // The picker opens on the current row's start, or on today when there is no current
            // row. In that case a blank current row is created so the dismiss listener has a
            // target.
            case R.id.tvCurrentStart:
                Date pickerStart = Calendar.getInstance().getTime();
                if(current!=null)
                    pickerStart = current.getStart();
                else
                    current = new LevelOfCareModel(-1,"",null,null,true);
                final PatientEditLocAdapter.DatePickerDialog dpd = PatientEditLocAdapter.DatePickerDialog.newInstance(pickerStart);
                dpd.show(this.mActivity.getSupportFragmentManager(), "Pick a Date");
                // Runs the pending show at once so that getDialog() returns the dialog before the
                // dismiss listener is attached.
                mActivity.getSupportFragmentManager().executePendingTransactions();
                dpd.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Any dismissal writes the picker's date into current, marks it changed
                        // and refreshes the shown start.
                        SimpleDateFormat spf = new SimpleDateFormat("MMMM dd, yyyy");
                        current.setStart(dpd.getDate());
                        current.setChanged(true);
                        tvCurrentStart.setText(spf.format(current.getStart()));
                    }
                });
                break;
            case R.id.right_upper_text:


                // The ticked state lives in separate boolean keys. This list only names the items
                // that PutPatientData must inspect.
                String stringData = sharedPreferences.getString("selected", "[]");
                Gson gson2 = new Gson();
                Type type2 = new TypeToken<ArrayList<PatientInfoModels>>() {
                }.getType();

                ArrayList<PatientInfoModels> selectedItems = gson2.fromJson(stringData, type2);

                // Only rows flagged changed are sent, so unchanged history rows stay out of the
                // request.
                ArrayList<LevelOfCareModel> passCareModel = new ArrayList<>();
                if (adapter != null) {
                    for (int i = 0; i < adapter.getCount(); i++) {
                        if (((LevelOfCareModel) adapter.getItem(i)).isChanged()) {
                            passCareModel.add((LevelOfCareModel) adapter.getItem(i));
                        }
                    }
                }
                if(current!=null && current.isChanged())
                    passCareModel.add(current);
                // The task tells by a toast, once the request is done, whether it was saved.
                new PutPatientData(selectedItems, passCareModel).execute();
                // after saving, leave the screen the same way as the back button
            case R.id.left_upper:
                // This leave path also runs after a save. The save task already holds its lists as
                // arguments, and these writes leave the boolean tick keys untouched.
                spinnerEditor.clear();
                spinnerEditor.commit();
                mActivity.getSupportFragmentManager().popBackStack();
                mActivity.right_upper_text.setVisibility(View.GONE);
                Gson gson = new Gson();
                // Stores an empty JSON list, so a later read of "selected" parses to an empty
                // list.
                String emptyJson = gson.toJson(new ArrayList<PatientInfoModels>());
                editor.putString("selected", emptyJson);
                editor.putBoolean("filled", false);
                editor.apply();
                break;
        }

    }

    /**
     * Loads the patient record only to read its etherapy_program. The rest of the answer is
     * ignored.
     */
    class GetPatientDetails extends AsyncTask<Void, Void, String>{
        @Override
        protected void onPreExecute(){
            super.onPreExecute();

        }
        @Override
        protected String doInBackground(Void... voids) {
            try{
                String resultFromInternet;
                String url;
                // Both URLs start from the signed-in user's stored GUID. Approval mode uses
                // approvalGuid, and normal mode uses the patient's GUID.
                if(approval){
                    url = "https://api.companion.example/v1/users/" + HelperFunctions.getValue(mActivity, "user_guid") + "/clinician/patientinfo/" + approvalGuid;
                }
                else {
                    url = "https://api.companion.example/v1/users/" + HelperFunctions.getValue(mActivity, "user_guid") + "/clinician/patientinfo/" + patient.getGuid();
                }
                resultFromInternet = HelperFunctions.APIRequestGET(mActivity, url);
                return resultFromInternet;
            }
            catch(Exception e){
                e.printStackTrace();
                return null;
            }
        }
        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            try{
                // A null result makes the JSONObject constructor throw. The catch absorbs it and
                // leaves etherapy_program unchanged.
                JSONObject reader = new JSONObject(result);
                // A missing field reads as 0, meaning no program.
                etherapy_program = reader.optInt("etherapy_program",0);

            }
            catch (Exception e){
                e.printStackTrace();
                progress.dismiss();
            }
        }
    }

    /**
     * Loads the "/edit" view of the patient, which carries the option lists, the assigned flags
     * and the programs. processDetails applies it on the main thread.
     */
    class GetAllPatientDetails extends AsyncTask<Void, Void, String>{
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            // Shown on the main thread before the request. Every path that ends this task
            // dismisses it again.
            progress.show();
        }
        @Override
        protected String doInBackground(Void... voids) {
            try{
                String resultFromInternet;
                String url;
                if(approval){
                    url = "https://api.companion.example/v1/users/" + HelperFunctions.getValue(mActivity, "user_guid") + "/clinician/patientinfo/" + approvalGuid + "/edit";
                }
                else{
                    url = "https://api.companion.example/v1/users/" + HelperFunctions.getValue(mActivity, "user_guid") + "/clinician/patientinfo/" + patient.getGuid() + "/edit";
                }
                resultFromInternet = HelperFunctions.APIRequestGET(mActivity, url);

                return resultFromInternet;
            }
            catch(Exception e){
                e.printStackTrace();
                progress.dismiss();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            try{
                JSONObject reader = new JSONObject(result);
                processDetails(reader);

            }
            catch (Exception e){
                e.printStackTrace();
                progress.dismiss();
            }
        }
    }

    /**
     * Each required array comes from getJSONArray, which throws when its key is missing. The catch
     * then dismisses the progress dialog, and nothing after the failing read is filled. A missing
     * etherapy_programs throws before any list is cleared.
     */
    public void processDetails(JSONObject reader){
        JSONArray groupsJSON, counselorInfoJSON, payerNameJSON, payerTypeJSON, levelOfCareJSON,etherapy_programs_json;
        try{
            etherapy_programs_json = reader.getJSONArray("etherapy_programs");
            // These lists are emptied so that each fetch rebuilds them from the response.
            teams.clear();
            groups.clear();
            supportStaff.clear();
            primaryStaff.clear();
            payerName.clear();
            payerType.clear();
            levelOfCare.clear();
            programs.clear();
            etherapy_programs.clear();
            currentPayerName.clear();
            currentPayerType.clear();
            // In approval mode no assigned teams came in the arguments, so they are rebuilt from
            // the in_group flags further down.
            if (approval)
                parcelTeams.clear();
            groupsJSON = reader.getJSONArray("groups");
            counselorInfoJSON = reader.getJSONArray("counselor_info");
            payerNameJSON = reader.getJSONArray("payer_names");
            payerTypeJSON = reader.getJSONArray("payer_types");
            levelOfCareJSON = reader.getJSONArray("levels_of_care");

            // The default program is pulled to the front and "No Program" goes second; without a
            // match, "No Program" is first. For example, with entries A (3), B (5) and C (7) and a
            // default of 5, programs becomes B, No Program, A, C, and the placeholder has ID 0.
            int default_program = reader.optInt("default_program",0);
            int temp_size = etherapy_programs_json.length();
            JSONObject default_p = null;
            for(int x=0;x<temp_size;x++){
                JSONObject item = (JSONObject) etherapy_programs_json.get(x);
                if(item.getInt("Etherapy_Program_ID")==default_program){
                    default_p = item;
                }else {
                    programs.add(item.getString("Value"));
                    etherapy_programs.add(item);
                }
            }

            if(default_p!=null){
                programs.add(0,default_p.getString("Value"));
                etherapy_programs.add(0, default_p);
                programs.add(1,"No Program");
                // The placeholder carries ID 0, so choosing "No Program" sets etherapy_program to
                // 0.
                JSONObject placeholder = new JSONObject();
                placeholder.put("Etherapy_Program_ID",0);
                placeholder.put("Value","No Program");
                etherapy_programs.add(1,placeholder);
            } else{
                programs.add(0,"No Program");
                JSONObject placeholder = new JSONObject();
                placeholder.put("Etherapy_Program_ID",0);
                placeholder.put("Value","No Program");
                etherapy_programs.add(0,placeholder);
            }
            dataAdapter.notifyDataSetChanged();

            // Selects the entry whose ID matches the patient's program. When the program is 0, no
            // selection is made here, and onItemSelected stores the ID of whatever position the
            // spinner reports.
            for(int x=0;x<etherapy_programs.size();x++){
                JSONObject item = (JSONObject) etherapy_programs.get(x);
                if(etherapy_program!=0 && item.getInt("Etherapy_Program_ID")==etherapy_program) {
                    programSpinner.setSelection(x);
                }
            }

            for (int i = 0; i < groupsJSON.length(); i++) {
                JSONObject item = (JSONObject) groupsJSON.get(i);
                // Entries typed "team" feed the team picker, and every other group_type feeds the
                // group picker.
                if (item.getString("group_type").equals("team")) {
                    teams.add(new PatientInfoModels("team", item.getString("Name"), item.getInt("Group_ID")));
                    if (approval)
                        if (item.getInt("in_group") == 1)
                            parcelTeams.add(new PatientInfoModels("team", item.getString("Name"), item.getInt("Group_ID")));
                } else {
                    groups.add((new PatientInfoModels("group", item.getString("Name"), item.getInt("Group_ID"))));
                }


            }
            // Every counselor is a support option. Those flagged is_support_counselor are also
            // primary options.
            for (int i = 0; i < counselorInfoJSON.length(); i++) {
                JSONObject item = (JSONObject) counselorInfoJSON.get(i);
                supportStaff.add((new PatientInfoModels("SupportCounselor", item.getString("Name"), item.getInt("User_ID"))));
                if(item.getBoolean("is_support_counselor")) {
                    primaryStaff.add(new PatientInfoModels("PrimaryCounselor", item.getString("Name"), item.getInt("User_ID")));
                }

            }
            for (int i = 0; i < levelOfCareJSON.length(); i++) {
                JSONObject item = (JSONObject) levelOfCareJSON.get(i);
                levelOfCare.add((new PatientInfoModels("LevelOfCare", item.getString("Level_Of_Care"), item.getInt("ID"))));
            }
            // Current_Value marks the patient's present payer. That entry is added both to the
            // options and to the baseline list.
            for (int i = 0; i < payerNameJSON.length(); i++) {
                JSONObject item = (JSONObject) payerNameJSON.get(i);
                payerName.add((new PatientInfoModels("PayerName", item.getString("Payer_Name"), item.getInt("Payer_Name_ID"))));
                if(item.getBoolean("Current_Value")) {
                    Log.i("PAYERNAME", "test " + item.getString("Payer_Name"));
                    currentPayerName.add(new PatientInfoModels("PayerName", item.getString("Payer_Name"), item.getInt("Payer_Name_ID")));
                }
            }
            for (int i = 0; i < payerTypeJSON.length(); i++) {
                JSONObject item = (JSONObject) payerTypeJSON.get(i);
                payerType.add((new PatientInfoModels("PayerType", item.getString("Payer_Name"), item.getInt("Payer_Type_ID"))));
                if(item.getBoolean("Current_Value"))
                    currentPayerType.add(new PatientInfoModels("PayerType", item.getString("Payer_Name"), item.getInt("Payer_Type_ID")));
            }
            HelperFunctions.setTextViewTitles(tvTeams, parcelTeams, "team");
            HelperFunctions.setTextViewTitles(tvGroups, parcelGroups, "group");
            HelperFunctions.setTextViewTitles(tvPrimaryStaff, parcelPrimaryStaff, "PrimaryCounselor");
            HelperFunctions.setTextViewTitles(tvSupportStaff, parcelStaff, "");
            HelperFunctions.setTextViewTitles(tvPayerName, currentPayerName, "PayerName");
            HelperFunctions.setTextViewTitles(tvPayerType, currentPayerType, "PayerType");
            // The list shows the history without the current row, sorted by LevelOfCareModel's own
            // ordering. remove relies on equals to find current.
            ArrayList<LevelOfCareModel> temp = new ArrayList<>();
            temp.addAll(locFull);
            temp.remove(current);
            Collections.sort(temp);
            adapter = new PatientEditLocAdapter(getContext(), levelOfCare, temp, removeLOC);
            lvLOC.setAdapter(adapter);
            HelperFunctions.setListViewHeightFromChildren(lvLOC);
            progress.dismiss();
        }
        catch (Exception e){
            e.printStackTrace();
            progress.dismiss();
        }
    }

    /**
     * Builds and sends the whole change set. models is the parsed "selected" list and locModels
     * holds the changed level rows.
     */
    class PutPatientData extends AsyncTask<Void, Void, Void>{
        ArrayList<PatientInfoModels> models;
        ArrayList<LevelOfCareModel> locModels;
        /**
         * Stays false unless the PUT returns a reply. An exception anywhere before it also leaves
         * it false.
         */
        boolean saved;

        public PutPatientData(ArrayList<PatientInfoModels> models, ArrayList<LevelOfCareModel> locModels) {
            this.models = models;
            this.locModels = locModels;
        }

        @Override
        protected  Void doInBackground(Void... voids){
            try{
                String url;
                if(approval){
                    url = "https://api.companion.example/v1/users/" + HelperFunctions.getValue(mActivity, "user_guid") + "/clinician/patientinfo/" + approvalGuid;
                }
                else{
                    url = "https://api.companion.example/v1/users/" + HelperFunctions.getValue(mActivity, "user_guid") + "/clinician/patientinfo/" + patient.getGuid();
                }
                JSONObject body = new JSONObject();
                JSONArray add_supp_staff = new JSONArray();
                JSONArray remove_supp_staff = new JSONArray();
                JSONArray add_groups = new JSONArray();
                JSONArray remove_groups = new JSONArray();
                JSONArray final_levelOfCare = new JSONArray();
                JSONArray remove_levelOfCare = new JSONArray();
                SimpleDateFormat spf = new SimpleDateFormat("yyyy-MM-dd");
                int primaryCounsler = -1;
                int payerName = -1;
                int payerType = -1;
                Log.i("changeinfo", "size: "+models.size());
                // Each item's tick is the boolean stored under "<isA> <id> 0", and a missing key
                // counts as unticked.
                for(int x = 0;x<models.size();x++){
                    String key = models.get(x).getIsA()+" "+models.get(x).getId()+" "+0;
                    // A ticked support counselor is added only when not already assigned, and an
                    // unticked one is always listed for removal. For example, with 4 assigned, 4
                    // unticked and 9 ticked, add holds 9 and remove holds 4.
                    if(models.get(x).getIsA().equals("SupportCounselor")) {
                        if (sharedPreferences.getBoolean(key, false)) {
                            if (!parcelStaff.contains(models.get(x)))
                                add_supp_staff.put(new JSONObject().put("ID", models.get(x).getId()));
                        } else {
                            remove_supp_staff.put(new JSONObject().put("ID", models.get(x).getId()));
                        }
                    }

                    // Teams and groups share the same add and remove arrays, and an item already
                    // present in either list is not added again.
                    if(models.get(x).getIsA().equals("group") || models.get(x).getIsA().equals("team")) {
                        if (sharedPreferences.getBoolean(key, false)) {
                            if (!parcelGroups.contains(models.get(x)) && !parcelTeams.contains(models.get(x)))
                                add_groups.put(new JSONObject().put("ID", models.get(x).getId()));

                        } else {
                                remove_groups.put(new JSONObject().put("ID", models.get(x).getId()));
                        }
                    }
                    // A payer is sent only when ticked and different from the current one.
                    // Otherwise it stays -1. If several qualify, the last in the list wins.
                    if(models.get(x).getIsA().equals("PayerName")) {
                        if (sharedPreferences.getBoolean(key, false) && !currentPayerName.contains(models.get(x))) {
                              payerName = models.get(x).getId();
                        }
                    }
                    if(models.get(x).getIsA().equals("PayerType")) {
                        if (sharedPreferences.getBoolean(key, false) && !currentPayerType.contains(models.get(x))) {
                              payerType = models.get(x).getId();
                        }
                    }
                    // The ticked PrimaryCounselor entry sets the ID. If there is none, -1 is sent.
                    if(models.get(x).getIsA().equals("PrimaryCounselor") && sharedPreferences.getBoolean(key, false)){
                            primaryCounsler  = models.get(x).getId();

                    }
                }
                // Each row sends its ID (-1 for a new row), the level ID found by matching the
                // care type name against levelOfCare, and its dates as yyyy-MM-dd. When no name
                // matches, level_of_care is left out.
                for(int y = 0;y<locModels.size();y++){
                    JSONObject temp = new JSONObject();
                        temp.put("id", locModels.get(y).getLocID());

                    for(int x = 0; x<levelOfCare.size(); x++){
                        if(levelOfCare.get(x).getName().equals(locModels.get(y).getCareType())){
                            temp.put("level_of_care",levelOfCare.get(x).getId());
                        }
                    }
                    temp.put("start_date",spf.format(locModels.get(y).getStart()));
                    if(locModels.get(y).getEnd()!=null)
                        temp.put("end_date",spf.format(locModels.get(y).getEnd()));
                    else
                        temp.put("end_date",null);

                    temp.put("is_current", locModels.get(y).isCurrent());
                    final_levelOfCare.put(temp);
                }
                for (int q = 0;q<removeLOC.size();q++){
                    remove_levelOfCare.put(new JSONObject().put("id",removeLOC.get(q)));
                }
                // 0 is sent when no program is chosen, and both branches store the same value.
                if(etherapy_program!=0)
                    body.put("etherapy_program", etherapy_program);
                else
                    body.put("etherapy_program", 0);
                body.put("add_clinician_ids", add_supp_staff);
                body.put("remove_clinician_ids", remove_supp_staff);
                body.put("add_group_ids", add_groups);
                body.put("remove_group_ids", remove_groups);
                body.put("levels_of_care", final_levelOfCare);
                body.put("remove_care_ids", remove_levelOfCare);
                body.put("payer_name_id",payerName);
                body.put("payer_type_id",payerType);
                body.put("primary_counselor",primaryCounsler);
                Log.i("changeinfo", String.valueOf(body));
                // The reply is null when the request fails or its answer is not JSON.
                saved = HelperFunctions.APIRequestPUT(mActivity, url, body) != null;
                // Clears every "edit_patient_info" entry, tick keys included, whenever the request
                // step completes without an exception.
                editor.clear();
                editor.apply();
            }
            catch(Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The screen has closed already, so the activity shows the outcome.
            Toast.makeText(mActivity, saved ? "Saved" : mActivity.getString(R.string.server_error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes etherapy_programs, which lines up with the spinner's programs list.
        // The "No Program" placeholder yields 0.
        etherapy_program = ((JSONObject)etherapy_programs.get(position)).optInt("Etherapy_Program_ID",0);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
