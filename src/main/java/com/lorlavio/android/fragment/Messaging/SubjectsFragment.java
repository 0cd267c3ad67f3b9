/*
 * Lists the discussion subjects of one group. newInstance stores the group guid and name as char
 * arrays, and onCreate turns them back into strings. onCreateView sets the header: back button,
 * group name as title, and add button. Each onResume starts GetSubjects, which fetches every group
 * message of the user, keeps those whose group guid matches, and attaches a new ConversationsList.
 * Back pops the activity back stack; add asks the host to create a subject in this group.
 */
package com.lorlavio.android.fragment.Messaging;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lorlavio.android.R;
import com.lorlavio.android.activities.MainActivity;
import com.lorlavio.android.models.ConversationModel;
import com.lorlavio.android.util.HelperFunctions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SubjectsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SubjectsFragment extends Fragment implements View.OnClickListener{

    /**
     * groupId filters the fetched subjects and is passed on when creating a subject; groupName
     * becomes the header title.
     */
    private String groupId;
    private String groupName;

    private ConversationsList convos;

    private OnFragmentInteractionListener mListener;

    /**
     * Container whose id receives the ConversationsList in each fragment transaction.
     */
    private RelativeLayout list;

    private MainActivity mActivity;

    private GetSubjects getSubjects;

    public SubjectsFragment() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of this fragment for the group with this guid and name.
     * @return A new instance of fragment SubjectsFragment.
     */

    public static SubjectsFragment newInstance(String guid, String name) {
        SubjectsFragment fragment = new SubjectsFragment();
        Bundle args = new Bundle();
        // Both values must be non-null, since toCharArray is called on them.
        args.putCharArray("guid", guid.toCharArray());
        args.putCharArray("name", name.toCharArray());

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Arguments must carry "guid" and "name" as char arrays, as newInstance puts them.
            groupId = new String(getArguments().getCharArray("guid"));
            groupName = new String(getArguments().getCharArray("name"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_subjects, container, false);

        list = (RelativeLayout) v.findViewById(R.id.subject_list);

        mActivity = (MainActivity) getActivity();
        mActivity.left_upper.setBackground(mActivity.getDrawable(R.drawable.back));
        mActivity.left_upper.setOnClickListener(this);
        // groupName is null here if the fragment was created without arguments.
        mActivity.title_upper.setText(groupName);
        mActivity.right_upper.setVisibility(View.VISIBLE);
        mActivity.right_upper.setBackground(mActivity.getDrawable(R.drawable.add));
        mActivity.right_upper.setOnClickListener(this);

        // This list stands until GetSubjects attaches a new one with the data that arrived.
        convos = new ConversationsList();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume fetches the subjects again and replaces the previous list.
        getSubjects = new GetSubjects(groupId);
        getSubjects.execute();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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

    public void removingNested() {
        // Removes whichever list convos currently points to, which is the placeholder until a load
        // has finished.
        getChildFragmentManager().beginTransaction().remove(convos).commit();
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            // Back pops the activity's fragment back stack rather than this fragment's child
            // stack.
            case R.id.left_upper:
                mActivity.getSupportFragmentManager().popBackStack();
                break;

            case R.id.right_upper:
                mListener.toCreateSubject(groupId, groupName);
                break;
        }
    }

    /**
     * Loads every group message of the user and keeps the subjects of the group guid given to the
     * constructor.
     */
    class GetSubjects extends AsyncTask<Void, Void, String> {

        private String guid;

        public GetSubjects(String group) {
            guid = group;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                ArrayList<ConversationModel> subjectList = new ArrayList<>();

                // Expects conversations.messages with a "status" object and a "message" array. opt
                // calls give null for missing parts, and any resulting failure, including a null
                // s, falls into the catch, so no list is attached.
                JSONObject response = new JSONObject(s).optJSONObject("conversations"), messagesObj, one;

                messagesObj = response.optJSONObject("messages");

                JSONObject status = messagesObj.optJSONObject("status");

                JSONArray messageArray;

                messageArray = messagesObj.optJSONArray("message");

                // Messages are read only when status success is "y"; otherwise an empty list is
                // still attached.
                if(status.optString("success").equals("y")) {
                    for(int x = 0; x < messageArray.length(); x++) {
                        one = messageArray.getJSONObject(x);
                        ConversationModel model = new ConversationModel();
                        model.setGuid(one.getString("message_guid"));
                        model.setRead(one.getString("is_unread_flag").equals("n"));
                        // Message text and topic title are URL-decoded with Uri.decode.
                        model.setLastMessage(Uri.decode(one.getString("text")));
                        model.setDateStr(one.getString("date"));

                        JSONObject groupMessagesObj = one.getJSONObject("group_messages");
                        JSONObject group = groupMessagesObj.getJSONObject("group");

                        model.setSubject(Uri.decode(group.getString("topic_title")));
                        model.setSubjectGuid(group.getString("topic_guid"));
                        model.setGroupGuid(group.getString("group_guid"));
                        model.setTopicGuid(group.getString("topic_guid"));
                        // A subject is closed only when is_closed is "1"; a missing field counts
                        // as "0".
                        model.setClosed(group.optString("is_closed", "0").equalsIgnoreCase("1"));

                        // Only keep subjects belonging to this group
                        if(!subjectList.contains(model) && model.getGroupGuid().equals(this.guid)) {
                            subjectList.add(model);
                        }
                    }
                }

                // The transaction runs through the activity's UI thread and uses the child
                // fragment manager.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                        Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList("messages", subjectList);
                        // Each load attaches a new list in place of the one of an earlier resume.
                        convos = new ConversationsList();
                        convos.setArguments(bundle);
                        ft.replace(R.id.subject_list, convos).commit();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public String doInBackground(Void... voids) {
            try {
                String link = "https://api.backend.example/v1/users/" + HelperFunctions.getValue(getActivity(), "user_guid")
                        + "/messages/groups";

                return HelperFunctions.APIRequestGET(getActivity(), link);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the guid and name of the group in which a new subject should be created.
         */
        void toCreateSubject(String guid, String name);
    }
}
