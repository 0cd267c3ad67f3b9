/*
 * Builds the side menu, sends each row's click to the host activity through
 * OnFragmentInteractionListener, and shows count badges for red pins, messages and approvals.
 * onCreateView inflates the rows and starts two background GET requests. CountNumber fills the
 * message and approval badges, and GetRedPins fills the pin badge. It also turns the activity's
 * header button into a back arrow, and onClick undoes that when the arrow is pressed. State is
 * shared through MainActivity fields: newRedPinCount, profile_picture and patients. onAttach must
 * find the listener before any click, and onCreateView must bind the badge views before onResume
 * or a task result uses them.
 */
package com.lorlavio.android.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlavio.android.R;
import com.lorlavio.android.activities.MainActivity;
import com.lorlavio.android.models.PatientModel;
import com.lorlavio.android.util.HelperFunctions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hamburger of menu items used for navigating the application from main page.
 */

public class Hamburger extends Fragment implements View.OnClickListener {

    /**
     * Filled in onResume, either from the bitmap cached on the activity or from the stored image
     * URL.
     */
    private ImageView profImg;
    /**
     * Badge views stay GONE unless their count is above zero.
     */
    private TextView approvalNum;
    private TextView messagesNum;
    private TextView pinNum;
    /**
     * Host cast to MainActivity in onCreateView, so the header fields and the cached picture can
     * be read and written directly.
     */
    private MainActivity mActivity;
    /**
     * Set in onAttach and cleared in onDetach; every menu click goes through it.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Kept as a field so that onPause can cancel this request.
     */
    private CountNumber counts;

    /**
     * Each callback matches one menu row in onClick. The home row calls onSummaryClick.
     */
    public interface OnFragmentInteractionListener {
        void onLogout();
        void onProfileClick();
        void onApprovalClick();
        void onRedPinClick();
        void onMessagesClick();
        void onSettingsClick();
        void onParticipantsClick();
        void onSummaryClick();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_hamburger, container, false);

        profImg = (ImageView) view.findViewById(R.id.menu_profile_image);

        LinearLayout HomeMenuButton = (LinearLayout) view.findViewById(R.id.menu_home);
        HomeMenuButton.setOnClickListener(this);

        LinearLayout ProfileMenuButton = (LinearLayout) view.findViewById(R.id.menu_profile);
        ProfileMenuButton.setOnClickListener(this);

        LinearLayout PinMenuButton = (LinearLayout) view.findViewById(R.id.menu_red_pin);
        PinMenuButton.setOnClickListener(this);

        // The cast must come before the approvals preference is read and before the header fields
        // are changed below.
        mActivity = (MainActivity)getActivity();
        LinearLayout ApprovalMenuButton = (LinearLayout) view.findViewById(R.id.menu_approval);
        View approvalsLine = view.findViewById(R.id.approvals_line);
        // The approval row gets a click listener and is made visible only when the stored value
        // equals "1", ignoring case. HomeOverview saves that value from its home request, so the
        // row reflects the most recent home load.
        String approvals = HelperFunctions.getValue(mActivity, "companion_approvals");
        if (approvals.equalsIgnoreCase("1")){
            ApprovalMenuButton.setOnClickListener(this);
            ApprovalMenuButton.setVisibility(View.VISIBLE);
            approvalsLine.setVisibility(View.VISIBLE);
        }

        LinearLayout ParticipantsMenuButton = (LinearLayout) view.findViewById(R.id.menu_participants);
        ParticipantsMenuButton.setOnClickListener(this);

        LinearLayout MessagesMenuButton = (LinearLayout) view.findViewById(R.id.menu_messages);
        MessagesMenuButton.setOnClickListener(this);

        TextView SettingsMenuButton = (TextView) view.findViewById(R.id.menu_settings);
        SettingsMenuButton.setOnClickListener(this);

        TextView Logout = (TextView) view.findViewById(R.id.logoutBtn);
        Logout.setOnClickListener(this);

        TextView userRolePlaceHolder = (TextView) view.findViewById(R.id.userRole);
        pinNum = (TextView) view.findViewById(R.id.menu_red_pin_number);
        approvalNum = (TextView) view.findViewById(R.id.menu_approval_number);
        messagesNum = (TextView) view.findViewById(R.id.menu_messages_number);

        // The message and approval badges change only when this task finishes on the main thread,
        // and only if it has not been cancelled.
        counts = new CountNumber();
        counts.execute();

        userRolePlaceHolder.setText(mActivity.user_role);

        // Not kept in a field, so it can finish after the menu has gone; its onPostExecute checks
        // isAdded before touching the badge.
        new GetRedPins().execute();

