/*
 * Fetches the current user's unapproved sign-ups, keeps those created after a cutoff date and
 * lists them in a RecyclerView in reverse natural order. When online, onCreateView sets up the
 * host MainActivity's header and starts GetApprovals. Its onPostExecute passes the array to
 * formatApprovals, which converts entries into allApprovals, and approvalPopulate then sorts and
 * binds them. A ProgressDialog opens when the task starts and is dismissed once the list is drawn,
 * on errors, or in onPause. onPause cancels the task, and onResume reruns it if it was cancelled.
 */
package com.lorlavio.android.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlavio.android.R;
import com.lorlavio.android.activities.MainActivity;
import com.lorlavio.android.models.ApprovalModel;
import com.lorlavio.android.util.Constants;
import com.lorlavio.android.util.HelperFunctions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Approval extends Fragment implements  ApprovalRecycleAdapter.ListAdapterListener, View.OnClickListener {
    private GetApprovals getApprovals;
    private MainActivity mActivity;
    private RecyclerView list;
    private TextView noApprovals;
    private ArrayList<ApprovalModel> allApprovals;
    private ProgressDialog progress;
    ApprovalRecycleAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedIndstanceState){
        progress = new ProgressDialog(getContext());
        progress.setMessage(getActivity().getString(R.string.loading_approvals));
        View view = inflater.inflate(R.layout.fragment_approval, container, false);
        noApprovals = (TextView) view.findViewById(R.id.approvals_no_requests);
        // The host must be a MainActivity, because its public header views are changed directly.
        mActivity = (MainActivity)getActivity();
        mActivity.left_upper.setBackground(mActivity.getDrawable(R.drawable.menu));
        mActivity.left_upper.setOnClickListener(mActivity);
        mActivity.title_upper.setText(mActivity.getString(R.string.approvals_header));
        // Created even when offline, so onResume always has a task object to check with
        // isCancelled.
        getApprovals = new GetApprovals();
        if (HelperFunctions.isNetConnected(getContext())){
            getApprovals.execute();
        }
        else{
            Toast.makeText(getContext(),getString(R.string.no_net_error),Toast.LENGTH_SHORT).show();
        }
        // Assigned after execute, but onPostExecute runs on the main thread only after
        // onCreateView returns, so the list exists when formatApprovals uses it.
        allApprovals = new ArrayList<>();
        mActivity.header.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.header));
        return view;
    }



    /**
     * In the case that the GetApprovals async was cancelled due to the fragment going out of focus,
     * recreate it in case the user comes back to it.
     */
    @Override
    public void onResume(){
        super.onResume();
        // A task cancelled in onPause never reached onPostExecute, so it is replaced and run again
        // here; an AsyncTask instance can run only once.
        if(getApprovals.isCancelled()){
            getApprovals = new GetApprovals();
            getApprovals.execute();
        }
    }
    /**
     * Dismisses the progress dialog if the fragment goes out of focus and
     * cancels the GetApprovals async if it is in progress
     */

    @Override
    public void onPause(){
        super.onPause();
        progress.dismiss();
        // Cancelling a running task means onPostExecute is skipped and the list is not updated
        // until onResume reruns it.
        if(getApprovals != null)
            getApprovals.cancel(true);
    }


    @Override
    public void onClick(View view) {
        view.getId();
        Log.e("list", String.valueOf(view.getId()));

    }




    /**
     * Organizes the JSONArray from the response of the api into an ArrayList
     * of ApprovalModel objects
     * @param data
     */
    public void formatApprovals(JSONArray data){
        Calendar cal = Calendar.getInstance();
        // The cutoff is the current time moved by Constants.FEED_DATE days. For example, a value
        // of -30 would keep only sign-ups from the last 30 days.
        cal.add(Calendar.DATE, Constants.FEED_DATE);
        SimpleDateFormat parseDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        Date cutoff = new Date(cal.getTimeInMillis());
        // Cleared first so that a rerun after onResume does not duplicate entries.
        allApprovals.clear();
        for (int i=0; i<data.length(); i++){
            try {
                JSONObject obj = (JSONObject)data.get(i);
                // Keeps only the first 16 characters, so a value of the form yyyy-MM-ddTHH:mm:ss
                // followed by a zone becomes yyyy-MM-ddTHH:mm, matching parseDate. A shorter
                // string throws, and that entry is skipped.
                String d = obj.getString("Create_Date").substring(0,16);
                Date origin = parseDate.parse(d);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
                // Formats the parsed date back into the same pattern, giving a normalized string
                // for dateFormatting.
                final String dateString  = format.format(origin);

                // Strictly after the cutoff; an entry exactly at the cutoff is left out.
                if (origin.after(cutoff)){
                    ApprovalModel approval = new ApprovalModel();
                    approval.setSignup_id(Integer.parseInt(obj.getString("SignUp_ID")));
                    approval.setScreen_name(obj.getString("Username"));
                    approval.setFirst_name(obj.getString("First_Name"));
                    approval.setLast_name(obj.getString("Last_Name"));
                    approval.setDate(origin);
                    approval.setEmail_id(obj.getString("Email"));
                    approval.setDate_ui(HelperFunctions.dateFormatting(dateString,true));
                    allApprovals.add(approval);
                }
            }
            catch (Exception e){
                // Each failing entry shows its own toast and the loop goes on, so several bad
                // entries give several toasts.
                e.printStackTrace();
                progress.dismiss();
                Toast.makeText(getContext(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
            }
        }
        approvalPopulate();
    }

    /**
     * Method to recycle the current view, used to create the view with the ArrayList allApprovals
     */
    public void approvalPopulate(){
        // Sorts by ApprovalModel's natural ordering, then reverses it to get descending order.
        Collections.sort(allApprovals);
        Collections.reverse(allApprovals);
        // getView is null if the view was destroyed before the task finished; then only the
        // progress dialog is dismissed.
        if (getView()!=null) {
            list = (RecyclerView) getView().findViewById(R.id.approvals_list);

            // A new adapter is built on every call, bound to the same allApprovals list.
            adapter = new ApprovalRecycleAdapter(getActivity(), allApprovals, this);
            list.setLayoutManager(new LinearLayoutManager(getContext()));
            list.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // Shows either the empty-state text or the list, never both.
            if (allApprovals.size()==0){
                noApprovals.setVisibility(View.VISIBLE);
                list.setVisibility(View.INVISIBLE);
            }
            else {
                noApprovals.setVisibility(View.INVISIBLE);
                list.setVisibility(View.VISIBLE);
            }
        }

        progress.dismiss();
    }


    /**
     * Async class to make the API call to get all the unapproved sign ups for the current user
     */
    class GetApprovals extends AsyncTask<Void, Void, JSONArray> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.show();
        }

        @Override
        protected void onPostExecute(JSONArray data) {
            super.onPostExecute(data);
            // Null means the request or the JSON parse failed in doInBackground.
            if (data == null) {
                Toast.makeText(getContext(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
            }
                else {
                formatApprovals(data);
                Log.d("ApprovalTracker", "In if Post Execute");
            }
            Log.d("ApprovalTracker", "End of Post Execute");
        }

        @Override
        protected JSONArray doInBackground(Void... voids) {
            JSONArray data = null;
            try {
                String url = "https://api.health-app.example/v1/users/"+ HelperFunctions.getValue(getActivity(),"user_guid")+"/clinician/unapproved";
                String response = HelperFunctions.APIRequestGET(getActivity(), url);
                // The response must be a top-level JSON array, or parsing throws and null is
                // returned.
                data = new JSONArray(response);
            }catch (Exception e) {
                e.printStackTrace();
                progress.dismiss();
            }
            return data;
        }
    }
}
