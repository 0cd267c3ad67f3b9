/*
 * Shows pending clinician sign-ups in a RecyclerView and lets the user approve or deny each one
 * against the backend. Every new holder starts a GetProgram fetch of therapy program options. That
 * fetch refills the adapter-wide programList and programListID, sets etherapy_client_id, and shows
 * or hides that holder's program row. Approve and deny run AcceptApproval or DeleteApproval, which
 * show the shared progress dialog, send the request off the main thread, and on success remove the
 * model and redraw the list. A successful approval hands the returned user guid to setGUID, which
 * opens ApprovalDialog for the approved person.
 */
package com.lorlavio.android.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlavio.android.R;
import com.lorlavio.android.activities.MainActivity;
import com.lorlavio.android.models.ApprovalModel;
import com.lorlavio.android.util.HelperFunctions;
import com.daimajia.swipe.SwipeLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApprovalRecycleAdapter extends RecyclerView.Adapter<ApprovalRecycleAdapter.ApprovalHolder> {

    /**
     * Adapter-owned list of rows. The constructor and setData copy elements into it, so later
     * removals here leave the caller's list as it was.
     */
    private List<ApprovalModel> approvals = new ArrayList<ApprovalModel>();
    protected Context context;
    private ListAdapterListener mFragment;
    protected String guid = "";
    private MainActivity mActivity;
    private ProgressDialog progress;
    /**
     * Holds only the most recently started fetch, because each holder constructor overwrites it.
     */
    private GetProgram getPrograms;
    /**
     * Each holder constructor sets this just before building its GetProgram, whose row field
     * initializer reads it at that moment.
     */
    private LinearLayout llprogram;
    private Spinner spinnerProgram;
    /**
     * programList and programListID are parallel: the label at index i belongs to the id at index
     * i, and the "No Program" label pairs with a null id. All holders share both lists, and each
     * finished fetch rebuilds them.
     */
    private ArrayList programList = new ArrayList<>();
    private ArrayList programListID = new ArrayList<>();
    /**
     * Stays 0 until a fetch returns a nonzero etherapy_client_id. The approve handler checks it to
     * decide whether to send the no-program request.
     */
    Integer etherapy_client_id = 0;
    /**
     * Static, so every adapter instance shares it. It is set when a fetch finds a default program
     * and again when approve matches a label.
     */
    static Integer etherapyProgramId = -1;


    View view;

    /**
     * The context must be a MainActivity, or the cast throws ClassCastException. The dialogs
     * opened later use that activity's fragment managers.
     */
    public ApprovalRecycleAdapter(Context context, List<ApprovalModel> approvals, ListAdapterListener fragment) {
        this.approvals.clear();
        this.approvals.addAll(approvals);
        this.mFragment = fragment;
        this.context = context;
        mActivity = (MainActivity) context;
    }

    @Override
    public ApprovalHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // One dialog is built with the first holder, so running tasks show and dismiss the same one.
        if(progress == null) {
            progress = new ProgressDialog(context);
            progress.setMessage(context.getString(R.string.wait));
        }
        View itemView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.approval_list_item,parent,false);

        view  = itemView;

        return new ApprovalHolder(itemView);
    }

    @Override
    public int getItemCount() {
        // Null-guarded, though the field is initialized and only cleared or refilled, so in
        // practice it returns the list size.
        return (null != approvals ? approvals.size() : 0);
    }

    @Override
    public void onBindViewHolder(ApprovalHolder holder, int position) {
        ApprovalModel appr = approvals.get(position);
        holder.bind(appr);
    }

    /**
     * Replaces the rows in place but does not call notifyDataSetChanged itself, so the list
     * redraws only after something notifies the adapter.
     */
    public void setData(List<ApprovalModel> approvals) {
        this.approvals.clear();
        this.approvals.addAll(approvals);
    }

    /**
     * Besides storing the guid, this opens ApprovalDialog for the approved sign-up, with its names
     * passed both through newInstance and through the arguments bundle.
     */
    private void setGUID(String userGuid, ApprovalModel am) {
        Log.i("GUID 0", "ok " + userGuid);
        this.guid = userGuid;
        Log.i("GUID 0", "not ok " + this.guid);

        Bundle args = new Bundle();
        Log.i("GUID 1", "idk " + this.guid);
        // The dialog reads the signed-up user's guid and names from its arguments, which survive
        // its recreation. Full name is first and last name joined by a single space.
        args.putString("guid", this.guid);
        args.putString("screen_name", am.getScreen_name());
        args.putString("full_name", am.getFirst_name() + " " + am.getLast_name());

        ApprovalDialog confirm = ApprovalDialog.newInstance(context, am);
        confirm.setArguments(args);
        confirm.show(mActivity.getFragmentManager(), "dialog");
        // Commits the show transaction now, so the dialog is attached before this method returns.
        mActivity.getFragmentManager().executePendingTransactions();
    }

    class ApprovalHolder extends RecyclerView.ViewHolder {

        private TextView userName;
        private TextView screen_name;
        private TextView apprDate;
        private TextView email_id;
        private final LinearLayout lower;
        private Button approve_bttn;
        private Button deny_bttn;
        private View view_Line;
        private View swipeLayout;
        private LinearLayout lletherpay;
        private TextView programDialog;
        private ImageButton dropDownBtn;

        /**
         * Each created holder fires its own program fetch, so the number of requests grows with
         * the number of holders created, not with the number of sign-ups. All results land in the
         * same shared lists.
         */
        public ApprovalHolder(View itemView) {
            super(itemView);
            this.userName = (TextView) itemView.findViewById(R.id.appr_name);
            this.email_id = (TextView) itemView.findViewById(R.id.appr_email_id);
            this.screen_name = (TextView) itemView.findViewById(R.id.appr_username);
            this.apprDate = (TextView) itemView.findViewById(R.id.appr_time);

            this.lower = (LinearLayout) itemView.findViewById(R.id.appr_lower);
            this.deny_bttn = (Button) itemView.findViewById(R.id.deny_bttn);
            this.approve_bttn = (Button) itemView.findViewById(R.id.approve_bttn);
            this.view_Line = itemView.findViewById(R.id.appr_line);
            this.swipeLayout= itemView;
            this.lletherpay = (LinearLayout) itemView.findViewById(R.id.lletherpay);
            // Must come before the GetProgram constructor so the task captures this holder's
            // program row rather than a previous holder's.
            llprogram = this.lletherpay;
            this.programDialog = (TextView) itemView.findViewById(R.id.textdialog);
            this.dropDownBtn = (ImageButton) itemView.findViewById(R.id.imageButton);
            getPrograms = new GetProgram(programDialog);
            getPrograms.execute();
        }

        /**
         * Called for every position, including when a recycled holder shows a different sign-up.
         * All listeners are reattached here so they close over the current model.
         */
        public void bind(final ApprovalModel appr) {
            String fname = appr.getFirst_name();
            String lname = appr.getLast_name();
            // Shown as first and last name joined by a single space, the same format setGUID
            // passes as full_name.
            userName.setText(fname + " " + lname);
            screen_name.setText(appr.getScreen_name());
            apprDate.setText(appr.getDate_ui());
            email_id.setText(appr.getEmail_id());
            // A recycled holder keeps another sign-up's program label, so each bind shows the
            // default again.
            programDialog.setText(programList.isEmpty() ? "No Program" : (String) programList.get(0));

            screen_name.setTextColor(Color.GRAY);
            email_id.setTextColor(Color.GRAY);
            apprDate.setTextColor(Color.GRAY);

            dropDownBtn.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    // The arrow button and the label open the same picker. It gets the shared
                    // label and id lists and this row's label view.
                    ApprovalProgramDialog confirm = ApprovalProgramDialog.newInstance(programList, programListID, programDialog);
                    confirm.show(mActivity.getFragmentManager(), "dialog");
                    mActivity.getSupportFragmentManager().executePendingTransactions();
                }
            });

            programDialog.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    ApprovalProgramDialog confirm = ApprovalProgramDialog.newInstance(programList, programListID, programDialog);
                    confirm.show(mActivity.getFragmentManager(), "dialog");
                    mActivity.getSupportFragmentManager().executePendingTransactions();
                }
            });

            approve_bttn.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    // With no client id, the request goes out with -1 and no label matching
                    // happens here. With a client id, the loop below maps the shown label to its
                    // id. For example, with labels ["Anxiety", "No Program"] and ids [7, null], a
                    // label of "Anxiety" sends program 7, and "No Program" passes a null id.
                    if(etherapy_client_id == 0){
                        new AcceptApproval(appr.getSignup_id(),appr, -1, lletherpay).execute();
                    }
                    // Approve with the program whose label is currently shown
                    for(int i = 0; i < programList.size(); i++) {
                        if(programList.get(i).equals(programDialog.getText().toString())) {

                            // A null id from the "No Program" entry casts to a null Integer
                            // without error, and AcceptApproval handles null.
                            etherapyProgramId = (Integer)programListID.get(i);
                            new AcceptApproval(appr.getSignup_id(),appr, etherapyProgramId, lletherpay).execute();

                        }
                    }

                }
            });

            deny_bttn.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    // Sends only the sign-up id. The row is removed in onPostExecute, not here.
                    new DeleteApproval(appr.getSignup_id(),appr).execute();
                }
            });


            // The item layout's root must be a SwipeLayout, or this cast fails. Swiping is
            // disabled, so the surface tap below is what reveals the action buttons.
            final SwipeLayout swipeL = (SwipeLayout) swipeLayout;
            swipeL.setSwipeEnabled(false);
            swipeL.setShowMode(SwipeLayout.ShowMode.LayDown);

            RelativeLayout layout = (RelativeLayout) swipeLayout.findViewById(R.id.appr_surface);

            // Reset on every bind so a recycled holder does not keep another sign-up's buttons
            // expanded.
            lower.setVisibility(View.GONE);

            layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The tap toggles the action section only while the swipe layout reports
                    // Close.
                    if(swipeL.getOpenStatus() == SwipeLayout.Status.Close) {
                        if(lower.getVisibility()==View.GONE){
                            lower.setVisibility(View.VISIBLE);
                        } else {
                            lower.setVisibility(View.GONE);
                        }

                    }
                }
            });
        }
    }

    class DeleteApproval extends AsyncTask<Void, Void, JSONObject> {

        private Integer id;
        private ApprovalModel am;
        private JSONObject response;

        public DeleteApproval(Integer id, ApprovalModel am) {
            this.am = am;
            this.id = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.show();
        }

        @Override
        protected void onPostExecute(JSONObject respo) {
            super.onPostExecute(respo);

            // The row is dropped unless the request failed or the server refused: then it stays
            // and the server error shows.
            if (HelperFunctions.failedOrRefused(respo)) {
                Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_LONG).show();
            } else {
                // Removes by equals using the model captured at bind time, so the match does not
                // depend on the row's current position.
                approvals.remove(am);
                notifyDataSetChanged();
            }
            progress.dismiss();
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            // The path is keyed by the logged-in clinician's stored user_guid, read from the
            // helper's storage on the background thread.
            String url = "https://api.app-backend.example/v1/users/" + HelperFunctions.getValue(context, "user_guid")+"/clinician/unapproved";
            JSONObject request = new JSONObject();
            try {
                request.put("signup_id", id);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            response = HelperFunctions.APIRequestDELETE(context,url,request);

            return response;
        }
    }

    class AcceptApproval extends AsyncTask<Void, Void, JSONObject> {

        private Integer id;
        private ApprovalModel am;
        private JSONObject response;
        private Integer programId;
        // The program row of the approved sign-up's holder.
        private LinearLayout row;

        public AcceptApproval(Integer id, ApprovalModel am, Integer pId, LinearLayout row) {
            this.programId = pId;
            this.row = row;
            this.am = am;
            this.id = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.show();
        }

        @Override
        protected void onPostExecute(JSONObject respoBody) {
            super.onPostExecute(respoBody);
            // The row is removed only once the response carries user_guid. A null response, or one
            // without it, is caught below: the row stays, the server error shows and no dialog opens.
            try {
                // getString throws JSONException when user_guid is absent, and a null response
                // throws NullPointerException. The broad catch below covers both cases.
                String signup_guid = respoBody.getString("user_guid");
                approvals.remove(am);
                notifyDataSetChanged();
                // Runs after the list is updated, so the dialog opens over a list that no longer
                // shows the approved sign-up.
                setGUID(signup_guid, am);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_LONG).show();
            }
            progress.dismiss();
        }

        @Override
        public JSONObject doInBackground(Void... voids) {
            String url = "https://api.app-backend.example/v1/users/" + HelperFunctions.getValue(context, "user_guid")+"/clinician/approve";
            // The request shape depends on the visibility that GetProgram set on the approved
            // row's program section.
            if(row.getVisibility() == View.GONE) {
                JSONObject request = new JSONObject();
                try {
                    request.put("signup_id", id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                response = HelperFunctions.APIRequestPOST(context,url,request);
            } else {
                JSONObject request = new JSONObject();
                try {
                    // Both -1 and null end with no etherapy_program key. Android's JSONObject.put
                    // with a null value removes the name instead of storing JSON null, so only a
                    // real id reaches the server.
                    if(programId != null && programId == -1) {
                        request.put("etherapy_program", null);
                    } else {
                        request.put("etherapy_program", programId);
                    }
                    request.put("signup_id", id);
                    Log.e("body", String.valueOf(request));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                response = HelperFunctions.APIRequestPOST(context,url,request);
            }
            return response;
        }
    }

    class GetProgram extends AsyncTask<Void, Void, JSONObject> {

        TextView programText;
        // The program row of the holder that started this fetch; llprogram moves on to later holders.
        LinearLayout row = llprogram;

        public GetProgram(TextView programText) {
            this.programText = programText;
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {

            JSONObject data;
            try {
                String url = "https://api.app-backend.example/v1/users/" + HelperFunctions.getValue(mActivity, "user_guid") + "/clinician/etherapyinfo";
                String jsonStr = HelperFunctions.APIRequestGET(mActivity, url);
                // A null or malformed body makes the JSONObject constructor throw. The catch turns
                // that into a null result, which onPostExecute ignores.
                data = new JSONObject(jsonStr);
                return data;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }


        @Override
        protected void onPostExecute(JSONObject msg) {
            super.onPostExecute(msg);
            // A failed fetch keeps the lists an earlier fetch filled, so approve still finds the
            // shown program.
            if(msg == null) {
                return;
            }
            programList.clear();
            programListID.clear();
            // Defaults to 0 when the key is missing or not numeric, which hides the program row
            // below.
            etherapy_client_id= msg.optInt("etherapy_client_id",0);
            if(etherapy_client_id != 0) {
                row.setVisibility(View.VISIBLE);
                JSONArray programs = msg.optJSONArray("program_options");
                // Defaults to -1 when no default is given, and that selects the branch that lists
                // every program in server order.
                int defaultProgramId = msg.optInt("default_program",-1);
                String defaultProgramName = "";
                if(programs!=null) {
                    for(int i=0; i<programs.length(); i++) {
                        JSONObject temp =  (JSONObject) programs.opt(i) ;
                        try {
                            // The default program is left out of the loop and remembered
                            // separately, so it can be put first afterwards. Its name is shown
                            // only on the holder that started this fetch, and it also sets the
                            // shared etherapyProgramId.
                            if(defaultProgramId!=-1) {
                                if(temp.getInt("Etherapy_Program_ID")!=defaultProgramId) {
                                    programList.add(temp.getString("Value"));
                                    programListID.add(temp.getInt("Etherapy_Program_ID"));
                                } else {
                                    defaultProgramName = temp.getString("Value");
                                    programText.setText(defaultProgramName);
                                    etherapyProgramId = defaultProgramId;
                                }
                            } else {
                                programList.add(temp.getString("Value"));
                                programListID.add(temp.getInt("Etherapy_Program_ID"));
                            }
                        } catch (JSONException e) {
                            // A JSONException from this entry is printed, and the loop goes on to
                            // the next one.
                            e.printStackTrace();
                        }
                    }
                    // Default program first, then the "No Program" option
                    if(defaultProgramId!=-1) {
                        // Example: options {3:"A"} and {5:"B"} with default 5 give labels ["B",
                        // "No Program", "A"] and ids [5, null, 3]. Without a default they give
                        // ["No Program", "A", "B"] and ids [null, 3, 5].
                        programList.add(0,defaultProgramName);
                        programListID.add(0,defaultProgramId);
                        programList.add(1,"No Program");
                        programListID.add(1,null);
                    } else {
                        programList.add(0,"No Program");
                        programListID.add(0,null);
                    }
                    // Rebinding every visible row resets each label to programList.get(0), which
                    // is the default program name or "No Program".
                    notifyDataSetChanged();
                }
            } else {
                // A hidden row makes AcceptApproval send only signup_id for this holder's sign-up.
                row.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Declares no methods. The adapter only stores the instance it is given, in mFragment.
     */
    public interface ListAdapterListener {
    }

}
