/*
 * Shows one message thread: a private conversation with one user, a group topic, or a broadcast
 * thread to all participants. It loads history over HTTP in AsyncTasks and sends new messages by
 * HTTP POST, then relays successful private and group sends on a socket.io socket. It appends live
 * messages that arrive on the "send:message" event. onCreate reads the arguments written by
 * newInstance. onCreateView builds the views, derives the private room key, registers the socket
 * listener, joins a room and starts the fetch that fits the thread kind. Each row is a JSONObject
 * with keys such as isGroup, text, isMe, imageUrl, screenname, date, GUID and viewed, kept in one
 * list that the tasks and the adapter share.
 */
package com.lorlavio.android.fragment.Messaging;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlavio.android.R;
import com.lorlavio.android.activities.MainActivity;
import com.lorlavio.android.models.MessageUser;
import com.lorlavio.android.models.PatientModel;
import com.lorlavio.android.util.HelperFunctions;
import com.lorlavio.android.util.SocketApplication;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import microsoft.aspnet.signalr.client.Platform;
import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement OnFragmentInteractionListener, or onAttach throws. It must also
 * be a MainActivity, because onCreateView casts getActivity() and uses that activity's header
 * views, patient list and conversationGuid field.
 */
public class MessageFragment extends Fragment implements View.OnClickListener {

    private final String TAG = "MESSAGE FRAGMENT";
    /**
     * Set in onAttach and cleared in onDetach; the back-key handler of a private thread calls it.
     */
    private OnFragmentInteractionListener mListener;
    private MessageRecycleAdapter adapter;
    private RecyclerView recycler;
    private SocketApplication socketApp;
    private Socket socket;
    private LinearLayout noMessages;
    private TextView closedMsg;
    private EditText messageText;
    /**
     * Created empty in onCreateView. The fetch tasks fill it and later sends and socket messages
     * append to it; each append is followed by notifyDataSetChanged on the adapter that setAdapter
     * built from this list.
     */
    private ArrayList<JSONObject> messages;
    private ImageView sendBtn;
    /**
     * guid is the other user's guid, a group topic guid, or one of the markers "allParticipants"
     * and "newTopic". A non-null groupGuid marks a group thread. After a successful group send or
     * a new topic, guid is replaced by the topic guid the server returns. convGUID is the private
     * room key built in onCreateView.
     */
    private String guid, subjectName, groupGuid, convGUID;
    private MainActivity mActivity;
    /**
     * Shared loading dialog, shown by the two fetch tasks and by CreateNewSubject; each send task
     * creates a dialog of its own.
     */
    private ProgressDialog progress;
    /**
     * Task handles are kept so that onPause can cancel pending work and onResume can restart a
     * cancelled load.
     */
    private GetIndividualMessages getIndividualMessages;
    private GetGroupMessages getGroupMessages;
    private SendIndividualMessage sendIndividualMessage;
    private SendAllParticipants sendAllParticipants;
    private SendGroupMessage sendGroupMessage;
    private CreateNewSubject createNewSubject;

    /**
     * The framework re-creates fragments through this public no-argument constructor, so all
     * inputs travel in the arguments Bundle from newInstance.
     */
    public MessageFragment() {
    }

