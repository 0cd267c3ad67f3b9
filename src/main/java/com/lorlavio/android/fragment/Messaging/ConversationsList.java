package com.lorlavio.android.fragment.Messaging;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorlavio.android.R;
import com.lorlavio.android.models.ConversationModel;
import com.lorlavio.android.util.HelperFunctions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ConversationsList.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ConversationsList#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ConversationsList extends Fragment implements ConversationRecycleAdapter.ListAdapterListener {
    /**
     * The host activity must implement OnFragmentInteractionListener; onAttach enforces this. Both
     * adapter callbacks end in toMessage.
     */
    private OnFragmentInteractionListener mListener;

    private List<ConversationModel> messages;
    private MarkAsRead markAsRead;
    private ConversationRecycleAdapter adapter;
    private RecyclerView list;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ConversationsList.
     */
    public static ConversationsList newInstance() {
        ConversationsList fragment = new ConversationsList();

        // The Bundle is empty, so onCreate finds no "messages" entry and the list stays null. The
        // adapter then shows no rows.
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.messages = getArguments().getParcelableArrayList("messages");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_conversation_list, container, false);
        adapter = new ConversationRecycleAdapter(getContext(), messages, this);
        list = (RecyclerView) view.findViewById(R.id.convo_list);
        list.setAdapter(adapter);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled AsyncTask does not run onPostExecute, so leaving the screen stops the
        // conversation from opening afterwards.
        if(markAsRead != null) markAsRead.cancel(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // Failing at attach time means later calls on mListener need no type check.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void selectedConversation(String guid, String groupId, String subjectName) {
        mListener.toMessage(guid, groupId, subjectName, true);
    }

    @Override
    public void markRead(String messageGuid, String subjectGuid, String groupId, String subjectName) {
        // Only the latest task is held. A quick second click cancels the earlier one before its
        // result, so only the latest conversation opens and onPause cancels that one. The earlier
        // POST still runs to its end.
        if (markAsRead != null) markAsRead.cancel(false);
        markAsRead = new MarkAsRead(messageGuid, subjectGuid, groupId, subjectName);
        markAsRead.execute();
    }

    public void clearAdapter() {
        adapter.setData(new ArrayList<ConversationModel>());
        // Setting the same adapter again makes the list drop its current views and rebind from the
        // now empty data.
        list.setAdapter(adapter);
    }

    class MarkAsRead extends AsyncTask<Void, Void, JSONObject> {
        private String messageGuid;
        private String subjectGuid;
        private String groupId;
        private String subjectName;

        public MarkAsRead(String messageGuid, String subjectGuid, String groupId, String subjectName) {
            this.messageGuid = messageGuid;
            this.subjectGuid = subjectGuid;
            this.groupId = groupId;
            this.subjectName = subjectName;
        }

        @Override
        protected void onPostExecute(JSONObject jResult) {
            super.onPostExecute(jResult);
            // The conversation opens whether the POST returned a result or null after an
            // exception. The response is not inspected.
            mListener.toMessage(subjectGuid, groupId, subjectName, true);
        }
        @Override
        public JSONObject doInBackground(Void... arg0) {
            try {
                String url = "https://api.service.example/v1/users/" + HelperFunctions.getValue(getActivity(), "user_guid") + "/log/message/" + messageGuid;
                return HelperFunctions.APIRequestPOST(getActivity(), url);
            } catch (Exception ex) {
                ex.printStackTrace();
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
         * Implementations here pass isExisting true. CreateSubject passes false for a new topic.
         */
        void toMessage(String subjectGuid, String groupId, String subjectName, boolean isExisting);
    }
}
