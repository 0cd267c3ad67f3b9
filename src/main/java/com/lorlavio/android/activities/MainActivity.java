/*
 * Hosts the signed-in app's single fragment container (fragHolder) and a shared header bar, and
 * swaps fragments whenever a child fragment, a launch notification or a live message broadcast
 * asks for a screen. onCreate takes the patient list from the launching intent, sets up the header
 * and routes a notification bundle if there is one. When online it then starts three background
 * tasks: a profile picture load that also places the first home screen, push registration, and a
 * group fetch that creates the messaging hub. onPause records the time, unregisters the broadcast
 * receiver and cancels the tasks; onResume asks for the security PIN after 30 minutes away,
 * registers the receiver again and rebuilds the cancelled picture, registration and group tasks.
 * Logout blanks stored session values and returns to the login screen.
 */
package com.lorlavio.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlavio.android.MessagingHub;
import com.lorlavio.android.R;
import com.lorlavio.android.fragment.Approval;
import com.lorlavio.android.fragment.Hamburger;
import com.lorlavio.android.fragment.HomeOverview;
import com.lorlavio.android.fragment.Messaging.ConversationsList;
import com.lorlavio.android.fragment.Messaging.CreateSubject;
import com.lorlavio.android.fragment.Messaging.GroupsList;
import com.lorlavio.android.fragment.Messaging.MessageFragment;
import com.lorlavio.android.fragment.Messaging.MessagesMainFragment;
import com.lorlavio.android.fragment.Messaging.SubjectsFragment;
import com.lorlavio.android.fragment.ParticipantGrid;
import com.lorlavio.android.fragment.ParticipantProfile.Notes.EditNote;
import com.lorlavio.android.fragment.ParticipantProfile.Notes.Notes;
import com.lorlavio.android.fragment.ParticipantProfile.ParticipantProfileMain;
import com.lorlavio.android.fragment.ParticipantProfile.PatientDetails.PatientEditDetails;
import com.lorlavio.android.fragment.Profile;
import com.lorlavio.android.fragment.RedPin;
import com.lorlavio.android.fragment.SecurityPin;
import com.lorlavio.android.fragment.Settings;
import com.lorlavio.android.models.PatientModel;
import com.lorlavio.android.util.HelperFunctions;
import com.lorlavio.android.util.S3Util;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each implemented listener interface is how a child fragment calls back for navigation. The
 * callbacks below build the next fragment, pass identifiers as char arrays in its arguments and
 * commit it into fragHolder, mostly with a back stack entry so Back returns to the previous
 * screen.
 */