    /**
     * guid and name must be non-null, since toCharArray is called on them. groupId may be null;
     * the "groupId" key is then absent and the thread is treated as private or all-participants.
     */
    public static MessageFragment newInstance(String guid, String groupId, String name) {
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putCharArray("guid", guid.toCharArray());
        args.putCharArray("name", name.toCharArray());
        if (groupId != null)
            args.putCharArray("groupId", groupId.toCharArray());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getCharArray returns null for an absent key, so groupGuid stays null unless newInstance
        // stored a groupId.
        if (getArguments() != null) {
            guid = new String(getArguments().getCharArray("guid"));
            subjectName = new String(getArguments().getCharArray("name"));
            if (getArguments().getCharArray("groupId") != null)
                groupGuid = new String(getArguments().getCharArray("groupId"));
            // Registers the Android platform component with the SignalR client library before any
            // of its clients are used.
            Platform.loadPlatformComponent(new AndroidPlatformComponent());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, container, false);

        // Not cancelable, so the user cannot dismiss it by hand while a fetch is running; the
        // tasks and onPause dismiss it.
        progress = new ProgressDialog(getContext());
        progress.setMessage(getString(R.string.loading_messages));
        progress.setCancelable(false);

        messageText = (EditText) view.findViewById(R.id.send_message_text);
        closedMsg = (TextView) view.findViewById(R.id.closedMsg);
        sendBtn = (ImageView) view.findViewById(R.id.message_send);
        // The same onClick handles both this button and the header's back arrow, told apart by
        // view id.
        sendBtn.setOnClickListener(this);

        // Turns the activity header into a back arrow with the thread's title and hides its
        // right-hand control for as long as this thread is shown.
        mActivity = (MainActivity) getActivity();
        mActivity.left_upper.setVisibility(View.VISIBLE);
        mActivity.left_upper.setBackground(mActivity.getDrawable(R.drawable.arrow));
        mActivity.left_upper.setOnClickListener(this);
        mActivity.right_upper.setVisibility(View.GONE);
        mActivity.title_upper.setText(subjectName);
        mActivity.header.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.header));
        recycler = (RecyclerView) view.findViewById(R.id.messages_recycler);
        messages = new ArrayList<>();
        noMessages = (LinearLayout) view.findViewById(R.id.no_messages);
        TextView noMessagesName = (TextView) view.findViewById(R.id.no_messages_name);
        noMessagesName.setText(subjectName);
        ImageView noMessagesThumb = (ImageView) view.findViewById(R.id.no_messages_pic);

        // The two user guids are joined with "_privatemessage_", smaller guid first, so both
        // participants derive the same room key. Example: own guid "b1", other "a9":
        // "b1".compareTo("a9") is positive, giving "a9_privatemessage_b1"; the other side, with
        // own "a9" and other "b1", gets a negative result and builds the same string.
        if (HelperFunctions.getValue(getContext(), "user_guid").compareTo(guid) < 0) {
            convGUID = HelperFunctions.getValue(getContext(), "user_guid") + "_privatemessage_" + guid;
        } else {
            convGUID = guid + "_privatemessage_" + HelperFunctions.getValue(getContext(), "user_guid");
        }
        // The listener is attached before any room is joined, so no message for the room can
        // arrive while no handler is registered; onDestroy removes both.
        socketApp = new SocketApplication(mActivity);
        socket = socketApp.getSocket();
        socket.on("send:message", onNewMessage);
        socketApp.setSocketListeners();

        //check if it is not the all participants thread
        if (!guid.equalsIgnoreCase("allParticipants")) {
            //individual conversation or group topic
            if (groupGuid == null) {
                // Private thread: history is fetched and the room is joined right away, without
                // waiting for the result.
                getIndividualMessages = new GetIndividualMessages();
                getIndividualMessages.execute();

                // Probe object for indexOf, which finds a matching patient under PatientModel's
                // equals; only guid and an empty id are set. A match supplies the thumbnail for
                // the empty-thread view.
                PatientModel lookup = new PatientModel();
                lookup.setGuid(guid);
                lookup.setId("");
                // The room is joined only if the socket is connected at this moment; nothing here
                // retries later.
                if (socketApp.isConnected()) {
                    socket.emit("join:room", convGUID);
                    socketApp.setInRoom(true);
                }

                if (mActivity.patients.indexOf(lookup) != -1) {
                    PatientModel patient = mActivity.patients.get(mActivity.patients.indexOf(lookup));
                    HelperFunctions.glideOrDefault(getContext(), patient.getImage_url(), noMessagesThumb);
                }

                // The root view must be focusable and focused to receive key events at all.
                view.setFocusableInTouchMode(true);
                view.requestFocus();
                view.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Only the key-down of Back is consumed and handed to the host; the key-up
                        // and every other key return false and go on to default handling.
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                            mListener.onMessagesClick();
                            return true;
                        }
                        return false;
                    }
                });
            } else {
                // A group room is named by the topic guid itself. A "newTopic" has no guid on the
                // server yet, so SendGroupMessage joins its room after the first send.
                if (socketApp.isConnected() && !guid.equalsIgnoreCase("newTopic")) {
                    socket.emit("join:room", guid);
                    socketApp.setInRoom(true);
                }
                noMessagesThumb.setImageResource(R.drawable.group);
                if (!guid.equalsIgnoreCase("newTopic")) {
                    getGroupMessages = new GetGroupMessages();
                    getGroupMessages.execute();
                } else {
                    // A new topic has no history, but it still needs an adapter so that the first
                    // send can append a row and notify it.
                    setAdapter(messages);
                    noMessages.setVisibility(View.VISIBLE);
                }
            }
        } else {
            //and all participants doesnt have messages
            noMessagesThumb.setImageResource(R.drawable.all_group);
            // No adapter is set for this thread; its send leaves the screen on success, and
            // onNewMessage returns early while adapter is null.
            noMessages.setVisibility(View.VISIBLE);
        }


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Holds this thread's guid only while the fragment is resumed; onPause clears it.
        mActivity.conversationGuid = guid;
        // A load that onPause cancelled before its result came is started again.
        if (getIndividualMessages != null && getIndividualMessages.isCancelled()) {
            getIndividualMessages = new GetIndividualMessages();
            getIndividualMessages.execute();
        }
        // Same restart for a group load that was cancelled before it finished.
        if (getGroupMessages != null && getGroupMessages.isCancelled()) {
            getGroupMessages = new GetGroupMessages();
            getGroupMessages.execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mActivity.conversationGuid = "";
        // The keyboard is closed using the message box's window token, so it does not stay open
        // over the next screen.
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //Hide the soft keyboard.
        imm.hideSoftInputFromWindow(messageText.getWindowToken(), 0);

        // cancel(true) means AsyncTask calls onCancelled instead of onPostExecute, so no task
        // touches the views after the fragment is paused. A load is cancelled only before its
        // result, and its loading dialog closes until onResume starts it again.
        if (getIndividualMessages != null && getIndividualMessages.getStatus() != AsyncTask.Status.FINISHED)
            getIndividualMessages.cancel(true);
        if (getGroupMessages != null && getGroupMessages.getStatus() != AsyncTask.Status.FINISHED)
            getGroupMessages.cancel(true);
        // Closes the shared dialog that a cancelled load left open, because a cancelled task never
        // reaches its own dismiss call.
        progress.dismiss();
        // Send tasks are cancelled whatever their state; cancel has no effect on a task that has
        // already completed. A cancelled send skips onPostExecute, so its text stays in the box,
        // and its onCancelled closes its dialog.
        if (sendAllParticipants != null)
            sendAllParticipants.cancel(true);
        if (sendIndividualMessage != null)
            sendIndividualMessage.cancel(true);
        if (sendGroupMessage != null)
            sendGroupMessage.cancel(true);
        if (createNewSubject != null)
            createNewSubject.cancel(true);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaves the room that was joined: convGUID for a private thread, otherwise guid, which by
        // now may hold a topic guid a send returned.
        if (groupGuid == null) {
            socket.emit("leave:room", convGUID);
            socketApp.setInRoom(false);
        } else {
            socket.emit("leave:room", guid);
            socketApp.setInRoom(false);
        }
        // After this, the destroyed fragment gets no more "send:message" callbacks; onNewMessage
        // would otherwise call getActivity() after the fragment is gone.
        socketApp.removeSocketListeners();
        socket.off("send:message", onNewMessage);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time rather than at the first back press of a private thread.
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
     * Called after each fetch, and by a new topic that starts empty. Each call builds a fresh
     * adapter and layout manager over the given list and jumps to its last row.
     */
    public void setAdapter(ArrayList<JSONObject> messages) {

        adapter = new MessageRecycleAdapter(getContext(), messages, mActivity);
        recycler.setAdapter(adapter);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter.notifyDataSetChanged();
        // With an empty list this passes -1.
        recycler.scrollToPosition(adapter.getItemCount() - 1);
        // Whenever the list's bottom edge moves up, as when the window shrinks, the newest row is
        // scrolled into view again after 100 ms, once the new layout has settled.
        recycler.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom < oldBottom) {
                    recycler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recycler.scrollToPosition(adapter.getItemCount() - 1);
                        }
                    }, 100);
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Both ids are reached through this fragment being set as the listener: the send icon in
        // onCreateView and the header arrow on the activity.
        switch (v.getId()) {
            case R.id.message_send:
                // The listener is removed while sendMessage runs and restored right after it.
                // sendMessage returns as soon as a task is started, so the button is live again
                // before the request completes; each send task's onPostExecute sets it again.
                v.setOnClickListener(null);
                sendMessage();
                v.setOnClickListener(this);
                break;
            case R.id.left_upper:
                mActivity.getSupportFragmentManager().popBackStack();
                break;
        }
    }

    /**
     * Chooses one of three send tasks by thread kind; CreateNewSubject is not started from here.
     */
    private void sendMessage() {
        String text = messageText.getText().toString().trim();
        // The text is trimmed first, so an empty or whitespace-only entry sends nothing and the
        // box is left unchanged.
        if (text.length() > 0) {
            //direct message conversation
            if (groupGuid == null) {
                //normal direct message
                if (!guid.equalsIgnoreCase("allParticipants")) {
                    sendIndividualMessage = new SendIndividualMessage(text);
                    sendIndividualMessage.execute();
                } else {//all participants thread
                    sendAllParticipants = new SendAllParticipants(text);
                    sendAllParticipants.execute();
                }
            } else {
                sendGroupMessage = new SendGroupMessage(text);
                sendGroupMessage.execute();
            }
        }
    }

    /**
     * Walks the list in server order. Once a row with a non-zero "viewed" is met, every later row
     * with "viewed" 0 is set to 1, and rows before it stay as they were. Example: viewed values 0,
     * 5, 0, 0 become 0, 5, 1, 1. A row without "viewed" throws, and the walk stops at that row.
     */
    private void setMessagesViewed(ArrayList<JSONObject> messages){
        boolean viewedMsg = false;
        try {
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).getInt("viewed") != 0) {
                    viewedMsg = true;
                }
                // The flag never resets, so a single viewed row marks all rows after it.
                if (viewedMsg) {
                    if (messages.get(i).getInt("viewed") == 0) {
                        messages.get(i).put("viewed", 1);
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Relays a message that the server has already accepted to everyone in the room. The keys here
     * are exactly those that onNewMessage reads, and isGroup is "y" or "n".
     */
    private void sendSocketMessage(String text, String convGUID, String imageUrl, String screenName, String isGroup) {
        // With no connection the relay is skipped silently; the message is still stored on the
        // server and appears in the next fetch.
        if (!socketApp.isConnected()) return;
        JSONObject mJSON = new JSONObject();
        try {
            mJSON.put("text", text);
            mJSON.put("Conversation_GUID", convGUID);
            mJSON.put("file", imageUrl);
            mJSON.put("name", screenName);
            mJSON.put("isGroup", isGroup);
            // The sender's guid, so that group members' rows can bind the sender.
            mJSON.put("user_guid", HelperFunctions.getValue(getContext(), "user_guid"));

            // The room is named by Conversation_GUID: convGUID for private threads and the topic
            // guid for groups.
            socket.emit("send:message", mJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets the host react when Back is pressed on a private thread.
     */
    public interface OnFragmentInteractionListener {
        void onMessagesClick();
    }

    /**
     * Handles socket messages from other participants. Every row it adds has isMe false; the
     * sender's own row is added by the send task.
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            // Socket callbacks do not run on the main thread, and the rows and views can only be
            // changed there.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The row is stamped with the time it was received, formatted in UTC to
                        // the minute as yyyy-MM-dd'T'HH:mm, because the payload carries no time.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
                        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        String date = simpleDateFormat.format(Calendar.getInstance().getTime());

                        // A payload that is not valid JSON, or that has no isGroup, throws a
                        // JSONException that the catch below logs.
                        JSONObject mJSON = new JSONObject(args[0].toString());

                        JSONObject obj = new JSONObject();
                        obj.put("date", date);
                        // A message is kept only if its kind matches and its Conversation_GUID
                        // equals this thread's key, compared without regard to case: the topic
                        // guid for groups, convGUID for private threads.
                        if (mJSON.get("isGroup").equals("y") && mJSON.optString("Conversation_GUID").equalsIgnoreCase(guid)) {
                            obj.put("isGroup", true);
                            obj.put("text", mJSON.optString("text"));
                            obj.put("isMe", false);
                            obj.put("imageUrl", mJSON.optString("file"));
                            obj.put("screenname", mJSON.optString("name"));
                            // The sender's guid, empty where the payload carries none.
                            obj.put("GUID", mJSON.optString("user_guid"));
                        } else if (mJSON.get("isGroup").equals("n") && mJSON.optString("Conversation_GUID").equalsIgnoreCase(convGUID)) {
                            obj.put("isGroup", false);
                            obj.put("text", mJSON.optString("text"));
                            obj.put("isMe", false);
                            obj.put("imageUrl", mJSON.optString("file"));
                            obj.put("screenname", mJSON.optString("name"));
                            // The sender of a private thread is the other participant.
                            obj.put("GUID", guid);
                        } else {
                            // message belongs to another conversation
                            return;
                        }
                        // Until the first fetch has set the adapter, the thread is not shown yet and
                        // the fetch brings the message.
                        if (adapter == null) return;
                        // The list is the adapter's data source, so adding to it and then
                        // notifying shows the row; the scroll keeps the newest row in view.
                        messages.add(obj);
                        adapter.notifyDataSetChanged();
                        recycler.scrollToPosition(adapter.getItemCount() - 1);
                        recycler.setVisibility(View.VISIBLE);
                        noMessages.setVisibility(View.GONE);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    /**
     * Fetches the history of a private conversation. It maps the server's users and messages to
     * rows, marks later rows viewed, reverses the order and shows the list.
     */
    class GetIndividualMessages extends AsyncTask<Void, Void, String> {
        /**
         * Uses the fragment's shared loading dialog.
         */
        protected void onPreExecute() {
            progress.show();
        }

        /**
         * Runs on the main thread. Any failure in parsing or mapping is caught at the end, which
         * closes the dialog and shows the server error.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            System.out.println("********************" + result);
            try {
                boolean success = false;
                JSONArray usersArr = null;
                JSONArray newMessagesArray = null;

                // A null result, which doInBackground returns on any request error, shows the
                // empty-thread view instead of an error.
                if (result != null) {

                    JSONObject json = new JSONObject(result);
                    success = json.optBoolean("success");
                    // A response without a "data" object throws here and ends in the catch.
                    newMessagesArray = json.optJSONObject("data").optJSONArray("messages");
                    usersArr = json.optJSONObject("data").optJSONArray("users");
                    // Two slots, one for each participant, filled by the users' positions in the
                    // "users" array.
                    MessageUser[] usersModels = new MessageUser[2];

                    if (success) {
                        //caching and parsing the user models, 2 users
                        if (usersArr.length() > 0) {
                            for (int i = 0; i < usersArr.length(); i++) {
                                JSONObject userJson = usersArr.getJSONObject(i);
                                usersModels[i] = new MessageUser();
                                usersModels[i].setUserID(userJson.optInt("User_ID"));
                                usersModels[i].setGuid(userJson.optString("External_GUID"));
                                usersModels[i].setScreenName(userJson.optString("Screen_Name"));
                                if (!userJson.isNull("ProfileImage"))
                                    usersModels[i].setFileName(userJson.optJSONObject("ProfileImage").optString("File_Name"));
                            }
                        }

                        // Each message's text is URL-decoded, undoing the Uri.encode applied when
                        // it was sent.
                        if (newMessagesArray.length() > 0) {
                            for (int i = 0; i < newMessagesArray.length(); i++) {
                                JSONObject newMessageJson = newMessagesArray.getJSONObject(i);
                                JSONObject jsnobject = new JSONObject();
                                jsnobject.put("isGroup", false);
                                jsnobject.put("text", Uri.decode(newMessageJson.getString("Text")));

                                // With no UserViewedMessage the row starts unviewed (0); otherwise
                                // it holds that record's Viewed_Message_ID, and any non-zero value
                                // counts as viewed in setMessagesViewed.
                                if (newMessageJson.isNull("UserViewedMessage")) {
                                    jsnobject.put("viewed", 0);
                                } else {
                                    JSONObject UserViewedMessage = newMessageJson.getJSONObject("UserViewedMessage");
                                    jsnobject.put("viewed", UserViewedMessage.getInt("Viewed_Message_ID"));
                                }

                                // The author is found by matching From_User_ID against the parsed
                                // users. Own rows get isMe true and no GUID; rows from the other
                                // user carry that user's guid.
                                for (MessageUser model : usersModels) {
                                    if (model.getUserID() == newMessageJson.optInt("From_User_ID")) {
                                        jsnobject.put("imageUrl", model.getFileName());
                                        jsnobject.put("screenname", model.getScreenName());
                                        if (model.getGuid().equals(HelperFunctions.getValue(getActivity(), "user_guid"))) {
                                            jsnobject.put("isMe", true);
                                        } else {
                                            jsnobject.put("isMe", false);
                                            jsnobject.put("GUID", model.getGuid());
                                        }
                                    }
                                }

                                // Create_Date is stored as the server sends it; only rows made on
                                // this device use the local UTC format.
                                jsnobject.put("date", newMessageJson.getString("Create_Date"));
                                messages.add(jsnobject);
                                // Resets the adapter after every row added; the call after the
                                // loop shows the final order.
                                setAdapter(messages);
                            }
                        }
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                noMessages.setVisibility(View.VISIBLE);
                                recycler.setVisibility(View.GONE);
                            }
                        });
                    }
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            noMessages.setVisibility(View.VISIBLE);
                            recycler.setVisibility(View.GONE);
                        }
                    });
                }

                // Runs before the reverse, so "later" in setMessagesViewed means later in the
                // server's order.
                setMessagesViewed(messages);
                // Reversing puts the server's first message last, at the bottom of the list, which
                // is where new messages are appended and where the view scrolls.
                Collections.reverse(messages);
                setAdapter(messages);

                progress.dismiss();
            } catch (Exception e) {
                // Reached on any exception, including a missing "users" or "messages" array or a
                // "Text" field.
                e.printStackTrace();
                progress.dismiss();
                Toast.makeText(getContext(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Runs on a worker thread; getActivity() supplies the context for the stored user guid and
         * for the request.
         */
        @Override
        public String doInBackground(Void... param) {
            try {
                // The query names both sides of the conversation: own guid and the other user's
                // guid.
                String request = "https://api4.companion.example/messages/private/?user_guid=" + HelperFunctions.getValue(getActivity(), "user_guid") + "&opposite_user_guid=" + guid;
                return HelperFunctions.APIRequestGET(getActivity(), request);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Fetches a group topic's messages. It locks the input when the topic is closed and otherwise
     * builds rows much as the private fetch does.
     */
    class GetGroupMessages extends AsyncTask<Void, Void, String> {
        protected void onPreExecute() {
            progress.show();
        }

        /**
         * Any exception here, a null result or a missing "data" object included, dismisses the
         * dialog and shows the server error.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // The same variable is reused to hold the inner "data" object.
                JSONObject json = new JSONObject(result);
                json = json.optJSONObject("data");
                Boolean topic_closed = json.optBoolean("topic_closed");
                // A closed topic hides the text box and send button and shows the closed notice;
                // any messages it has are still listed.
                if (topic_closed) {
                    sendBtn.setVisibility(View.GONE);
                    messageText.setVisibility(View.GONE);
                    closedMsg.setVisibility(View.VISIBLE);
                }
                // optJSONArray gives null for an absent array, and that case is handled together
                // with an empty one.
                JSONArray messagesArray = json.optJSONArray("messages");
                if (messagesArray != null && messagesArray.length() > 0) {
                    int size = messagesArray.length();
                    JSONObject messageJson;
                    for (int i = 0; i < size; i++) {
                        messageJson = messagesArray.getJSONObject(i);
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("isGroup", true);
                        jsonObj.put("text", Uri.decode(messageJson.getString("Text")));
                        // A message without From_User gets no isMe, GUID, screenname or imageUrl
                        // keys.
                        if (!messageJson.isNull("From_User")) {
                            JSONObject user = messageJson.optJSONObject("From_User");
                            if (user.getString("External_GUID").equals(HelperFunctions.getValue(getActivity(), "user_guid"))) {
                                jsonObj.put("isMe", true);
                            } else
                                jsonObj.put("isMe", false);

                            jsonObj.put("GUID", user.getString("External_GUID"));
                            jsonObj.put("screenname", user.getString("Screen_Name"));
                            if (!user.isNull("ProfileImage"))
                                jsonObj.put("imageUrl", user.optJSONObject("ProfileImage").getString("File_Name"));
                        }

                        jsonObj.put("date", messageJson.getString("Create_Date"));
                        // A JSON null Text comes through getString and Uri.decode as the string
                        // "null", so such rows are dropped. Text that really is "null", in any
                        // case, is dropped as well.
                        if (!jsonObj.getString("text").equalsIgnoreCase("null"))
                            messages.add(jsonObj);
                    }
                    // Server order is reversed so that the server's first message sits at the
                    // bottom, as in the private fetch.
                    Collections.reverse(messages);
                    setAdapter(messages);
                } else {
                    // An empty topic still gets an adapter, so that sends and live messages can
                    // append to it.
                    noMessages.setVisibility(View.VISIBLE);
                    recycler.setVisibility(View.GONE);
                    setAdapter(messages);
                }
                progress.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
                progress.dismiss();
                Toast.makeText(getContext(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * The query sends own guid and the topic guid held in guid.
         */
        @Override
        public String doInBackground(Void... param) {
            try {
                String request_url = "https://api4.companion.example/messages/group"
                        + "?user_guid=" + HelperFunctions.getValue(getActivity(), "user_guid")
                        + "&topic_guid=" + guid;
                return HelperFunctions.APIRequestGET(getActivity(), request_url);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Posts one private message. On success it adds the sender's own row locally and relays it on
     * the socket.
     */
    class SendIndividualMessage extends AsyncTask<Void, Void, JSONObject> {
        private String text;
        /**
         * The task's own dialog, distinct from the fragment's shared loading dialog.
         */
        private ProgressDialog progress;

        /**
         * The dialog is created here, on the caller's thread, because a ProgressDialog needs a
         * context and the main thread.
         */
        public SendIndividualMessage(String text) {
            this.text = text;
            progress = new ProgressDialog(getContext());
        }

        protected void onPreExecute() {
            progress.setMessage(mActivity.getString(R.string.sending));
            progress.setCancelable(false);
            progress.show();
        }

        // A send cancelled by onPause closes its dialog too.
        @Override
        protected void onCancelled() {
            progress.dismiss();
        }

        /**
         * A null response from doInBackground throws on optBoolean and falls into the catch, which
         * shows the server error; a reply with success false does nothing, and the text stays in
         * the box.
         */
        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try {
                Boolean success = json.optBoolean("success");
                if (success) {
                    // The local row is built from stored profile values, so it appears without
                    // waiting for a new fetch.
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("isGroup", false);
                    jsonObj.put("text", text);
                    jsonObj.put("isMe", true);
                    jsonObj.put("imageUrl", HelperFunctions.getValue(getContext(), "profile_img_url"));
                    jsonObj.put("screenname", HelperFunctions.getValue(getContext(), "userScreenName"));
                    jsonObj.put("viewed", 0);

                    // The calendar's zone does not change the output; getTime() gives an instant,
                    // and the formatter's UTC zone decides the text.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Calendar calendar = new GregorianCalendar();
                    calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

                    jsonObj.put("date", simpleDateFormat.format(calendar.getTime()));

                    // Relayed as "n" to convGUID, which is what the other participant's
                    // onNewMessage matches for a private message.
                    sendSocketMessage(text, convGUID, HelperFunctions.getValue(getContext(), "profile_img_url"), HelperFunctions.getValue(getContext(), "userScreenName"), "n");
                    // The box is cleared only after the server accepted the message, so a failed
                    // send keeps the text for retry.
                    messageText.setText("");
                    messages.add(jsonObj);
                    adapter.notifyDataSetChanged();
                    recycler.scrollToPosition(adapter.getItemCount() - 1);
                    recycler.setVisibility(View.VISIBLE);
                    noMessages.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getContext(), mActivity.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }

            sendBtn.setOnClickListener(MessageFragment.this);
            progress.dismiss();

        }

        /**
         * Returns null on any exception, which onPostExecute then reports as a server error.
         */
        @Override
        public JSONObject doInBackground(Void... params) {
            try {
                String requestURL = "https://api4.companion.example/messages/private";
                JSONObject jsonObj = new JSONObject();
                // accumulate on a key not yet present stores the value the same way put does.
                jsonObj.accumulate("user_guid", HelperFunctions.getValue(getContext(), "user_guid"));
                jsonObj.accumulate("to_user_guid", guid);
                // The text is URL-encoded for the server, and the fetch tasks decode it again with
                // Uri.decode.
                jsonObj.accumulate("text", Uri.encode(text));
                return HelperFunctions.APIRequestPOST(getActivity(), requestURL, jsonObj, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Posts one message to all participants. No row is added here; the thread has no adapter, and
     * on success the screen is left.
     */
    class SendAllParticipants extends AsyncTask<Void, Void, JSONObject> {
        private String text;
        private ProgressDialog progress;

        public SendAllParticipants(String text) {
            this.text = text;
            progress = new ProgressDialog(getContext());
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progress.setMessage(mActivity.getString(R.string.sending));
            progress.setCancelable(false);
            progress.show();
        }

        // A send cancelled by onPause closes its dialog too.
        @Override
        protected void onCancelled() {
            progress.dismiss();
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            sendBtn.setOnClickListener(MessageFragment.this);
            progress.dismiss();
            // Returns to the previous screen once sent; a failure, a null response included, shows
            // the server error and keeps the message in the box.
            if (json != null && json.optBoolean("success"))
                mActivity.getSupportFragmentManager().popBackStack();
            else
                Toast.makeText(getContext(), mActivity.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        }

        /**
         * The request body holds only the encoded text; the sender is identified by the user guid
         * in the path.
         */
        @Override
        public JSONObject doInBackground(Void... params) {
            try {
                String requestURL = "https://api2.companion.example/v1/users/"
                        + HelperFunctions.getValue(getContext(), "user_guid")
                        + "/clinician/allparticipants";
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("text", Uri.encode(text));
                return HelperFunctions.APIRequestPOST(getActivity(), requestURL, jsonObj, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

    }

    /**
     * Posts a message to a group topic, which may be a new one. On success it takes the topic guid
     * from the reply, joins that room if needed and adds and relays the sender's own row.
     */
    class SendGroupMessage extends AsyncTask<Void, Void, JSONObject> {
        String text;
        ProgressDialog progress;

        public SendGroupMessage(String text) {
            this.text = text;
            progress = new ProgressDialog(getContext());
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progress.setMessage(mActivity.getString(R.string.sending));
            progress.setCancelable(false);
            progress.show();
        }

        // A send cancelled by onPause closes its dialog too.
        @Override
        protected void onCancelled() {
            progress.dismiss();
        }


        /**
         * getBoolean throws when "success" is missing, and a null response throws as well; both
         * show the server error.
         */
        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try {
                Boolean success = json.getBoolean("success");
                if (success) {
                    // For a new topic this replaces the "newTopic" marker with the real topic
                    // guid, so later sends, relays, incoming matches in onNewMessage and the leave
                    // in onDestroy all use it.
                    guid = json.optJSONObject("data").optString("topic_guid");
                    // The isInRoom check avoids joining twice; a new topic skipped its join in
                    // onCreateView, so its first successful send joins here.
                    if (socketApp.isConnected() && !socketApp.isInRoom()) {
                        socket.emit("join:room", guid);
                        socketApp.setInRoom(true);
                    }
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("isGroup", true);
                    jsonObj.put("text", text);
                    jsonObj.put("isMe", true);
                    jsonObj.put("imageUrl", HelperFunctions.getValue(getContext(), "profile_img_url"));
                    jsonObj.put("screenname", HelperFunctions.getValue(getContext(), "userScreenName"));

                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Calendar calendar = new GregorianCalendar();
                    calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

                    jsonObj.put("date", simpleDateFormat.format(calendar.getTime()));

                    // Relayed as "y" to the topic guid, which other group members' onNewMessage
                    // compares against their own guid.
                    sendSocketMessage(text, guid, HelperFunctions.getValue(getContext(), "profile_img_url"), HelperFunctions.getValue(getContext(), "userScreenName"), "y");
                    messageText.setText("");
                    messages.add(jsonObj);
                    adapter.notifyDataSetChanged();
                    recycler.scrollToPosition(adapter.getItemCount() - 1);
                    recycler.setVisibility(View.VISIBLE);
                    noMessages.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getContext(), mActivity.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }
            // Runs whether or not the send succeeded, together with closing the dialog.
            sendBtn.setOnClickListener(MessageFragment.this);
            progress.dismiss();
        }


        @Override
        public JSONObject doInBackground(Void... params) {
            try {
                // The group guid is in the path and the topic guid, possibly "newTopic", in the
                // query; topic_title is sent as the plain subject name.
                String requestURL = "https://api4.companion.example/messages/group/" + groupGuid
                        + "?topic_guid=" + guid;
                JSONObject jsonObj = new JSONObject();
                jsonObj.accumulate("user_guid", HelperFunctions.getValue(getContext(), "user_guid"));
                jsonObj.accumulate("topic_title", subjectName);
                jsonObj.accumulate("text", Uri.encode(text));
                return HelperFunctions.APIRequestPOST(getActivity(), requestURL, jsonObj, false);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Creates a topic with its first message and then joins the new topic's room. It uses the
     * shared dialog rather than one of its own.
     */
    class CreateNewSubject extends AsyncTask<Void, Void, JSONObject> {
        private String text;

        public CreateNewSubject(String text) {
            this.text = text;
        }

        /**
         * It shows the fragment's shared dialog, and onPause closes that dialog through
         * progress.dismiss.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setMessage(mActivity.getString(R.string.sending));
            progress.setCancelable(false);
            progress.show();
        }

        /**
         * The local row is built before the reply is read, but it is added only if Topic_GUID can
         * be read. On failure the exception is only logged, with no toast, and the text stays in
         * the box.
         */
        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try {
                JSONObject jsnobject = new JSONObject();
                jsnobject.put("isGroup", true);
                jsnobject.put("text", text);
                jsnobject.put("isMe", true);
                jsnobject.put("imageUrl", HelperFunctions.getValue(getContext(), "profile_img_url"));
                jsnobject.put("screenname", HelperFunctions.getValue(getContext(), "userScreenName"));

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                jsnobject.put("date", simpleDateFormat.format(Calendar.getInstance().getTime()));

                if (Debug.isDebuggerConnected()) {
                    Debug.waitForDebugger();
                }
                // The new topic guid replaces guid, and the activity's conversationGuid is updated
                // to match while this fragment is shown.
                guid = json.getString("Topic_GUID");
                mActivity.conversationGuid = guid;
                // Unlike SendGroupMessage, it joins without checking isInRoom.
                if (socketApp.isConnected()) {
                    socket.emit("join:room", guid);
                    socketApp.setInRoom(true);
                }
                messageText.setText("");
                messages.add(jsnobject);
                adapter.notifyDataSetChanged();
                recycler.scrollToPosition(adapter.getItemCount() - 1);
                recycler.setVisibility(View.VISIBLE);
                noMessages.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            sendBtn.setOnClickListener(MessageFragment.this);
            progress.dismiss();

        }

        /**
         * The request body carries the sender's guid, the URL-encoded topic title and the
         * URL-encoded first message; the user and group guids are in the path.
         */
        @Override
        public JSONObject doInBackground(Void... params) {
            try {
                String requestURL = "https://api2.companion.example/v1/users/"
                        + HelperFunctions.getValue(getContext(), "user_guid") + "/groups/"
                        + groupGuid + "/messages/topics";

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("from_user_guid", HelperFunctions.getValue(getActivity(), "user_guid"));
                jsonObj.put("topic_title", Uri.encode(subjectName));
                jsonObj.put("text", Uri.encode(text));

                return HelperFunctions.APIRequestPOST(getActivity(), requestURL, jsonObj, false);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
