/*
 * Shows the messaging screen with two tabs: private conversations and discussion groups, swapped
 * inside a ViewSwitcher. onCreateView sets up the host activity's header bar and the tab buttons.
 * Each onResume starts GetMessages, whose onPostExecute builds a ConversationsList child and then
 * starts GetGroups. GetGroups builds a GroupsList child that ends with an "All Patients" entry.
 * onPause cancels both tasks, so a result that arrives after the pause is never applied. The host
 * must be a MainActivity that also implements OnFragmentInteractionListener.
 */
package com.lorlavio.android.fragment.Messaging;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ViewSwitcher;

import com.lorlavio.android.R;
import com.lorlavio.android.activities.MainActivity;
import com.lorlavio.android.models.ConversationModel;
import com.lorlavio.android.models.GroupModel;
import com.lorlavio.android.util.HelperFunctions;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MessagesMainFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MessagesMainFragment extends Fragment implements View.OnClickListener{

    /**
     * Child list fragments rebuilt by each successful load; individual stays null until
     * GetMessages has attached one, and groupFrag until GetGroups has.
     */
    private Fragment individual = null, groupFrag;

    /**
     * Tab controls: the selected tab has white text and a visible underline, the other has dimmed
     * text and a hidden underline; the unread views are dots shown when a tab has unread items.
     */
    private Button indivButton, groupButton;
    private View indivLine, groupLine;
    private View indivUnread, groupUnread;

    private OnFragmentInteractionListener mListener;
    private ViewSwitcher switcher;

    private MainActivity mActivity;

    /**
     * Replaced with a new empty list on each resume and handed to GroupsList under the "messages"
     * key.
     */
    private ArrayList<ConversationModel> groupList;

    /**
     * Kept so onPause can cancel whichever request is still running.
     */
    private GetMessages getMessages;
    private GetGroups getGroups;

    public MessagesMainFragment() {
        // Required empty public constructor
    }

    /**
     * Facilitates creating a new instance of this fragment.
     *
     * @return A new instance of fragment MessagesMainFragment.
     */
    public static MessagesMainFragment newInstance() {
        MessagesMainFragment fragment = new MessagesMainFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_messages_main, container, false);

        indivButton = (Button) v.findViewById(R.id.msg_indiv_btn);
        groupButton = (Button) v.findViewById(R.id.msg_group_btn);

        indivLine = v.findViewById(R.id.msg_indiv_line);
        groupLine = v.findViewById(R.id.msg_group_line);

        switcher = (ViewSwitcher) v.findViewById(R.id.messages_switcher);

        indivUnread = v.findViewById(R.id.unreadIndividualIndicator);
        groupUnread = v.findViewById(R.id.unreadGroupIndicator);

        // The header widgets belong to MainActivity. The left menu button is handled by the
        // activity, while the right add button routes to this fragment's onClick.
        mActivity = (MainActivity) getActivity();
        mActivity.title_upper.setText(getString(R.string.messages_header));
        mActivity.left_upper.setBackground(mActivity.getDrawable(R.drawable.menu));
        mActivity.left_upper.setOnClickListener(mActivity);
        mActivity.right_upper.setBackground(mActivity.getDrawable(R.drawable.add));
        mActivity.right_upper.setVisibility(View.VISIBLE);
        mActivity.right_upper.setOnClickListener(this);
        mActivity.header.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.header));

        // Starting state is the individual tab selected: group underline hidden and group text
        // dimmed.
        groupLine.setVisibility(View.INVISIBLE);
        groupButton.setTextColor(ContextCompat.getColor(getContext(), R.color.low_opacity_white));

        groupButton.setOnClickListener(this);
        indivButton.setOnClickListener(this);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Calls clearAdapter on the list attached by the previous load, if any, before the reload
        // starts.
        if(individual != null) {
            ((ConversationsList)individual).clearAdapter();
        }

        // Each resume runs a full reload; the groups request is chained from GetMessages rather
        // than started here.
        groupList = new ArrayList<>();
        getMessages = new GetMessages();
        getMessages.execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        // cancel(true) stops onPostExecute from running, so a cancelled task never replaces child
        // fragments or touches views after the pause.
        if(getMessages != null) getMessages.cancel(true);
        if(getGroups != null) getGroups.cancel(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to an activity that lacks the listener fails right away with a
        // RuntimeException.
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
     * Removes both nested lists in separate transactions, so both should have been created by
     * completed loads.
     */
    public void removingNested() {
        getChildFragmentManager().beginTransaction().remove(individual).commit();
        getChildFragmentManager().beginTransaction().remove(groupFrag).commit();
    }

    @Override
    public void onClick(View view) {
        // Handles three sources: the two tab buttons and the activity's right header button.
        switch (view.getId()) {
            case R.id.msg_indiv_btn:
                indivButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

                indivLine.setVisibility(View.VISIBLE);
                groupLine.setVisibility(View.INVISIBLE);

                // Child 0 holds the individual list and child 1 the group list; the add button is
                // only shown on the individual tab.
                switcher.setDisplayedChild(0);

                mActivity.right_upper.setVisibility(View.VISIBLE);

                groupButton.setTextColor(ContextCompat.getColor(getContext(), R.color.low_opacity_white));
                break;

            case R.id.msg_group_btn:
                groupButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

                groupLine.setVisibility(View.VISIBLE);
                indivLine.setVisibility(View.INVISIBLE);

                switcher.setDisplayedChild(1);

                mActivity.right_upper.setVisibility(View.INVISIBLE);

                indivButton.setTextColor(ContextCompat.getColor(getContext(), R.color.low_opacity_white));
                break;

            case R.id.right_upper:
                // Asks the host to start patient selection for a new message, with no extra data.
                mListener.selectPatient("messages", null);
                break;

        }
    }

    /**
     * Fetches the user's messages in the background and turns the private ones into a
     * ConversationsList on the UI thread.
     */
    class GetMessages extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                // A null result means the request failed; no list is built, but the groups request
                // below still starts.
                if(s != null) {
                    ConversationModel model;
                    JSONObject response, obj;
                    JSONArray arr;

                    Boolean hasUnread = false;

                    ArrayList<ConversationModel> list = new ArrayList<>();
                    // Expects {"messages":{"message":[...]}}; a null "message" leaves the list
                    // empty but still attaches an empty ConversationsList.
                    response = new JSONObject(s).getJSONObject("messages");

                    if (!response.isNull("message")) {
                        arr = response.getJSONArray("message");
                        for (int x = 0; x < arr.length(); x++) {
                            obj = arr.getJSONObject(x);
                            model = new ConversationModel();

                            // Only private messages become conversations; any other message_type
                            // is skipped.
                            if (obj.getString("message_type").equalsIgnoreCase("private")) {
                                // A conversation counts as read only when the flag is exactly "n";
                                // any "y" turns on the tab's unread dot.
                                model.setRead(obj.getString("is_unread_flag").equals("n"));
                                model.setGuid(obj.getString("message_guid"));
                                if(obj.getString("is_unread_flag").equals("y")) hasUnread = true;
                                model.setDateStr(obj.getString("date"));
                                model.setLastMessage(URLDecoder.decode(obj.getString("text"), "UTF-8"));

                                // Shows the other participant: if the current user is the
                                // recipient, the sender's thumbnail, name and guid are used,
                                // otherwise the recipient's. Only the sender's screen name is
                                // optional, with "" as its default.
                                if (obj.getString("to_user_guid").equals(HelperFunctions.getValue(getActivity(), "user_guid"))) {
                                    model.setImg_url(obj.getString("from_user_thumbnail"));
                                    model.setSubject(obj.optString("from_user_screenname", ""));
                                    model.setSubjectGuid(obj.getString("from_user_guid"));
                                } else {
                                    model.setSubjectGuid(obj.getString("to_user_guid"));
                                    model.setImg_url(obj.getString("to_user_thumbnail"));
                                    model.setSubject(obj.getString("to_user_screenname"));
                                }

                                // Duplicates are dropped through ConversationModel.equals, keeping
                                // the first occurrence, so if the server lists newest first, each
                                // conversation keeps its latest message.
                                if (list.size() == 0)
                                    list.add(model);
                                else if (!list.contains(model)) {
                                    list.add(model);
                                }
                            }
                        }
                    }

                    if(hasUnread) indivUnread.setVisibility(View.VISIBLE);
                    else indivUnread.setVisibility(View.INVISIBLE);

                    individual = new ConversationsList();

                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("messages", list);

                    individual.setArguments(bundle);

                    // A new ConversationsList takes the place of the earlier one on every successful
                    // load.
                    ft.replace(R.id.msg_indiv_fragment, individual).commit();
                }

                // The groups load always follows this one, even after a failed request. A parsing
                // exception above jumps to the catch and skips it.
                getGroups = new GetGroups();
                getGroups.execute();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public String doInBackground(Void... voids) {
            try {
                String link = "https://api.backend.example/v1/users/" + HelperFunctions.getValue(getActivity(), "user_guid")
                        + "/messages";

                return HelperFunctions.APIRequestGET(getActivity(), link);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Fetches the user's discussion groups and shows them, plus an "All Patients" entry, in a
     * GroupsList.
     */
    class GetGroups extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPostExecute(String response) {

            try {
                JSONObject obj, group, mem;
                JSONArray arr;
                GroupModel model;
                ArrayList<GroupModel> list = new ArrayList<>();
                boolean hasUnread = false;
                // When the response is null or "group" is null, no GroupsList is attached and the
                // group unread dot keeps its previous state.
                if(response != null) {
                    obj = new JSONObject(response);
                    group = obj.getJSONObject("groups");
                    if(!group.isNull("group")) {
                        arr = group.getJSONArray("group");
                        for (int x = 0; x < arr.length(); x++) {
                            obj = arr.getJSONObject(x);
                            model = new GroupModel();
                            model.setName(obj.getString("name"));
                            model.setAll(false);
                            model.setId(obj.getString("group_guid"));
                            mem = obj.optJSONObject("members");
                            // "members" and its "member" array are both optional; when either is
                            // missing the model's size is never set.
                            JSONArray members = mem != null ? mem.optJSONArray("member") : null;

                            if(members != null) model.setSize(members.length());


                            list.add(model);
                            // As with conversations, only "y" marks a group unread and turns on
                            // the tab's dot.
                            model.setHasUnread(obj.getString("is_unread_flag").equals("y"));
                            if(obj.getString("is_unread_flag").equals("y")) hasUnread = true;
                        }
                        // Extra entry representing every patient of the user
                        model = new GroupModel();
                        model.setName("All Patients");
                        model.setAll(true);
                        model.setId("all");
                        // The count comes from the activity's patients list. For example, with 3
                        // groups from the server, the list holds 4 entries and "All Patients" is
                        // last.
                        model.setSize(mActivity.patients.size());

                        model.setHasUnread(false);

                        list.add(model);

                        if(hasUnread) groupUnread.setVisibility(View.VISIBLE);
                        else groupUnread.setVisibility(View.INVISIBLE);

                        groupFrag = new GroupsList();

                        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                        Bundle bundle = new Bundle();

                        // GroupsList receives both keys: "messages" with groupList and "groups"
                        // with the built list.
                        bundle.putParcelableArrayList("messages", groupList);
                        bundle.putParcelableArrayList("groups", list);

                        groupFrag.setArguments(bundle);

                        ft.replace(R.id.msg_group_fragment, groupFrag).commit();
                    }
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            // Called after the try block, so it runs whether or not parsing succeeded.
            super.onPostExecute(response);

        }

        @Override
        public String doInBackground(Void... voids) {
            try {
                String link = "https://api.backend.example/v1/users/" + HelperFunctions.getValue(getActivity(), "user_guid")
                        + "/groups/?filter_type=Discussion";

                return HelperFunctions.APIRequestGET(getActivity(), link);

            } catch(Exception e) {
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
         * request names the flow that asks for a patient ("messages" here); item may be null.
         */
        void selectPatient(String request, Bundle item);
    }
}
