/*
 * Shows a splash screen, then moves on to the login screen in one of three ways. Without a network
 * connection it opens the phone's data or Wi-Fi settings. When the stored "is_logged_in" value is
 * "y", it starts three background tasks: one fetches the patients, one pushes and saves
 * notification settings, and one fetches and saves profile fields. Otherwise a thread waits two
 * seconds and opens the login screen. The tasks share asyncCount, patients and intent, and
 * whichever completion brings the count to 3 attaches the patients to intent and launches it.
 */
package com.lorlavio.android.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.lorlavio.android.R;
import com.lorlavio.android.models.PatientModel;
import com.lorlavio.android.util.HelperFunctions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends Activity {
    private final  String TAG = "SplashActivity";
    /**
     * Built in the constructor but started only from onCreate, on the not-logged-in path, so it
     * never runs alongside the three tasks.
     */
    private Thread mThread;
    /**
     * Assigned in onCreate before the thread or any task is started, and read by all of them when
     * they finish, so it always exists when they use it.
     */
    Intent intent;
    private GetPatients patientsTask;
    private GetSettings settingsTask;
    private GetProfileInfo profileTask;
    /**
     * Counts finished tasks. It is changed only in onPostExecute, which runs on the main thread,
     * so the three increments cannot interleave.
     */
    private Integer asyncCount;
    /**
     * Filled by GetPatients and handed to the next screen when all three tasks are done.
     */
    private ArrayList<PatientModel> patients;
    /**
     * Request code for the settings screens; onActivityResult decides on the result code alone.
     */
    static final int CHANGE_SETTINGS_REQUEST = 1;

    /**
     * Only defines the thread body here; intent is read when run executes, by which time onCreate
     * has assigned it.
     */
    public SplashActivity() {

        /**
         * Thread that shows the splash page for a moment, then moves on
         */
        mThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Keeps the splash visible for 2000 ms before moving on.
                    sleep(2000);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Placed in finally so that an interrupted sleep still leads to the login
                    // screen.
                    startActivity(intent);
                    // Removes the splash from the back stack so Back from login does not return to
                    // it.
                    finish();
                }
            }
        };
    }

    /**
     * Initialize asyncCount and patients, pass on a notification bundle if
     * there is one and start the splash page thread or the async tasks
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_splash_activity);

        asyncCount = 0;
        patients = new ArrayList<>();
        intent = new Intent(this, LoginActivity.class);
        // Any extras this activity was launched with travel on to the login screen as one nested
        // Bundle under "notification_bundle".
        if(this.getIntent().getExtras() != null){
            intent.putExtra("notification_bundle",this.getIntent().getExtras());
            Log.d(TAG, "We got a bundle");
        }
        if (HelperFunctions.isNetConnected(this)) {
            // Only the exact stored value "y" takes the fetch path; any other value gets the timed
            // splash.
            if (HelperFunctions.getValue(this, "is_logged_in").equals("y")) {
                // All three tasks start together and each completion checks the shared count, so
                // the order in which they finish does not matter.
                patientsTask = new GetPatients();
                patientsTask.execute();
                settingsTask = new GetSettings();
                settingsTask.execute();
                profileTask = new GetProfileInfo();
                profileTask.execute();
            } else {
                mThread.start();
            }
        }
        else {
            // Offline, no task or thread is started, so navigation depends on the settings screen
            // and onActivityResult.
            Toast.makeText(this,getString(R.string.no_net_error_connect),Toast.LENGTH_LONG).show();
            toPhoneSettings();
        }

    }


    /**
     * When the activity begins to resume, also make sure the async tasks have
     * properly been created and executed
     */
    @Override
    public void onResume(){
        super.onResume();
        // An AsyncTask instance can execute only once, so each task cancelled in onPause is
        // replaced with a new instance here. Without a connection at launch no task was made.
        if(HelperFunctions.getValue(this,"is_logged_in").equals("y") && patientsTask != null){
            // patientsTask being non-null means onCreate created all three tasks together, so
            // settingsTask and profileTask are non-null here as well.
            if(settingsTask.isCancelled()){
           settingsTask = new GetSettings();
                settingsTask.execute();
                                 }
            if(patientsTask.isCancelled()){
                patientsTask = new GetPatients();
                patientsTask.execute();
            }
            if(profileTask.isCancelled()){
                profileTask = new GetProfileInfo();
                profileTask.execute();
            }
        }
    }

    /**
     * Cancels the async tasks when the activity goes out of focus
     */
    @Override
    public void onPause(){
        super.onPause();
        // A cancelled task gets onCancelled instead of onPostExecute, so it never adds to
        // asyncCount. It must be rerun in onResume, or the count never reaches 3. A finished task
        // has been counted and is left alone, as cancel() would mark it cancelled too.
        if(patientsTask != null && patientsTask.getStatus() != AsyncTask.Status.FINISHED)
            patientsTask.cancel(true);
        if(settingsTask != null && settingsTask.getStatus() != AsyncTask.Status.FINISHED)
            settingsTask.cancel(true);
        if(profileTask != null && profileTask.getStatus() != AsyncTask.Status.FINISHED)
            profileTask.cancel(true);
    }

    /**
     * If an internet connection could not be established, send the user
     * to the cellular data or wifi settings screen
     */
    private void toPhoneSettings(){
        // First tries the data usage screen by its explicit component name; if starting it throws,
        // for example when the device has no such component, it falls back to the Wi-Fi settings
        // action.
        Intent intent = new Intent();
        try {
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
            startActivityForResult(intent, CHANGE_SETTINGS_REQUEST);
            // The splash is finished only on this path; the fallback leaves it open to get the
            // result.
            finish();
        }catch (Exception e){
            intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivityForResult(intent,CHANGE_SETTINGS_REQUEST);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from settings with RESULT_CANCELED goes straight to login without repeating
        // the connection check; any other result code leaves the splash as it is.
        if(resultCode == RESULT_CANCELED){
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }




    /**
     * Async task to get the patients of the clinician
     */
    class GetPatients extends AsyncTask<Void,Void,JSONArray> {
        @Override
        protected void onPreExecute(){
            System.out.println("ParticipantGrid.onPreExecute");
            Log.i("BRRRRRR","y tho");
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(JSONArray array){
            super.onPostExecute(array);
            System.out.println("ParticipantGrid.onPostExecute");
            // Counted before parsing, so a failed or malformed response still counts as one of the
            // three.
            asyncCount += 1;
            PatientModel patient = null;
            JSONObject participant = null;
            try{
                // A null array from a failed request throws at length() and is caught below,
                // adding no patients. A bad entry also stops the loop, keeping only the entries
                // before it.
                for (int i=0; i < array.length(); i++) {
                    participant = (JSONObject) array.get(i);
                    patient = new PatientModel();
                    patient.setGuid(participant.getString("patient_guid"));
                    patient.setId(participant.getString("id"));
                    patient.setImage_url(participant.getString("patient_picture"));
                    patient.setScreen_name(participant.getString("patient_code_name"));
                    patient.setFull_name(participant.getString("full_name"));
                    patient.setWeekly_done(participant.getInt("weekly_done"));
                    patient.setIs_inactive(participant.getInt("is_inactive"));
                    patients.add(patient);
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }

            // True only for the last of the three tasks to finish. For example, patients (1), then
            // settings (2), then profile (3): profile's onPostExecute launches login.
            if(asyncCount >= 3) {
                Bundle bPatients = new Bundle();
                // The list is stored under "patients" inside a Bundle that goes under
                // "patient_Bundle"; this needs PatientModel to be Parcelable.
                bPatients.putParcelableArrayList("patients", patients);
                intent.putExtra("patient_Bundle", bPatients);
                startActivity(intent);
                finish();
            }
        }

        @Override
        protected JSONArray doInBackground(Void... unused){
            JSONArray data = null;
            try {
                String url = "https://api.health-app.example/v1/users/" +
                        HelperFunctions.getValue(SplashActivity.this,
                                "user_guid") + "/clinician/patients";
                String response = HelperFunctions.APIRequestGET(SplashActivity.this, url);
                // Expects a body shaped like {"patients":{"patient":[...]}}. A non-JSON body or
                // missing keys throws, leaving data null.
                data = new JSONObject(response).getJSONObject("patients").getJSONArray("patient");
            }
            catch (Exception e){
                e.printStackTrace();
            }
            return data;
        }
    }




    /**
     * Async task to get the pim settings for the user, the settings are sent
     * as true and the response is saved
     */
    class GetSettings extends AsyncTask<Void,Void,JSONObject> {

        @Override
        protected void onPostExecute(JSONObject result){
            super.onPostExecute(result);
            // Counted before reading the result, as in GetPatients, so a failed PUT still lets the
            // launch happen.
            asyncCount += 1;
            try{
                // A null result throws here and is caught, so the stored keys keep their earlier
                // values.
                HelperFunctions.saveValue(SplashActivity.this,"New_Red_Pins", Boolean.toString(result.getBoolean("New_Red_Pins")));
                HelperFunctions.saveValue(SplashActivity.this,"Beacon_Press",Boolean.toString(result.getBoolean("Beacon_Press")));
                HelperFunctions.saveValue(SplashActivity.this,"Upcoming_Appointments",Boolean.toString(result.getBoolean("Upcoming_Appointments")));
                // The response field "New_Messages" is saved under the local key "Messages".
                HelperFunctions.saveValue(SplashActivity.this,"Messages",Boolean.toString(result.getBoolean("New_Messages")));
            }catch(Exception e){
                e.printStackTrace();
            }
            System.out.println("Settings.onPostExecute");
            if(asyncCount >= 3) {
                Bundle bPatients = new Bundle();
                bPatients.putParcelableArrayList("patients", patients);
                intent.putExtra("patient_Bundle", bPatients);
                startActivity(intent);
                finish();
            }
        }
        @Override
        protected JSONObject doInBackground(Void...params){
            JSONObject response = null;
            try{
                String url = "https://api.health-app.example/v1/users/"+ HelperFunctions.getValue(SplashActivity.this,"user_guid")+"/clinician/settings";
                JSONObject body = new JSONObject();
                // The PUT always sends all four flags as true; what is saved locally is the
                // server's reply, not this body.
                body.put("New_Red_Pins",true);
                body.put("Beacon_Press",true);
                body.put("Upcoming_Appointments",true);
                body.put("Messages",true);
                response = HelperFunctions.APIRequestPUT(SplashActivity.this,url,body);
            }catch (Exception e){
             e.printStackTrace();
            }
            return response;
        }
    }

    /**
     * Async task to get the profile information for the user and save it
     */
    private class GetProfileInfo extends AsyncTask<Void,Void,JSONObject>  {
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            System.out.println("GetProfileInfo.onPreExecute()");
        }
        @Override
        protected void onPostExecute(JSONObject result){
            super.onPostExecute(result);
            System.out.println("GetProfileInfo.onPostExecute()");
            asyncCount += 1;
            try{
                // Each value is URL-decoded before saving. The server's "full_name" goes to the
                // key "screen_name", and its "screen_name" goes to "userScreenName".
                HelperFunctions.saveValue(SplashActivity.this,"screen_name", Uri.decode(result.getString("full_name")));
                HelperFunctions.saveValue(SplashActivity.this,"user_role", Uri.decode(result.getString("role")));
                HelperFunctions.saveValue(SplashActivity.this,"userScreenName",Uri.decode(result.getString("screen_name")));
                Log.i("USER_ROLE", "****************************** "+Uri.decode(result.getString("role")));
                HelperFunctions.saveValue(SplashActivity.this,"profile_img_url", Uri.decode(result.getString("profile_image_url")));
            }catch (Exception e){
                e.printStackTrace();
            }
            if(asyncCount >= 3) {
                Bundle bPatients = new Bundle();
                bPatients.putParcelableArrayList("patients", patients);
                intent.putExtra("patient_Bundle", bPatients);
                startActivity(intent);
                finish();
            }
        }
        @Override
        protected JSONObject doInBackground(Void... unused){
            JSONObject data = null;
            try{
                // The same stored user_guid is used both as the profile owner and as
                // requester_guid.
                String url = "https://api.health-app.example/v1/users/"+ HelperFunctions.getValue(SplashActivity.this,"user_guid")+"/profile?requester_guid="+HelperFunctions.getValue(SplashActivity.this,"user_guid");
                JSONObject response = new JSONObject(HelperFunctions.APIRequestGET(SplashActivity.this, url));
                // The cast throws if "profile" is not a JSON object; that is caught and null is
                // returned.
                data = (JSONObject)response.get("profile");

            }catch (Exception e){
                e.printStackTrace();
            }
            return data;
        }
    }
}