        // Puts the header into menu mode: the right button is hidden and the left button becomes a
        // back arrow handled by this fragment's onClick (case left_upper).
        mActivity.right_upper.setVisibility(View.GONE);
        mActivity.left_upper.setBackground(mActivity.getDrawable(R.drawable.arrow));
        mActivity.title_upper.setText(this.getString(R.string.menu_header));
        mActivity.left_upper.setOnClickListener(this);
        mActivity.header.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.fake_transparent));

        Log.e("name", "name");

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Found through the activity's view tree rather than the fragment's own view, which is
        // already attached by the time onResume runs.
        TextView full_name_view = (TextView) getActivity().findViewById(R.id.menu_name);
        full_name_view.setText(HelperFunctions.getValue(getContext(), "screen_name"));
        Log.e("name", HelperFunctions.getValue(getContext(), "screen_name"));
        // Shows the pin count from the last GetRedPins result stored on the activity, so the badge
        // appears before the new request returns. For example, a stored count of 3 shows "3", and
        // 0 hides the badge.
        showPinNumber(mActivity.newRedPinCount);
        // On the first load the image is fetched from the stored URL. The view holds the default
        // picture until the load completes, so that is cached on the activity now and replaced,
        // by the activity's own picture task, with the loaded picture when it arrives. Later
        // resumes, and HomeOverview, reuse that bitmap instead of loading again.
        if(mActivity.profile_picture == null) {
            String url = HelperFunctions.getValue(getContext(), "profile_img_url");
            HelperFunctions.glideOrDefault(getContext(), url, profImg);
            mActivity.profile_picture = ((BitmapDrawable) profImg.getDrawable()).getBitmap();
            // The activity's picture task starts only for a URL that is neither empty nor the
            // literal text "null"; otherwise the default image stays cached.
            if (!url.isEmpty() && !url.equals("null")) {
                mActivity.new loadProfilePicture(mActivity, false, false).execute();
            }
        }
        else {
            profImg.setImageBitmap(mActivity.profile_picture);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(counts != null) {
            // cancel(true) stops onPostExecute from running for this task, so badges are not
            // updated while the fragment is paused.
            counts.cancel(true);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails at attach time with a
        // RuntimeException instead of failing on the first click.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * A count above zero shows the badge with white text on a red background; zero or a negative
     * count hides it.
     */
    public void showPinNumber (int count) {
        if (count > 0) {
            pinNum.setVisibility(View.VISIBLE);
            // The "" + count turns the int into a String, so the CharSequence form of setText is
            // used and the number is not treated as a resource id.
            pinNum.setText("" + count);
            pinNum.setTextColor(getResources().getColor(R.color.white));
            pinNum.setBackgroundResource(R.drawable.message_background_red);
        }
        else {
            pinNum.setVisibility(View.GONE);
        }
    }
    /**
     * Same rule as showPinNumber, applied to the messages badge.
     */
    public void showMsgNumber(int count){
        if (count > 0) {
            messagesNum.setVisibility(View.VISIBLE);
            messagesNum.setText("" + count);
            messagesNum.setTextColor(getResources().getColor(R.color.white));
            messagesNum.setBackgroundResource(R.drawable.message_background_red);
        }
        else {
            messagesNum.setVisibility(View.GONE);
        }
    }

    /**
     * Same visibility rule as the other badges; the count is also logged.
     */
    public void showApprovalNumber (int count) {
        Log.e("approval", String.valueOf(count));
        if (count > 0) {
            approvalNum.setTextColor(getResources().getColor(R.color.white));
            approvalNum.setBackgroundResource(R.drawable.message_background_red);
            approvalNum.setVisibility(View.VISIBLE);
            approvalNum.setText("" + count);
        }
        else {
            approvalNum.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. left_upper is the activity's header button, which onCreateView
        // pointed at this fragment.
        switch (v.getId()) {
            case R.id.logoutBtn:
                mListener.onLogout();
                break;
            case R.id.menu_profile:
                mListener.onProfileClick();
                break;
            case R.id.menu_approval:
                mListener.onApprovalClick();
                break;
            case R.id.menu_red_pin:
                mListener.onRedPinClick();
                break;
            case R.id.menu_messages:
                mListener.onMessagesClick();
                break;
            case R.id.menu_settings:
                mListener.onSettingsClick();
                break;
            case R.id.menu_home:
                mListener.onSummaryClick();
                break;
            case R.id.menu_participants:
                mListener.onParticipantsClick();
                break;
            case R.id.left_upper:
                // Pops the menu off the back stack, then restores the header: menu icon, right
                // button visible, click handling returned to the activity, and the title reset.
                mActivity.getSupportFragmentManager().popBackStack();
                mActivity.left_upper.setBackground(mActivity.getDrawable(R.drawable.menu));
                mActivity.right_upper.setVisibility(View.VISIBLE);
                mActivity.left_upper.setOnClickListener(mActivity);
                mActivity.title_upper.setText(mActivity.getString(R.string.menu_header));
                break;
        }
    }

    /**
     * Fetches the clinician's patient list and replaces the activity's patients list with it,
     * showing a progress dialog that cannot be cancelled while the request runs.
     */
    class GetPatients extends AsyncTask<Void, Void, JSONArray> {
        ProgressDialog pd = new ProgressDialog(mActivity);
        @Override
        protected void onPreExecute() {
            System.out.println("ParticipantGrid.onPreExecute MAIN");
            pd.show();
            pd.setMessage("Loading User Data");
            pd.setCancelable(false);
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(JSONArray patientArray) {
            super.onPostExecute(patientArray);
            System.out.println("ParticipantGrid.onPostExecute MAIN");
            try {
                // Cleared first so that the list holds only the entries from this response.
                mActivity.patients.clear();

                // The loop stops at the first entry that lacks a field or has a non-integer count,
                // because getString and getInt throw. Entries added before that point stay in the
                // list.
                for (int i = 0; i < patientArray.length(); i++) {
                    JSONObject patientObj = (JSONObject) patientArray.get(i);
                    PatientModel patient = new PatientModel();
                    patient.setGuid(patientObj.getString("patient_guid"));
                    patient.setId(patientObj.getString("id"));
                    patient.setImage_url(patientObj.getString("patient_picture"));
                    patient.setScreen_name(patientObj.getString("patient_code_name"));
                    patient.setFull_name(patientObj.getString("full_name"));
                    patient.setWeekly_done(patientObj.getInt("weekly_done"));
                    patient.setIs_inactive(patientObj.getInt("is_inactive"));
                    Log.i("NAME", patientObj.getString("full_name") + " " + patientObj.getString("patient_code_name"));
                    mActivity.patients.add(patient);
                }
                pd.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected JSONArray doInBackground(Void... params) {
            try {
                // The server is expected to reply with an object shaped {"patients": {"patient":
                // [...]}}.
                String getPatient_Urls = "https://api2.companion.example/v1/users/"
                        + HelperFunctions.getValue(mActivity, "user_guid") + "/clinician/patients";
                JSONObject response = new JSONObject(HelperFunctions.APIRequestGET(mActivity,getPatient_Urls));
                JSONObject patients = response.getJSONObject("patients");
                return patients.getJSONArray("patient");
            } catch (Exception e) {
                e.printStackTrace();
                // A network, parse or missing-key failure is logged and gives null.
                return null;
            }
        }
    }
    /**
     * Reads the message and unapproved counts from the clinician menu/counts endpoint. Each key is
     * optional, and a missing key leaves its badge unchanged.
     */
    private class CountNumber extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            // A null result means the request or the parse failed, and no badge is changed.
            if (result != null) {
                try {
                    if (result.has("message_count"))
                        showMsgNumber(result.getInt("message_count"));
                    if(result.has("unapproved_count"))
                        showApprovalNumber(result.getInt("unapproved_count"));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                // The URL path is built from the stored user_guid.
                String path = "https://api2.companion.example/v1/users/"
                        + HelperFunctions.getValue(getActivity(), "user_guid") + "/clinician/menu/counts";
                String response = HelperFunctions.APIRequestGET(getActivity(), path);

                return new JSONObject(response);

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Counts new red pins as the length of red_pins plus the length of beacon_presses (for example
     * 2 + 1 = 3) and stores the total on the activity, where the next onResume also reads it.
     */
    class GetRedPins extends AsyncTask<Void,Void,JSONObject>{

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            if (result == null) {
                return;
            }
            try {
                // getJSONArray throws if either key is missing; the exception is caught and the
                // stored count keeps its old value.
                JSONArray redPins = result.getJSONArray("red_pins");
                JSONArray beaconPresses = result.getJSONArray("beacon_presses");
                mActivity.newRedPinCount = redPins.length() + beaconPresses.length();
                // The task outlives the menu, whose badge needs the fragment still attached.
                if (isAdded())
                    showPinNumber(mActivity.newRedPinCount);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {

            try {
                // Requests the clinician record itself, with no sub-path.
                String url = "https://api2.companion.example/v1/users/" +
                        HelperFunctions.getValue(getActivity(), "user_guid") +
                        "/clinician";

                String response = HelperFunctions.APIRequestGET(getActivity(), url);

                return new JSONObject(response);
            }
            catch(Exception e){
                e.printStackTrace();
                return null;
            }
        }
    }
}
