/*
 * Runs the sign-in screen: it either resumes a saved session or posts the typed agency, username
 * and password to the token endpoint, then sends the reply to a licence error, a password-change
 * screen, an error dialog or a saved session. A saved session only goes forward once the end-user
 * licence agreement is accepted, which is checked through GetIsEulaDone or the accepted_eula flag
 * and recorded by PutEulaDone. After that, GetPatients, GetProfileInfo and GetSettings are started
 * back to back and share the asyncCount counter and the patients list. The task whose success
 * brings the count to three opens MainActivity with the patient list and closes this screen.
 */
package com.lorlavio.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorlavio.android.R;
import com.lorlavio.android.models.PatientModel;
import com.lorlavio.android.util.HelperFunctions;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity
{
    /**
     * Read only in onPause. The tasks below show their own progress dialogs in fields of the same
     * name, which shadow this one.
     */
    private ProgressDialog pDialog;
    /**
     * These three fields are looked up again on every sign-in click, and the error dialogs clear
     * them.
     */
    EditText agencyEt;
    EditText usernameEt;
    EditText passwordEt;

    //Authentication member used by AsyncIO task
    private Authentication auth;

    /**
     * Filled by GetPatients and handed to MainActivity in a Bundle by whichever fetch task
     * completes the set. It is null until GetPatients' onPostExecute has run.
     */
    private ArrayList<PatientModel> patients;

    /**
     * Assigned only on the saved-session path in onCreate. GetIsEulaDone, and PutEulaDone when
     * isAutoLogin is true, launch it, so it is null on the typed sign-in path.
     */
    private Intent intent;
    /**
     * Counts the fetch tasks that finished successfully, and MainActivity opens when it reaches 3.
     * Every update happens in onPostExecute on the main thread, so the increments never overlap.
     */
    private Integer asyncCount;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        asyncCount = 0;


        //Check if the user is already logged in automatic login.
        if (HelperFunctions.getValue(this, "is_logged_in").equals("y"))
        {
            // Builds the MainActivity intent now but launches it only after the agreement check,
            // forwarding the patient bundle and, if present, the notification bundle this activity
            // was started with.
            intent = new Intent(this, MainActivity.class);

            intent.putExtra("patient_Bundle", getIntent().getBundleExtra("patient_Bundle"));

            if (getIntent().getBundleExtra("notification_bundle") != null)
            {
                intent.putExtra("notification_bundle", getIntent().getBundleExtra("notification_bundle"));
            }

            // Execution continues past this point, so the sign-in form below is still built and
            // sits beneath the progress dialog while the check runs.
            new GetIsEulaDone().execute();
        }

        setContentView(R.layout.activity_login);
        agencyEt = (EditText) findViewById(R.id.agencyID);
        usernameEt = (EditText) findViewById(R.id.username);
        passwordEt = (EditText) findViewById(R.id.password);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        pDialog = null;

        Intent fromReset = getIntent();
        boolean resetFlag = fromReset.getBooleanExtra("passwordChanged", false);

        // When started with passwordChanged set, signs in at once with the credentials carried in
        // the extras. The form is not filled in and the connection is not checked.
        if(resetFlag)
        {
            String password = fromReset.getStringExtra("password");
            String username = fromReset.getStringExtra("username");
            String agency = fromReset.getStringExtra("agency");

            System.out.println("************** uname: " + username + " code: " + agency + " was successful" + resetFlag);

            auth = new Authentication(agency, username, password);
            auth.execute();
        }


        Button signInButton = (Button) findViewById(R.id.fab);
        signInButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                //Collects agency, username and password from input fields
                agencyEt = (EditText) findViewById(R.id.agencyID);
                usernameEt = (EditText) findViewById(R.id.username);
                passwordEt = (EditText) findViewById(R.id.password);

                String agency = agencyEt.getText().toString().trim();
                String username = usernameEt.getText().toString().trim();
                String password = passwordEt.getText().toString().trim();

                //Check if any of the fields is blank
                if (username.equals("") || password.equals("") || agency.equals(""))
                {
                    Toast.makeText(LoginActivity.this, getString(R.string.fill_all), Toast.LENGTH_SHORT).show();
                    return;
                }

                try
                {
                    //If net connection is OK then try to authenticate
                    if (HelperFunctions.isNetConnected(LoginActivity.this))
                    {
                        // A new Authentication is created on every click because an AsyncTask
                        // instance can be executed only once. The new one replaces the previous
                        // one in auth.
                        auth = new Authentication(agency, username, password);
                        auth.execute();
                    }
                    //If not, show a message
                    else
                    {
                        Toast.makeText(LoginActivity.this, getString(R.string.no_net_error), Toast.LENGTH_SHORT).show();
                    }
                }
                catch(Exception e)
                {
                    // Reached only if the connectivity check or starting the task throws. Server
                    // failures are handled in Authentication.onPostExecute instead.
                    Toast.makeText(LoginActivity.this, getString(R.string.auth_fail), Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button resetButton = (Button) findViewById(R.id.reset);
        resetButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(LoginActivity.this, ResetActivity.class);

                startActivity(intent);
            }
        });

        final Button contactButton = (Button) findViewById(R.id.contact_support);
        contactButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Each click builds a fresh support dialog with call, email and cancel buttons.
                // Only cancel dismisses it; the call and email buttons leave it open behind the
                // launched app.
                final Dialog dialog = new Dialog(LoginActivity.this);
                dialog.setContentView(R.layout.contact_support_dialog);
                dialog.setTitle("Contact Support");

                Button callBtn = (Button) dialog.findViewById(R.id.btnCall);
                Button emailBtn = (Button) dialog.findViewById(R.id.btnEmail);
                Button cancelBtn = (Button) dialog.findViewById(R.id.btnCancel);

                callBtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // ACTION_CALL places the call directly rather than opening the dialer, and
                        // it needs the CALL_PHONE permission; without that permission
                        // startActivity throws a SecurityException.
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:5550100000"));
                        startActivity(intent);
                    }
                });

                emailBtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // A mailto: URI with ACTION_VIEW lets the system choose an email app.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("mailto:support@companion.example"));
                        startActivity(intent);
                    }
                });


                cancelBtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Dismisses only the activity-level dialog. The task dialogs are closed by the tasks' own
        // callbacks.
        if (pDialog != null)
        {
            pDialog.dismiss();
        }
    }

    /**
     * autoLogin picks what PutEulaDone does after agreement: true launches the stored
     * saved-session intent, and false starts the three fetch tasks. The dialog cannot be
     * cancelled, so Agree is the only way to close it.
     */
    public void showEULA(Boolean autoLogin)
    {
        final Dialog EULADialog = new Dialog(LoginActivity.this, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
        EULADialog.setTitle(getString(R.string.app_name));
        EULADialog.setContentView(R.layout.eula_dialog);
        EULADialog.setCancelable(false);

        WebView eulaWebView = (WebView)EULADialog.findViewById(R.id.eulaWebView);
        // Loaded from the app's bundled assets, so showing the agreement needs no network.
        eulaWebView.loadUrl("file:///android_asset/EULA.html");

        Button btnAgree = (Button) EULADialog.findViewById(R.id.btnAgree);

        btnAgree.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The dialog closes before the PUT starts, and PutEulaDone carries on whatever the
                // server replies.
                EULADialog.dismiss();
                new PutEulaDone(autoLogin).execute();
            }
        });

        EULADialog.show();
    }

    ///////////////////////////////////// Local Classes /////////////////////////////////////

    //This AsyncTask authenticates the user and handles the server's response to the login attempt
    class Authentication extends AsyncTask<Void, Void, JSONObject>
    {
        private String agencyId;
        private String username;
        private String password;
        /**
         * This task's own progress dialog, which shadows the activity field. It is shown in
         * onPreExecute and closed at the start of onPostExecute.
         */
        private ProgressDialog pDialog;

        Authentication(String agencyId, String username, String password)
        {
            this.agencyId = agencyId;
            this.username = username;
            this.password = password;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            pDialog = new ProgressDialog(LoginActivity.this);
            pDialog.setMessage(getString(R.string.wait));
            pDialog.setIndeterminate(true);
            pDialog.show();
        }

        /**
         * The branches are tried in order, so a reply carrying both a false is_companion and a
         * token is treated as a licence failure. Any exception, including the one thrown when the
         * POST returns null, goes to the catch and shows server_error.
         */
        @Override
        protected void onPostExecute(JSONObject auth_response)
        {
            super.onPostExecute(auth_response);

            if (pDialog.isShowing())
            {
                pDialog.dismiss();
            }

            try
            {
                // The sign-in is blocked when is_companion is present and is either null or false.
                // If the key is missing, the reply passes on to the next checks.
                if (auth_response.has("is_companion") && (auth_response.isNull("is_companion") || !auth_response.getBoolean("is_companion")))
                {
                    Toast.makeText(LoginActivity.this, "License not found", Toast.LENGTH_SHORT).show();
                }
                else if(auth_response.has("token_type") && auth_response.getString("token_type").equals("CPW"))
                {
                    // A token_type of CPW means a password change is required. The credentials and
                    // user_guid are passed to ChangePassActivity and nothing is saved, so the user
                    // is not marked as logged in.
                    Intent intent = new Intent(LoginActivity.this, ChangePassActivity.class);
                    intent.putExtra("agency", agencyId);
                    intent.putExtra("username", username);
                    intent.putExtra("user_guid", auth_response.getString("user_guid"));
                    intent.putExtra("password", password);
                    startActivity(intent);
                }
                else if(auth_response.has("password_counter"))
                {
                    String builderText;

                    // For example, a counter of 5 or more gives the disabled-account message,
                    // while a counter of 4 gives the plain incorrect-credentials text.
                    if(auth_response.getInt("password_counter") >= 5)
                        builderText = "After too many login attempts, your account has now been disabled. Please contact your admin or Northwind Care to re-enable your account.";
                    else
                        builderText = "Incorrect agency, username, or password";

                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);

                    builder.setTitle("Companion");

                    builder.setMessage(builderText)
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    // Clearing all three fields makes the user retype everything
                                    // before trying again.
                                    agencyEt.setText("");
                                    usernameEt.setText("");
                                    passwordEt.setText("");
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                //If the auth data has a "status" object with a failed response (n) then the user did not exist or password incorrect.
                else if (auth_response.has("status"))
                {
                    // The cast throws if status is not a JSON object, and the catch below reports
                    // that as a server error.
                    JSONObject status = (JSONObject) auth_response.get("status");

                    if (status.getString("success").equals("n"))
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);

                        builder.setTitle("Companion");

                        builder.setMessage("Incorrect agency, username, or password")
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        agencyEt.setText("");
                                        usernameEt.setText("");
                                        passwordEt.setText("");
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
                //If the auth data contained no success code then it must have been a successful login. Save values
                else
                {
                    // These are parallel lists: the name at index i is saved with the value at
                    // index i, so the two sequences of adds must stay in the same order.
                    ArrayList<String> names = new ArrayList<String>();
                    ArrayList<String> values = new ArrayList<String>();

                    names.add("access_token");
                    names.add("token_type");
                    names.add("user_guid");
                    names.add("is_logged_in");


                    // getString throws if any of these keys is missing. In that case nothing is
                    // saved and server_error is shown.
                    values.add(auth_response.getString("access_token"));
                    values.add(auth_response.getString("token_type"));
                    values.add(auth_response.getString("user_guid"));
                    // Marks is_logged_in, which onCreate tests on the next launch to skip this
                    // form.
                    values.add(getString(R.string.affirmative_value));


                    HelperFunctions.saveValues(LoginActivity.this, names, values);
                    Log.e("Auth", "user_guid: " + auth_response.getString("user_guid"));
                    // Each sign-in counts its own three fetch tasks afresh.
                    asyncCount = 0;


                    // getBoolean throws if accepted_eula is absent. The session values above are
                    // already saved by that point.
                    Boolean eulaDone = auth_response.getBoolean("accepted_eula");

                    if(eulaDone)
                    {
                        // Started only after saveValues, because each of these tasks reads
                        // user_guid back from storage to build its URL.
                        new GetPatients().execute();
                        new GetProfileInfo().execute();
                        new GetSettings().execute();
                    }
                    else
                    {
                        // Passing false makes PutEulaDone run the three fetches rather than the
                        // stored intent, which is never set on this path.
                        showEULA(false);
                    }
                }

            }
            catch (Exception e)
            {
                System.out.println("he");
                e.printStackTrace();

                Toast.makeText(LoginActivity.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }


        }

        @Override
        protected JSONObject doInBackground(Void... arg0)
        {
            String uri = "https://api.companion.example/v1/token/companion";

            JSONObject requestBody = new JSONObject();

            try
            {
                // Password-grant body. A failure to add a key is only logged, and the POST still
                // goes out with whatever keys were added.
                requestBody.put("grant_type", "password");
                requestBody.put("username", this.username);
                requestBody.put("password", this.password);
                requestBody.put("agency", this.agencyId);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            // Runs on the worker thread. The reply, which may be null, is handed straight to
            // onPostExecute.
            JSONObject response = HelperFunctions.APIRequestPOST(LoginActivity.this, uri, requestBody, true);

            return response;
        }

    }

    /**
     * Records that the agreement was accepted, then continues whichever sign-in flow isAutoLogin
     * names.
     */
    class PutEulaDone extends AsyncTask<Void, Void, JSONObject>
    {
        Boolean isAutoLogin;

        PutEulaDone(Boolean isAutoLogin)
        {
            super();

            this.isAutoLogin = isAutoLogin;
        }

        @Override
        public JSONObject doInBackground(Void... params)
        {
            JSONObject res = null;
            try
            {
                // A PUT with an empty JSON body to the user's eula resource. user_guid must
                // already be stored by the time this runs.
                String uri = "https://api.companion.example/v1/users/" + HelperFunctions.getValue(LoginActivity.this, "user_guid") + "/eula";

                res = HelperFunctions.APIRequestPUT(LoginActivity.this, uri, new JSONObject());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return res;
        }

        @Override
        public void onPostExecute(JSONObject jsonResponse)
        {
            // The reply is not inspected, so a null result from a failed request still continues
            // the flow.
            super.onPostExecute(jsonResponse);

            if(isAutoLogin)
            {
                // Uses the intent built in onCreate's saved-session branch, so it carries the
                // bundles forwarded there.
                startActivity(intent);
                LoginActivity.this.finish();
            }
            else
            {
                new GetPatients().execute();
                new GetProfileInfo().execute();
                new GetSettings().execute();
            }
        }
    }

    /**
     * Runs only on the saved-session path. It asks the server whether the stored user has accepted
     * the agreement, then opens MainActivity or shows the agreement with autoLogin set to true.
     */
    class GetIsEulaDone extends AsyncTask<Void, Void, String>
    {
        private ProgressDialog pDialog;

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();

            pDialog = new ProgressDialog(LoginActivity.this);
            pDialog.setMessage(getString(R.string.wait));
            pDialog.setIndeterminate(true);
            pDialog.show();
        }

        @Override
        public String doInBackground(Void... params)
        {
            String res = null;
            try
            {
                // A null reply from this call makes the parsing in onPostExecute throw. That is
                // caught and shown as a server error.
                String uri = "https://api.companion.example/v1/users/" + HelperFunctions.getValue(LoginActivity.this, "user_guid") + "/eula";

                res = HelperFunctions.APIRequestGET(LoginActivity.this, uri);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return res;
        }

        @Override
        public void onPostExecute(String jsonResponse)
        {
            super.onPostExecute(jsonResponse);

            try
            {
                JSONObject json = new JSONObject(jsonResponse);
                Boolean eulaDone = json.getBoolean("accepted_eula");

                // Dismissed only after parsing succeeds; on the failure path the catch dismisses
                // it instead.
                pDialog.dismiss();

                if(eulaDone)
                {
                    startActivity(intent);
                    LoginActivity.this.finish();
                }
                else
                {
                    // Passing true makes PutEulaDone launch the stored intent once the user
                    // agrees.
                    showEULA(true);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // The sign-in form behind stays usable.
                pDialog.dismiss();
                Toast.makeText(LoginActivity.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    //This AsyncTask grabs the clinician patients and details
    class GetPatients extends AsyncTask<Void, Void, JSONArray>
    {

        @Override
        protected void onPreExecute()
        {
            System.out.println("ParticipantGrid.onPreExecute");
            super.onPreExecute();
        }

        @Override
        protected JSONArray doInBackground(Void... params)
        {
            JSONArray patientsArray;

            try
            {
                String uri = "https://api.companion.example/v1/users/" + HelperFunctions.getValue(LoginActivity.this, "user_guid") + "/clinician/patients";
                Log.e("Patients",uri);

                // A null reply makes the JSONObject constructor throw, which ends with a null
                // array.
                JSONObject response = new JSONObject(HelperFunctions.APIRequestGET(LoginActivity.this, uri));

                JSONObject patients = response.getJSONObject("patients");

                // A patients object without a patient key gives an empty list rather than an
                // error, so a clinician with no patients still counts as a success.
                if (patients.has("patient"))
                {
                    patientsArray = patients.getJSONArray("patient");
                }
                else
                {
                    patientsArray = new JSONArray();
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();

                // Returning null makes the loop in onPostExecute throw, so the counter is not
                // incremented.
                patientsArray =  null;
            }

            return patientsArray;
        }

        @Override
        protected void onPostExecute(JSONArray patientsArray)
        {
            System.out.println("ParticipantGrid.onPostExecute");
            super.onPostExecute(patientsArray);

            // Replaced on every run. If parsing fails partway through, it keeps the patients
            // parsed so far.
            patients = new ArrayList<PatientModel>();

            try
            {
                // Every field is required. A missing key, or a weekly_done or is_inactive value
                // that is not numeric, throws and skips the counter.
                for (int i = 0; i < patientsArray.length(); i++)
                {
                    JSONObject participant = (JSONObject) patientsArray.get(i);

                    PatientModel patient = new PatientModel();
                    patient.setGuid(participant.getString("patient_guid"));
                    patient.setId(participant.getString("id"));
                    patient.setImage_url(participant.getString("patient_picture"));
                    patient.setScreen_name(participant.getString("patient_code_name"));
                    patient.setFull_name(participant.getString("full_name"));
                    patient.setWeekly_done(participant.getInt("weekly_done"));
                    patient.setIs_inactive(participant.getInt("is_inactive"));

                    patients.add(patient);
                }

                // Counted only after the whole list has parsed.
                asyncCount += 1;
                Log.e("Patients", "Counter: " + asyncCount.toString());

            }
            catch (Exception e)
            {
                e.printStackTrace();
                Toast.makeText(LoginActivity.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }

            // The same completion check appears in GetSettings and GetProfileInfo, so whichever of
            // the three succeeds third opens MainActivity. If one of them fails, the count stays
            // below 3 and this screen stays open.
            if(asyncCount >= 3)
            {
                Bundle patientBundle = new Bundle();
                patientBundle.putParcelableArrayList("patients", patients);

                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                intent.putExtra("patient_Bundle", patientBundle);
                startActivity(intent);
                LoginActivity.this.finish();
            }
        }
    }

    class GetSettings extends AsyncTask<Void, Void, JSONObject>
    {

        @Override
        protected JSONObject doInBackground(Void... params)
        {
            JSONObject res = null;

            try
            {
                String uri = "https://api.companion.example/v1/users/" + HelperFunctions.getValue(LoginActivity.this, "user_guid") + "/clinician/settings";

                // Sends all five notification flags as true, then stores the values the server
                // returns rather than these.
                JSONObject body = new JSONObject();
                body.put("New_Red_Pins", true);
                body.put("Beacon_Press", true);
                body.put("Upcoming_Appointments", true);
                body.put("Messages", true);
                body.put("User_Approvals", true);


                res = HelperFunctions.APIRequestPUT(LoginActivity.this, uri, body);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return res;

        }

        @Override
        protected void onPostExecute(JSONObject settingsJson)
        {
            super.onPostExecute(settingsJson);
            try
            {
                HelperFunctions.saveValue(LoginActivity.this, "New_Red_Pins", Boolean.toString(settingsJson.getBoolean("New_Red_Pins")));
                HelperFunctions.saveValue(LoginActivity.this, "Beacon_Press", Boolean.toString(settingsJson.getBoolean("Beacon_Press")));
                HelperFunctions.saveValue(LoginActivity.this, "Upcoming_Appointments", Boolean.toString(settingsJson.getBoolean("Upcoming_Appointments")));
                // Stored under the key Messages, but read from the reply key New_Messages.
                HelperFunctions.saveValue(LoginActivity.this, "Messages", Boolean.toString(settingsJson.getBoolean("New_Messages")));
                HelperFunctions.saveValue(LoginActivity.this, "User_Approvals", Boolean.toString(settingsJson.getBoolean("User_Approvals")));
                asyncCount += 1;
                Log.e("Settings", "Counter: " + asyncCount.toString());
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Toast.makeText(LoginActivity.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }

            // Builds the same patient bundle as GetPatients does. By the time the count reaches 3,
            // GetPatients has succeeded and patients is filled.
            if(asyncCount >= 3)
            {
                Bundle patientBundle = new Bundle();
                patientBundle.putParcelableArrayList("patients", patients);

                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                intent.putExtra("patient_Bundle", patientBundle);
                startActivity(intent);
                LoginActivity.this.finish();
            }

            System.out.println("Settings.onPostExecute");
        }
    }

    private class GetProfileInfo extends AsyncTask<Void, Void, JSONObject>
    {
        @Override
        protected void onPreExecute()
        {
            System.out.println("GetProfileInfo.onPreExecute()");
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... voids)
        {
            JSONObject res = null;

            try
            {
                // The same user_guid is used as both the profile owner and the requester.
                String uri = "https://api.companion.example/v1/users/" + HelperFunctions.getValue(LoginActivity.this, "user_guid") + "/profile?requester_guid=" +
                        HelperFunctions.getValue(LoginActivity.this, "user_guid");

                JSONObject response = new JSONObject(HelperFunctions.APIRequestGET(LoginActivity.this, uri));
                // Only the nested profile object is returned. Any failure leaves res null, and
                // getString in onPostExecute then throws.
                res = (JSONObject) response.get("profile");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            return res;
        }

        @Override
        protected void onPostExecute(JSONObject response)
        {
            System.out.println("GetProfileInfo.onPostExecute()");
            super.onPostExecute(response);

            try
            {

                // Keys are swapped here: full_name is stored as screen_name, and screen_name is
                // stored as userScreenName. URLDecoder also turns '+' into a space, so "Ann+Lee"
                // becomes "Ann Lee".
                HelperFunctions.saveValue(LoginActivity.this, "screen_name", URLDecoder.decode(response.getString("full_name"), "UTF-8"));
                HelperFunctions.saveValue(LoginActivity.this, "userScreenName", URLDecoder.decode(response.getString("screen_name"), "UTF-8"));
                // Uri.decode takes no charset argument, so unlike the URLDecoder calls it cannot
                // throw UnsupportedEncodingException.
                HelperFunctions.saveValue(LoginActivity.this , "user_role", Uri.decode(response.getString("role")));
                HelperFunctions.saveValue(LoginActivity.this, "profile_img_url", URLDecoder.decode(response.getString("profile_image_url"), "UTF-8"));

                asyncCount += 1;
                Log.e("Profile", "Counter: " + asyncCount.toString());
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Toast.makeText(LoginActivity.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }

            if(asyncCount >= 3)
            {
                Bundle patientBundle = new Bundle();
                patientBundle.putParcelableArrayList("patients", patients);

                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                intent.putExtra("patient_Bundle", patientBundle);
                startActivity(intent);
                LoginActivity.this.finish();
            }
        }
    }
}