public class MainActivity extends AppCompatActivity implements RedPin.OnFragmentInteractionListener,
        Hamburger.OnFragmentInteractionListener,
        View.OnClickListener,
        ParticipantGrid.OnFragmentInteractionListener,
        Notes.OnFragmentInteractionListener,
        MessagesMainFragment.OnFragmentInteractionListener,
        ConversationsList.OnFragmentInteractionListener,
        GroupsList.OnFragmentInteractionListener,
        SubjectsFragment.OnFragmentInteractionListener,
        MessageFragment.OnFragmentInteractionListener,
        CreateSubject.OnFragmentInteractionListener,
        FragmentManager.OnBackStackChangedListener,
        ParticipantProfileMain.OnFragmentInteractionListener
{
    /**
     * Filled in onCreate. redPinToProfile and selectedFromGridView find entries with indexOf on a
     * probe PatientModel, so they rely on PatientModel.equals. A probe that matches nothing gives
     * -1, and get then throws IndexOutOfBoundsException, which those methods do not catch.
     */
    public ArrayList<PatientModel> patients;
    /**
     * Header controls shared by all screens. Each navigation method sets their icons, visibility
     * and title for the screen it opens, and onClick reacts only to left_upper.
     */
    public Button left_upper, right_upper;
    public TextView title_upper, right_upper_text;
    public RelativeLayout header;
    /**
     * Read from stored values in onCreate; they are empty strings until then.
     */
    public String full_name = "", user_role = "";
    /**
     * Keeps onCreate's saved state because loadProfilePicture.onPostExecute runs later and uses it
     * to choose between adding a fresh home screen (when null) and restoring the saved fragment
     * and picture path.
     */
    private Bundle saved;
    public int newRedPinCount;
    /**
     * Set when the picture task finishes, to the downloaded image cropped by HelperFunctions or to
     * the bundled default image when the download gave nothing. It stays null when no picture task
     * runs, as after a notification launch or an offline start.
     */
    public Bitmap profile_picture;

    /**
     * Written to the saved state in onSaveInstanceState and read back from it by the picture task
     * after a restore.
     */
    public String currentPicturePath;
    /**
     * Refreshed from fragHolder on every save and reassigned from the saved bundle on restore.
     */
    private Fragment mCurrentFrag;
    /**
     * Held so that a PIN dialog still on screen is dismissed before a new one is shown.
     */
    private SecurityPin securityPin;
    /**
     * Created in onResume, then unregistered and nulled in onPause. The two calls must stay
     * paired, because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private CompanionBroadcast companionBroadcast;
    private Logout logout;
    /**
     * Created by GetGroups after the group list is stored, and disconnected by Logout.
     */
    MessagingHub hub;
    private final String TAG = "MainActivity";
    /**
     * Time of the last pause in milliseconds. Because it starts at 0, the first onResume sees far
     * more than 30 minutes elapsed, so the PIN dialog always appears at launch.
     */
    private long pinDelay = 0;
    /**
     * Set only when the launch intent carries a notification bundle. While it is true, no picture
     * task is created, rebuilt or cancelled, so the home overview is never added over the screen
     * the notification opened.
     */
    private boolean notification = false;

    /**
     * The order of steps matters. The patients are read before super.onCreate, the header views
     * are found before the notification routing that restyles them, and the routing runs before
     * the tasks so the notification flag is already known when deciding whether to load the
     * picture and home screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The patients are read first: the fragments restored by super.onCreate read them.
        Bundle patientBundle = getIntent().getBundleExtra("patient_Bundle"); // none when Login was opened from Splash's settings result
        // With no bundle the list starts empty, so every later indexOf lookup finds nothing.
        patients = patientBundle == null ? new ArrayList<PatientModel>() : patientBundle.getParcelableArrayList("patients");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        newRedPinCount = 0;
        saved = savedInstanceState;
        left_upper = (Button) findViewById(R.id.left_upper);
        right_upper = (Button) findViewById(R.id.right_upper);
        right_upper_text = (TextView) findViewById(R.id.right_upper_text);
        title_upper = (TextView) findViewById(R.id.header_title);
        header = (RelativeLayout) findViewById(R.id.header);

        // The left header button opens the hamburger menu through onClick and starts with the menu
        // icon.
        left_upper.setOnClickListener(this);
        left_upper.setBackground(getDrawable(R.drawable.menu));

        right_upper_text.setVisibility(View.GONE);
        right_upper.setOnClickListener(this);
        right_upper.setVisibility(View.VISIBLE);
        right_upper.setBackground(getDrawable(R.drawable.notification));

        // The title starts as the red pin header even though the first screen added is normally
        // the home overview.
        title_upper.setText(getString(R.string.red_pin_header));

        full_name = HelperFunctions.getValue(this, "screen_name");
        user_role = HelperFunctions.getValue(this, "user_role");

        // ... Check if the activity intent contains a notification bundle ...
        if(getIntent().getBundleExtra("notification_bundle") != null){ // if not null, get notification and navigate
            // The bundle's four strings are copied under the same keys that CompanionBroadcast
            // builds, with titleAndroid becoming message, so navFromNotification serves both
            // launch and live notifications. A missing extra puts null, which org.json treats as
            // removing the key. navFromNotification's getString then throws and logs, so no screen
            // is added, while notification is already true.
            try{
                Bundle b = getIntent().getBundleExtra("notification_bundle"); // Opened from a notification
                JSONObject notif = new JSONObject();
                notif.put("target1", b.getString("target1"));
                notif.put("location", b.getString("location"));
                notif.put("target2", b.getString("target2"));
                notif.put("message", b.getString("titleAndroid"));
                notification = true; // Stay on the notification's screen, whatever target1 holds
                navFromNotification(notif);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }

        // If online, get information.
        if(HelperFunctions.isNetConnected(this)){
            Log.i("LOADPROFILE", notification + " !");
            // A notification launch skips the picture task, so the home overview is not added on
            // top of the notification's screen. showHome true marks this run as the only one
            // allowed to add it.
            if(!notification){
                profilePictureTask = new loadProfilePicture(this, true, notification);
                profilePictureTask.execute();
            }
            // Registration and the group fetch run whatever the launch source.
            register = new RegisterNotifications();
            register.execute();
            groupsTask  = new GetGroups();
            groupsTask.execute();
        }
        else{
            // Offline, none of the three tasks is created. Their fields stay null, onResume's
            // restart checks skip them, and this path adds no home overview.
            Toast.makeText(this, getString(R.string.no_net_error), Toast.LENGTH_LONG).show();
        }
    }

    // Code for pausing and resuming the application from a close
    @Override
    protected void onResume(){
        super.onResume();

        // Worked example: pausing and resuming 29 minutes later shows no PIN. After 31 minutes the
        // elapsed 1,860,000 ms passes the 1,800,000 ms limit, and a new SecurityPin dialog
        // replaces any old one.
        if(System.currentTimeMillis() - pinDelay >= TimeUnit.MINUTES.toMillis(30)) {
            if(securityPin != null) {
                securityPin.dismiss();
            }
            securityPin = new SecurityPin();
            securityPin.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogFragmentTheme);
            securityPin.show(getSupportFragmentManager(), "dialog");
        }

        // Reinstate receivers
        conversationGuid = "";

        // conversationGuid was just emptied, so until something sets it again, every message
        // broadcast raises an alert. The receiver listens for the "ACTION_MESSAGE" action only
        // between onResume and onPause.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_MESSAGE");
        companionBroadcast = new CompanionBroadcast();
        this.registerReceiver(companionBroadcast, filter);

        // A task cancelled in onPause is rebuilt rather than restarted, since an AsyncTask
        // instance can execute only once. The picture task is rebuilt with showHome false, so a
        // resume only refreshes the picture and never adds another home overview.
        if(!notification && profilePictureTask != null && profilePictureTask.isCancelled()){ // If the loadProfilePictureTask was cancelled (ie the app was paused and then resumed) new one must be created.
            profilePictureTask = new loadProfilePicture(this, false, notification);
            profilePictureTask.execute();
        }

        if(register != null && register.isCancelled()) {
            register = new RegisterNotifications();
            register.execute();
        }

        // GetGroups creates the hub only when none exists, so a rerun refreshes the stored group
        // list without building a second hub.
        if(groupsTask != null && groupsTask.isCancelled()){
            groupsTask = new GetGroups();
            groupsTask.execute();
        }


    }

    /**
     * Stamps the time that onResume measures the PIN timeout from, and stops everything tied to
     * the visible activity.
     */
    @Override
    protected void onPause(){
        super.onPause();
        pinDelay = System.currentTimeMillis();
        this.unregisterReceiver(companionBroadcast);
        companionBroadcast = null;

        // While notification is true this task was never created, so the inner check mirrors the
        // one in onCreate.
        if(profilePictureTask != null){ // Run cancel for picture task
            if(!notification){
                profilePictureTask.cancel(true);
            }
        }
        if(register != null){ // Run cancel for notifications registration
            register.cancel(true);
        }
        if(groupsTask !=  null){ // Run cancel for group gather
            groupsTask.cancel(true);
        }

        // The message lookup is cancelled here, but onResume does not recreate it, so a
        // notification jump cut off by a pause does not complete.
        if(messageInfoTask != null){ // Run cancel for individual message gather
            messageInfoTask.cancel(true);
        }
    }

    // Code for saving the application fragment states from a close
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The fragment currently in fragHolder is stored with putFragment under "mCurrentFrag",
        // and the picture task reads it back on the next create. putFragment needs a fragment
        // attached to this manager, which is what findFragmentById returns.
        super.onSaveInstanceState(outState);
        //Save your data to be restored here
        mCurrentFrag = getSupportFragmentManager().findFragmentById(R.id.fragHolder);
        outState.putString("currentPicturePath", currentPicturePath);

        if (mCurrentFrag != null)
            getSupportFragmentManager().putFragment(outState, "mCurrentFrag", mCurrentFrag);
    }

    // Logout button confirmation
    @Override
    public void onLogout(){
        // Nothing is cleared until the user confirms. Okay runs a new Logout task each time,
        // because an AsyncTask instance runs once. Cancel, or tapping outside since the dialog is
        // cancelable, just closes it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setMessage("Are you sure you want to logout?");
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton( "Okay",  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                logout = new Logout();
                logout.execute();
            }

        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    // Code for dispatching touch events. Allows the keyboard to be hidden if not used after focus on an EditText
    @Override
    public boolean dispatchTouchEvent( MotionEvent ev ) {
        // Only the finger-down event is checked. When an EditText other than the chat input has
        // focus and the press lands outside the rectangle it occupies on screen, focus is cleared
        // and the keyboard hidden. The event is always passed on to super, so the touched view
        // still receives it.
        if ( ev.getAction() == MotionEvent.ACTION_DOWN ) {
            // Get the currently focused view and see if an EditText was previously selected.
            View v = getCurrentFocus();
            // Returning here keeps the chat field's keyboard open while the user taps elsewhere in
            // the conversation.
            if(v != null && v.getId() == R.id.send_message_text){ // On messages keyboard should stay
                return super.dispatchTouchEvent(ev);
            }
            if ( v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect( outRect );
                if ( !outRect.contains( (int) ev.getRawX(), (int) ev.getRawY() ) ) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow( v.getWindowToken(), 0 );
                }
            }
        }

        return super.dispatchTouchEvent( ev );
    }

    // On click for left and right buttons
    @Override
    public void onClick(View v) {
        // Only the left header button has an action; taps on right_upper reach this method but do
        // nothing here.
        if(v.getId() == R.id.left_upper){
            toHamburger();
        }
    }

    /**
     * Registered in toCreateSubject. toMessage with replace false adds a conversation tagged
     * "NoBackStackMessage" without a back stack entry. Whenever the stack changes while that
     * fragment is still attached, it is removed so that it does not cover the screen restored by
     * the pop.
     */
    @Override
    public void onBackStackChanged() {
        Fragment backClicked = getSupportFragmentManager().findFragmentByTag("NoBackStackMessage");
        if (backClicked != null && backClicked.isAdded()) { // Clicked away or back, remove so back returns to old instance
            Log.d("MainActivity", "In the if");
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(backClicked);
            transaction.commit();
        }
    }

    // Placed here to allow an easy navigation call from any fragment
    public void navFromNotification(JSONObject notifFinal) {
        // Public so that fragments can route too. location is lowercased first, so "Messages" and
        // "messages" take the same case, and a missing target1 or location is logged with nothing
        // shown. "messages" opens the messages tab, then fetches the message named by target1,
        // whose result opens the conversation. "beacon" commits the participant grid and then the
        // profile for guid target1 as two back stack entries, so Back from the profile lands on
        // the grid.
        try {
            String id = notifFinal.getString("target1");
            FragmentTransaction transaction;
            String type = notifFinal.getString("location").toLowerCase();
            Log.d("MainActivity", "Got that notif bundle");
            switch (type) {
                case "messages":
                    onMessagesClick();
                    messageInfoTask = new GetMessageInfo(id);
                    messageInfoTask.execute();
                    break;
                case "beacon":
                    // Find the selected patient on the list and move to them
                    char[] guid = id.toCharArray(); // Read GUID as character array
                    selectPatient("participants", null); // To the participant grid (for animation)
                    Bundle args = new Bundle();
                    args.putCharArray("patient_guid", guid);
                    ParticipantProfileMain profile = new ParticipantProfileMain();
                    profile.setArguments(args);
                    transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragHolder, profile);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    break;
                case "red_pin":
                    onRedPinClick();
                    break;
                case "userapprove":
                    onApprovalClick();
                    break;
                default:
                    // Unknown locations add a RedPin carrying the intent extras on top of whatever
                    // is in fragHolder, using add rather than replace and no back stack entry.
                    RedPin pin = new RedPin();
                    pin.setArguments(getIntent().getExtras());
                    transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.fragHolder, pin);
                    transaction.commit();
                    break;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Go to home screen (overview fragment)
    @Override
    public void onSummaryClick(){
        // Pushes a new home overview and restores the menu icon, leaving the title and right
        // button as the previous screen set them.
        Fragment homeOverview = new HomeOverview();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragHolder, homeOverview);
        transaction.addToBackStack(null);
        transaction.commit();
        left_upper.setVisibility(View.VISIBLE);
        left_upper.setBackground(getDrawable(R.drawable.menu));
    }

    // Send the the id of the selected patient from a red pin to the patient's profile page
    @Override
    public void redPinToProfile(String id){
        // Red pins carry the participant's id, not the guid the profile needs. The probe holds
        // that id and an empty guid, indexOf finds the matching patient, and that patient's guid
        // goes into the profile's arguments.
        PatientModel model = new PatientModel();
        model.setId(id);
        model.setGuid("");
        char[] guid = patients.get(patients.indexOf(model)).getGuid().toCharArray();
        Bundle args = new Bundle();
        args.putCharArray("patient_guid", guid);
        ParticipantProfileMain profile = new ParticipantProfileMain();
        profile.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragHolder, profile);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * The same transaction as redPinToProfile, but the caller already has the guid, so no patient
     * lookup is made.
     */
    public void toProfile(String participantId){
        Bundle args = new Bundle();
        char[] guid = participantId.toCharArray();
        args.putCharArray("patient_guid", guid);
        ParticipantProfileMain profile = new ParticipantProfileMain();
        profile.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragHolder, profile);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    // Go to the user's profile fragment
    @Override
    public void onProfileClick(){
        // Sets the header for the profile screen: menu icon on the left, edit icon on the right,
        // and the profile title.
        Profile profile = new Profile();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragHolder, profile);
        transaction.addToBackStack(null);
        transaction.commit();
        left_upper.setBackground(getDrawable(R.drawable.menu));
        right_upper.setVisibility(View.VISIBLE);
        right_upper.setBackground(getDrawable(R.drawable.edit_1));
        title_upper.setText(getString(R.string.profile_header));
    }

    // Go to the red pin fragment
    @Override
    public void onRedPinClick(){
        // The animations, in order: the entering screen stays put, the exiting one slides out
        // left, and on Back the returning screen slides in from the left while the leaving one has
        // none. Approvals, messages, settings and the grid opened from the hamburger use the same
        // set.
        RedPin redPin = new RedPin();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations( R.anim.stay_put, R.anim.slide_out_left, R.anim.slide_in_left, 0);
        transaction.replace(R.id.fragHolder, redPin);
        transaction.addToBackStack(null);
        transaction.commit();
        left_upper.setBackground(getDrawable(R.drawable.menu));
        right_upper.setVisibility(View.VISIBLE);
        right_upper.setBackground(getDrawable(R.drawable.notification));
        title_upper.setText(getString(R.string.red_pin_header));
    }

    // Go to the fragment listing approvals
    @Override
    public void onApprovalClick(){
        // The approvals screen hides the right header button.
        Approval approval = new Approval();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations( R.anim.stay_put, R.anim.slide_out_left, R.anim.slide_in_left, 0);
        transaction.replace(R.id.fragHolder, approval);
        transaction.addToBackStack(null);
        transaction.commit();
        left_upper.setBackground(getDrawable(R.drawable.menu));
        right_upper.setVisibility(View.GONE);
        title_upper.setText(getString(R.string.approvals_header));
    }

    @Override
    public void onParticipantsClick(){
        // Opens the grid with area "participants", so a pick that reaches selectedFromGridView
        // takes its profile branch.
        selectPatient("participants", null);
    }

    // Go to the fragment with the chat session overview
    @Override
    public void onMessagesClick(){
        // The header is left as it was; this method does not restyle it for the messages screen.
        Fragment message = new MessagesMainFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.stay_put, R.anim.slide_out_left, R.anim.slide_in_left, 0);
        transaction.replace(R.id.fragHolder, message);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    // Go to the settings fragment
    @Override
    public void onSettingsClick(){
        Fragment settings = new Settings();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.stay_put, R.anim.slide_out_left, R.anim.slide_in_left, 0);
        transaction.replace(R.id.fragHolder, settings);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Empty strings stand for absent values. id alone opens a new note for that subject, while a
     * non-empty text and noteId open an existing note; for example editNote("s1", "", "") passes
     * only subjectId. Arguments are set only when at least one key was added. The current fragment
     * is cast to ParticipantProfileMain, so any other fragment in fragHolder throws
     * ClassCastException, and null strings throw at length().
     */
    @Override
    public void editNote(String id, String text, String noteId){
        Fragment edit = new EditNote();
        Bundle args = new Bundle();
        if(id.length() > 0) {
            args.putCharArray("subjectId", id.toCharArray());
        }
        if(text.length() > 0 && noteId.length() > 0){
            args.putCharArray("text", text.toCharArray());
            args.putCharArray("noteId", noteId.toCharArray());
        }
        if(args.keySet().size() > 0) {
            edit.setArguments(args);
        }
        ParticipantProfileMain main = (ParticipantProfileMain) getSupportFragmentManager().findFragmentById(R.id.fragHolder);
        main.removingNested();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragHolder, edit);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    // Show the hamburger menu
    public void toHamburger(){
        // Unlike the screens it opens, the menu itself slides in from the left on entry and slides
        // out left on Back.
        Hamburger hamburger = new Hamburger();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_left, 0, R.anim.stay_put, R.anim.slide_out_left);
        transaction.replace(R.id.fragHolder, hamburger);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    // Go back from a grid view to the previous screen
    public void backFromGridView(String area){
        // Only the "participants" area leads anywhere: it pushes a new hamburger menu. Any other
        // area does nothing.
        if(area.equals("participants")) {
            Hamburger hamburger = new Hamburger();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragHolder, hamburger);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    // Go to the chosen option for the selected patient
    @Override
    public void selectedFromGridView(String participantId, String area, Bundle b){
        // The area the grid was opened with picks the next screen. "participants" opens that
        // profile with a back icon and a fixed title. "messages" looks the patient up by guid,
        // using a probe with an empty id, and passes its screen name to a direct conversation. Any
        // other area leaves next null and passes it to replace. b is not read.
        char[] guid = participantId.toCharArray();
        Bundle args = new Bundle();
        args.putCharArray("patient_guid", guid);
        Log.i("LOADPROFILE", participantId + " " + area + " selected");
        Fragment next;
        if(area.equals("participants")){
            Log.i("LOADPROFILE", "participants chosen");
            next = new ParticipantProfileMain();
            next.setArguments(args);
            left_upper.setVisibility(View.VISIBLE);
            right_upper.setVisibility(View.GONE);
            left_upper.setBackground(getDrawable(R.drawable.back));
            title_upper.setText("PATIENT");
        }
        else if(area.equals("messages")){
            next = new MessageFragment();
            PatientModel model = new PatientModel();
            model.setGuid(participantId);
            model.setId("");
            PatientModel pickedPatient = patients.get(patients.indexOf(model));
            Bundle messageArgs = new Bundle();
            messageArgs.putCharArray("guid", participantId.toCharArray());
            messageArgs.putCharArray("name", pickedPatient.getScreen_name().toCharArray());
            next.setArguments(messageArgs);
        }
        else{
            next = null;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragHolder, next);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    // Go to the grid view with a new choice for the next screen
    @Override
    public void selectPatient(String area, Bundle b){
        // The area travels to the grid as a char array, so a pick comes back to
        // selectedFromGridView with it. "appointment" copies five strings from b, so b must be
        // non-null for that area, and "preselected" is copied only when b holds it. From the
        // hamburger the grid slides in like the other menu screens; from elsewhere it drops in
        // from the top and slides back up on Back.
        Fragment participants = new ParticipantGrid();
        Bundle args = new Bundle();
        args.putCharArray("area", area.toCharArray());
        if(area.equals("appointment")){
            args.putString("title", b.getString("title"));
            args.putString("desc", b.getString("desc"));
            args.putString("date", b.getString("date"));
            args.putString("time", b.getString("time"));
            args.putString("reminder", b.getString("reminder"));
        }
        if(b != null && b.containsKey("preselected")){
            args.putInt("preselected", b.getInt("preselected"));
        }
        participants.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment check = getSupportFragmentManager().findFragmentById(R.id.fragHolder);
        if(check instanceof Hamburger) {
            transaction.setCustomAnimations(R.anim.stay_put, R.anim.slide_out_left, R.anim.slide_in_left, 0);
        }
        else{
            transaction.setCustomAnimations(R.anim.slide_in_top, 0, 0, R.anim.slide_out_top);
        }
        transaction.replace(R.id.fragHolder, participants);
        transaction.addToBackStack(null);
        transaction.commit();
        left_upper.setVisibility(View.VISIBLE);
        right_upper.setVisibility(View.GONE);
    }

    // Function for going from a group to a specific subject
    @Override
    public void groupToSubjects(String guid, String current){
        // The messages screen is cast from fragHolder, so this works only while it is shown.
        // removingNested is called on it before it is replaced by the subjects for the group guid,
        // titled with current.
        MessagesMainFragment main = (MessagesMainFragment) getSupportFragmentManager().findFragmentById(R.id.fragHolder);
        main.removingNested();
        SubjectsFragment subjects = new SubjectsFragment();
        Bundle args = new Bundle();
        args.putCharArray("guid", guid.toCharArray());
        args.putCharArray("name", current.toCharArray());
        subjects.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragHolder, subjects);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    // Function for going to a specific message for a conversation
    @Override
    public void toMessage(String id, String groupid, String name, boolean replace){
        // GetMessageInfo passes a group id only for group messages, so its absence marks a
        // one-to-one chat. replace true pushes the conversation on the back stack. replace false
        // removes the current screen and adds the conversation tagged "NoBackStackMessage" with no
        // stack entry, for onBackStackChanged to clear later. The current fragment is looked up
        // before commit, so a SubjectsFragment being left gets removingNested called on it.
        MessageFragment message = new MessageFragment();
        Bundle args = new Bundle();
        args.putCharArray("guid", id.toCharArray());
        args.putCharArray("name", name.toCharArray());
        if(groupid != null) {
            args.putCharArray("groupId", groupid.toCharArray());
        }
        message.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if(replace){ // If fragment is coming from another fragment with multiple options (clicked a message alert), the backstack will mess up the alert back back
            transaction.replace(R.id.fragHolder, message);
            transaction.addToBackStack(null);
        }
        else{ // Else message was in original backstack, as it is a tab option. Pressing the back will mess up the backstack, as the message would be placed above the message fragment
            transaction.remove(getSupportFragmentManager().findFragmentById(R.id.fragHolder));
            transaction.add(R.id.fragHolder, message, "NoBackStackMessage");
        }

        Fragment check = getSupportFragmentManager().findFragmentById(R.id.fragHolder);
        if(check instanceof SubjectsFragment) {
            SubjectsFragment main = (SubjectsFragment) check;
            main.removingNested();
        }
        transaction.commit();
    }

    // Go from the subjects list to a create form that has the patient preselected
    @Override
    public void toCreateSubject(String id, String name){
        // Works only while a SubjectsFragment is in fragHolder. Registering this activity as the
        // back stack listener here is what makes the "NoBackStackMessage" cleanup in
        // onBackStackChanged run.
        SubjectsFragment main = (SubjectsFragment) getSupportFragmentManager().findFragmentById(R.id.fragHolder);
        main.removingNested();
        CreateSubject create = new CreateSubject();
        Bundle args = new Bundle();
        args.putCharArray("guid", id.toCharArray());
        args.putCharArray("name", name.toCharArray());
        create.setArguments(args);
        FragmentManager fragManager = getSupportFragmentManager();
        fragManager.addOnBackStackChangedListener(this);
        FragmentTransaction transaction = fragManager.beginTransaction();
        transaction.replace(R.id.fragHolder, create);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void onApprovalChangeDetails(){
        // Opens the patient detail editor with no arguments and a back stack entry.
        PatientEditDetails change = new PatientEditDetails(); // Go to edit patient details
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragHolder, change);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    // -- BROADCASTING/PUSH NOTIFICATIONS --

    class CompanionBroadcast extends BroadcastReceiver {
        /**
         * The "data" extra is parsed as JSON and its four fields copied under the keys
         * navFromNotification expects. An alert is shown unless the broadcast is a message for the
         * open conversation; confirming it navigates, and closing just dismisses it. For example,
         * location "messages" with target2 "c1" shows nothing while conversationGuid is "c1", but
         * alerts while it is empty. A broadcast without extras shows the server error toast, and
         * missing or malformed data is logged with no alert.
         */
        @Override
        public void onReceive(final Context context, Intent intent) {
            if(intent.getExtras() != null) {
                Log.d("MainActivity", intent.getExtras().toString());
                try {
                    JSONObject notification = new JSONObject(intent.getStringExtra("data"));
                    final JSONObject notifFinal = new JSONObject();
                    notifFinal.put("target1", notification.getString("target1"));
                    notifFinal.put("location", notification.getString("location"));
                    notifFinal.put("target2", notification.getString("target2"));
                    notifFinal.put("message", notification.getString("titleAndroid"));
                    String type = notifFinal.getString("location");

                    Log.e(TAG, "************ Type: " + type + " Notif: " + notifFinal.toString() + " ConversationGuid: " + conversationGuid);
                    // Only alert if the message is not for the conversation currently open
                    Log.d("MainActivity", "IN MESSAGE RECEIVED");
                    // Unlike the switch in navFromNotification, this comparison is case-sensitive,
                    // so a location of "Messages" is never treated as the open conversation.
                    if (!type.equals("messages") || !conversationGuid.equals(notifFinal.get("target2"))) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setCancelable(true)
                                .setMessage(notifFinal.getString("message"))
                                .setPositiveButton(getString(R.string.notif_alert_confirm), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        navFromNotification(notifFinal);
                                    }
                                })
                                .setNegativeButton(getString(R.string.notif_alert_close), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                        Log.d("MainActivity","IN HANDLER");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else{
                Toast.makeText(context, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // -- ASYNC --

    // LOGOUT
    public class Logout extends AsyncTask<Void, Void, Void> {
        /**
         * Filled by doInBackground with the logout reply. A null reply, or one without
         * provider_code, means no reminder is shown.
         */
        JSONObject response;
        /**
         * Runs on the main thread after the request returns. It disconnects the hub, blanks the
         * stored session values and the profile picture key, and then leaves for login, either
         * directly or after the provider code reminder. finish removes this activity, so Back
         * cannot return to it after logout.
         */
        @Override
        protected void onPostExecute(Void result){
            super.onPostExecute(result);
            try{
                if(hub != null) hub.disconnectFromHub();
                // Remove information
                HelperFunctions.saveValue(MainActivity.this, "user_guid", "");
                HelperFunctions.saveValue(MainActivity.this, "access_token", "");
                HelperFunctions.saveValue(MainActivity.this, "userGroupGuids", "");
                HelperFunctions.saveValue(MainActivity.this, "is_logged_in", "");
                HelperFunctions.saveValue(MainActivity.this, "token_type", "");
                HelperFunctions.saveValue(MainActivity.this, "userScreenName", "");
                // Remove profile picture
                HelperFunctions.saveValue(MainActivity.this, "profile_img_url", "");

                if(response == null || !response.has("provider_code")){ // No reply to remind from: straight back to login
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    finish();
                    return;
                }
                // Remind of the provider code, then return to login screen
                String message = "Please don't forget that your Provider Code is: " + response.getString("provider_code");
                AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Reminder")
                        .setMessage(message)
                        .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Return to login screen
                                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        })
                        .show();

            }

            catch(Exception e){
                e.printStackTrace();
            }

        }

        @Override
        public Void doInBackground(Void... params) {
            Log.i(TAG, "Device registered");
            String url = "https://api.companion.example/v1/users/" + HelperFunctions.getValue(MainActivity.this, "user_guid") + "/clinician/logout";
            // The PUT carries no body. The user guid in the URL is read here, before onPostExecute
            // blanks it, which the AsyncTask order guarantees.
            response = HelperFunctions.APIRequestPUT(MainActivity.this, url, null);

            return null;
        }

    }

    // This kicks off the registration process for push notifications (on the API's end)
    private RegisterNotifications register;

    /**
     * Posts three values to the user's push notification endpoint: the push token from the default
     * shared preferences, the action "register" and the app's versionCode. If no "fcm_token" is
     * stored, getString's fallback literal is sent as the device id. The reply is only printed and
     * any failure only logged, and the task is rebuilt after a pause and resume.
     */
    class RegisterNotifications extends AsyncTask<Void, Void, Void>{

        @Override
        public Void doInBackground(Void... params) {
            String fcmToken = PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                    .getString("fcm_token", "DEFAULT_VALUE");

            Log.i(TAG, "Device registered");
            String action = "register";
            String url = "https://api.companion.example/v1/users/" + HelperFunctions.getValue(MainActivity.this, "user_guid") + "/push_notification";

            // Post token and version to the API

            try {
                JSONObject json = new JSONObject();
                json.put("device_id", fcmToken);
                json.put("action", action);
                json.put("appVersion", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
                JSONObject response = HelperFunctions.APIRequestPOST(MainActivity.this, url, json, false);
                System.out.println("FCMIntentService :: onRegistered : response - " + response);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;

        }
    }


    // GET MESSAGE INFO FROM MESSAGE GUID
    private GetMessageInfo messageInfoTask;

    // STORE THE CURRENT GUID FROM THE MESSAGE
    public String conversationGuid;

    /**
     * doInBackground fetches the message by guid, takes its "message" object and posts to that
     * message's log endpoint before returning it; any failure returns null. onPostExecute opens
     * the conversation with replace true so Back works. A "group" message, in any case, opens its
     * topic with the group guid and topic title; anything else opens a one-to-one chat with the
     * sender. A null result throws inside the try, is logged, and nothing opens.
     */
    class GetMessageInfo extends AsyncTask<Void, Bundle, JSONObject>{

        String messageGuid;

        public GetMessageInfo (String guid){
            messageGuid = guid;
        }

        @Override
        protected void onPostExecute(JSONObject message){
            super.onPostExecute(message);
            try{
                System.out.println(messageGuid);
                System.out.println(message);
                String from_user_screenname = message.getString("from_user_screenname");
                String from_user_guid = message.getString("from_user_guid");
                if(message.getString("message_type").equalsIgnoreCase("group")) {
                    JSONObject group = message.getJSONObject("group");
                    String group_guid = group.getString("group_guid");
                    String group_title = group.getString("topic_title");
                    String topic_guid = group.getString("topic_guid");
                    toMessage(topic_guid, group_guid, group_title, true);
                }
                else{
                    // Will be user oneonone chat
                    toMessage(from_user_guid, null, from_user_screenname, true);
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public JSONObject doInBackground(Void... params) {
            try {
                String url = "https://api.companion.example/v1/users/" + HelperFunctions.getValue(MainActivity.this, "user_guid") + "/messages/" + messageGuid;
                String response = HelperFunctions.APIRequestGET(MainActivity.this, url);
                JSONObject json = new JSONObject(response);
                JSONObject message = json.getJSONObject("message");
                url = "https://api.companion.example/v1/users/" + HelperFunctions.getValue(MainActivity.this, "user_guid") + "/log/message/" + messageGuid;
                // The reply to the log post is ignored, but an exception from it discards the
                // message already fetched, and the method returns null.
                HelperFunctions.APIRequestPOST(MainActivity.this, url);
                return message;
            }
            catch(Exception e){
                e.printStackTrace();
            }
            return null;
        }

    }

    // GET GROUP GUIDS
    private GetGroups groupsTask;

    /**
     * doInBackground reads the user's Discussion groups from the "group" array inside "groups".
     * onPostExecute stores their group_guid values joined by commas under "userGroupGuids": two
     * groups "g1" and "g2" store "g1,g2", and an empty array stores an empty string. The hub is
     * created only after a successful store. A failed fetch returns null, leaving the stored list
     * and the hub untouched.
     */
    class GetGroups extends AsyncTask<Void, Void, JSONArray>{
        @Override
        protected void onPostExecute(JSONArray arr){
            try {
                ArrayList<String> guids = new ArrayList<>();
                if(arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject current = arr.getJSONObject(i);
                        String group_guid = current.getString("group_guid");
                        guids.add(group_guid);
                    }
                    String parsedGroups = TextUtils.join(",", guids);
                    HelperFunctions.saveValue(MainActivity.this, "userGroupGuids", parsedGroups);
                    if(hub == null) hub = new MessagingHub(MainActivity.this, MainActivity.this); // GetGroups reruns on each resume: one hub
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
            super.onPostExecute(arr);
        }

        @Override
        public JSONArray doInBackground(Void... params) {
            String endpoint = "/groups/?filter_type=Discussion";
            String endpoint_api = "https://api.companion.example/v1/users/" + HelperFunctions.getValue(MainActivity.this, "user_guid") + endpoint;

            try {
                JSONObject results = new JSONObject(HelperFunctions.APIRequestGET(MainActivity.this, endpoint_api));
                // If "groups" is not an object, the cast throws ClassCastException, which the
                // catch below logs like any parse failure.
                JSONObject groupResponse = (JSONObject) results.get("groups");
                JSONArray groups = groupResponse.getJSONArray("group");
                return groups;
            }
            catch(Exception e){
                e.printStackTrace();
            }
            return null;
        }

    }

    // -- LOAD PROFILE PICTURE --
    private loadProfilePicture profilePictureTask;

    /**
     * doInBackground copies the stored "profile_img_url" key to "profilepicturekey", asks S3Util
     * for a presigned download URL, opens it and decodes the stream. A failed decode or any
     * exception gives null. showHome is true only for the run started in onCreate, and notif
     * records the activity's flag at the moment the task was built.
     */
    public class loadProfilePicture extends AsyncTask<Void, Void, Bitmap> {

        private Context context;
        private boolean showHome;
        private boolean notif;
        public loadProfilePicture(Context context, boolean showHome, boolean notification){
            this.context = context;
            this.showHome = showHome;
            notif = notification;
        }

        // Set the profile picture and show the first screen the first time the app is opened
        @Override
        protected void onPostExecute(final Bitmap bm){
            super.onPostExecute(bm);
            // A null download falls back to the bundled default image, so profile_picture is set
            // whenever this method runs.
            if(bm != null){
                profile_picture = HelperFunctions.getCroppedBitmap(bm, 90);
            }
            else{
                profile_picture = BitmapFactory.decodeResource(getResources(), R.drawable.default_profile_image);
            }
            // Only onCreate's run, and only for a non-notification launch, places the first
            // screen. With no saved state, a HomeOverview is added as the base screen with no back
            // stack entry, so Back from it leaves the activity. After a restore, the saved
            // fragment reference and picture path are read back instead.
            if(showHome && !notif) {
                if (saved == null) { // no old fragment, create home overview first
                    Log.i("creating", "home boi");
                    Fragment homeOverview = new HomeOverview();
                    homeOverview.setArguments(getIntent().getExtras());
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.fragHolder, homeOverview);
                    transaction.commit();
                } else { // if fragment saved, restore the old fragment and picture path
                    if (getSupportFragmentManager().getFragment(saved, "mCurrentFrag") != null) {
                        mCurrentFrag = getSupportFragmentManager().getFragment(saved, "mCurrentFrag");
                    }
                    if (saved.getString("currentPicturePath") != null) {
                        currentPicturePath = saved.getString("currentPicturePath");
                    }
                }
            }
        }

        @Override
        public Bitmap doInBackground(Void... params) {

                try {
                    String profileKey = HelperFunctions.getValue(MainActivity.this, "profile_img_url");
                    HelperFunctions.saveValue(MainActivity.this, "profilepicturekey", profileKey);
                    String pictureURL = S3Util.downloadImagesWithPresigned(profileKey);
                    URL profilePic = new URL(pictureURL);
                    URLConnection image = profilePic.openConnection();
                    InputStream input = image.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    return bitmap;
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            return null;
        }
    }


}
