/*
 * Shows and edits the user's profile. On each resume an AsyncTask fetches the profile JSON,
 * decodes its URL-encoded fields into a ProfileModel and fills the text fields, unless a Bundle
 * saved on stop or rotation holds newer text. The host activity's right header button switches to
 * edit mode, which turns typing back on and lets the image area open a gallery or camera picker;
 * the picked bitmap waits in newImage. Saving by the button, the back key or the close button
 * returns to view mode, copies the text into the model and sends the encoded fields, plus any new
 * image, in a second AsyncTask. The fragment rewires the activity's shared header buttons for each
 * mode.
 */
package com.lorlavio.android.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.method.KeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lorlavio.android.R;
import com.lorlavio.android.activities.MainActivity;
import com.lorlavio.android.models.ProfileModel;
import com.lorlavio.android.util.Constants;
import com.lorlavio.android.util.HelperFunctions;
import com.lorlavio.android.util.S3Util;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import org.json.JSONObject;

/**
 * Handles clicks for the header buttons, the image area and the save button itself, dispatching on
 * view id in onClick.
 */
public class Profile extends Fragment implements View.OnClickListener {
    /**
     * Host activity, cast in onCreateView; its header views, profile_picture cache and
     * currentPicturePath are shared with this fragment and read or written by many methods here.
     */
    public MainActivity mActivity;


    private ImageView profImg, editImg;
    private EditText nameET, interestsET, musicET, tvET, moviesET, booksET, quotesET;
    private TextView header;
    /**
     * Bitmap picked in edit mode but not yet saved; non-null marks a pending image upload, and
     * SaveProfile clears it once finished.
     */
    private Bitmap newImage;
    /**
     * Field text captured on stop or restored from the instance state; when it holds a screen
     * name, loadProfile prefers it over fetched data, so unsaved typing survives a resume.
     */
    private Bundle savedState;
    private ProfileModel myProfile;
    /**
     * True while in edit mode; decides whether back and the close button prompt to save, and is
     * persisted under the key isEditable.
     */
    private boolean isEditable;
    private RelativeLayout image_layout;
    /**
     * The EditText's original key listener, kept so typing can be switched back on after the
     * fields are made read-only with a null listener.
     */
    private KeyListener keyListener;
    private Button saveBtn;
    /**
     * Profile image URL from the fetch, replaced by the upload URL when a new image is saved;
     * saveLocal writes it back to the model.
     */
    private String img_url;
    private GetProfileInfo getProfileInfo;
    /**
     * Request codes that tell onActivityResult whether a camera capture or a gallery pick
     * returned; the permission code pairs the request in onClick with onRequestPermissionsResult.
     */
    private final int CAMERA_CAPTURE = 1;
    private final int MY_PERMISSIONS_REQUEST_CAMERA = 17;
    private SaveProfile saveProfile;
    private static final int SELECT_PICTURE = 3;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Starts in view mode with no saved text; onActivityCreated may override both from the
        // instance state.
        isEditable = false;
        savedState = null;
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile, container, false);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
        {
            StrictMode.ThreadPolicy policy = new
                    StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        nameET = (EditText) v.findViewById(R.id.prof_name);
        interestsET = (EditText) v.findViewById(R.id.prof_interests);
        musicET = (EditText) v.findViewById(R.id.prof_music);
        tvET = (EditText) v.findViewById(R.id.prof_tv_shows);
        moviesET = (EditText) v.findViewById(R.id.prof_movies);
        booksET = (EditText) v.findViewById(R.id.prof_books);
        quotesET = (EditText) v.findViewById(R.id.prof_quotes);
        header = (TextView) v.findViewById(R.id.prof_header_name);
        profImg = (ImageView) v.findViewById(R.id.prof_profile_image);
        editImg = (ImageView) v.findViewById(R.id.prof_edit_image);
        image_layout = (RelativeLayout) v.findViewById(R.id.prof_image_layout);
        // The listener must be captured before changeFocusability(false) below nulls every field's
        // listener, or there would be nothing to restore in edit mode.
        keyListener = quotesET.getKeyListener();
        changeFocusability(false);
        saveBtn = (Button) v.findViewById(R.id.prof_save);
        // The fragment expects its host to be MainActivity and takes over its shared header: the
        // right button enters edit mode, the left button keeps the activity's own menu handling.
        mActivity = (MainActivity) getActivity();
        mActivity.right_upper.setOnClickListener(this);
        mActivity.left_upper.setBackground(mActivity.getDrawable(R.drawable.menu));
        mActivity.left_upper.setOnClickListener(mActivity);
        mActivity.right_upper.setVisibility(View.VISIBLE);
        mActivity.right_upper.setBackground(mActivity.getDrawable(R.drawable.edit_1));
        mActivity.title_upper.setText(mActivity.getString(R.string.profile_header));
        mActivity.header.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.header));
        saveBtn.setOnClickListener(this);
        // The root view must be focusable and focused to receive the back key through the listener
        // below.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(new View.OnKeyListener() {
               @Override
               public boolean onKey(View v, int keyCode, KeyEvent event) {
                   // In edit mode back asks whether to save; otherwise it pops this fragment. Only
                   // the down event is consumed, and the up event passes on by returning false.
                   if( keyCode == KeyEvent.KEYCODE_BACK )
                   {
                       if(event.getAction() == KeyEvent.ACTION_DOWN) {
                           if(isEditable) {
                               savePopup();
                           }
                           else {
                               mActivity.getSupportFragmentManager().popBackStack();
                           }
                           return true; // consume.
                       }
                   }
                   return false; // pass on to be processed as normal
               }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new task each time, since an AsyncTask instance can run only once; the fetch refreshes
        // the profile whenever the fragment returns.
        getProfileInfo = new GetProfileInfo();
        getProfileInfo.execute();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Snapshot of the field text under the same keys loadProfile reads, so the next resume
        // shows what was on screen rather than the fetched values.
        savedState = new Bundle();
        savedState.putBoolean("isEditable", isEditable);
        savedState.putString("screen_name", nameET.getText().toString());
        savedState.putString("interests", interestsET.getText().toString());
        savedState.putString("music", musicET.getText().toString());
        savedState.putString("tv", tvET.getText().toString());
        savedState.putString("movies", moviesET.getText().toString());
        savedState.putString("books", booksET.getText().toString());
        savedState.putString("quotes", quotesET.getText().toString());
    }

    @Override
    public void onPause() {
        super.onPause();
        // cancel(true) interrupts the fetch, and a cancelled AsyncTask skips onPostExecute, so
        // loadProfile does not touch the views while paused.
        if( getProfileInfo != null )
            getProfileInfo.cancel(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A save is not cancelled on pause, so its request is sent and its dialog dismissed.
        if( saveProfile != null )
            saveProfile.cancel(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On recreation edit mode is applied again first; the stored text reaches the fields later
        // through loadProfile after the fetch started in onResume.
        if(savedInstanceState != null){

            isEditable = savedInstanceState.getBoolean("isEditable");
            if(isEditable){
                makeEditable();
            }
            savedState = savedInstanceState;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
        // These keys must match the ones loadProfile reads, or the restored text would miss
        // fields.
        outState.putBoolean("isEditable", isEditable);
        outState.putString("screen_name", nameET.getText().toString());
        outState.putString("interests", interestsET.getText().toString());
        outState.putString("music", musicET.getText().toString());
        outState.putString("tv", tvET.getText().toString());
        outState.putString("movies", moviesET.getText().toString());
        outState.putString("books", booksET.getText().toString());
        outState.putString("quotes", quotesET.getText().toString());
    }


    /**
     * Fetches the profile on a background thread and, back on the UI thread, maps it into
     * myProfile before calling loadProfile.
     */
    private class GetProfileInfo extends AsyncTask<Void, Void, JSONObject>{



        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            // If the fetch failed, jsonObject is null and the first optString throws; myProfile is
            // then an unfilled new model, and loadProfile still runs.
            try
            {
                myProfile = new ProfileModel();
                // Server values are URL-encoded to match save(), so "Rock+%26+Roll" decodes to
                // "Rock & Roll"; a missing screen name becomes New User.
                myProfile.setScreen_name(URLDecoder.decode(jsonObject.optString("screen_name", "New User"), "UTF-8"));
                myProfile.setMusic(URLDecoder.decode(jsonObject.optString("music",""), "UTF-8"));
                myProfile.setQuotes(URLDecoder.decode(jsonObject.optString("quotes",""), "UTF-8"));
                myProfile.setBooks(URLDecoder.decode(jsonObject.optString("books", ""), "UTF-8"));
                myProfile.setImg_url(URLDecoder.decode(jsonObject.optString("profile_image_url",""), "UTF-8"));
                myProfile.setInterests(URLDecoder.decode(jsonObject.optString("interests", ""), "UTF-8"));
                myProfile.setMovies(URLDecoder.decode(jsonObject.optString("movies", ""), "UTF-8"));
                myProfile.setTv_shows(URLDecoder.decode(jsonObject.optString("tv_shows",""), "UTF-8"));
            } catch(Exception e){
                e.printStackTrace();
            }
            loadProfile();
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            JSONObject response = null;
            try {
                // The user's own stored guid serves both as the profile owner and as the
                // requester.
                String urlStr = "https://api.health-app.example/v1/users/" + HelperFunctions.getValue(getContext(), "user_guid") + "/profile?requester_guid=" + HelperFunctions.getValue(getContext(), "user_guid");
                String stringResponse = HelperFunctions.APIRequestGET(getActivity(), urlStr);
                // Only the profile object inside the response is returned; any request or parse
                // failure leaves null.
                response = ((JSONObject) new JSONObject(stringResponse).get("profile"));
            } catch (Exception e){
                e.printStackTrace();
            }
            return response;
        }
    }

    /**
     * Fills the views from savedState when it has a screen name, else from myProfile, then sets
     * the picture: a pending newImage stays as shown, otherwise the activity's cached bitmap is
     * used or, if there is none, the image is loaded and cached.
     */
    public void loadProfile(){
        try
        {

            if(savedState != null && savedState.getString("screen_name") != null){
                header.setText(savedState.getString("screen_name"));
                nameET.setText(savedState.getString("screen_name"));
                interestsET.setText(savedState.getString("interests"));
                musicET.setText(savedState.getString("music"));
                tvET.setText(savedState.getString("tv"));
                moviesET.setText(savedState.getString("movies"));
                booksET.setText(savedState.getString("books"));
                quotesET.setText(savedState.getString("quotes"));
            } else {
                header.setText(myProfile.getScreen_name());
                interestsET.setText(myProfile.getInterests());
                musicET.setText(myProfile.getMusic());
                tvET.setText(myProfile.getTv_shows());
                moviesET.setText(myProfile.getMovies());
                booksET.setText(myProfile.getBooks());
                quotesET.setText(myProfile.getQuotes());
                nameET.setText(myProfile.getScreen_name());
            }
            // A non-null newImage means profImg already shows a picked picture, so nothing is
            // reloaded.
            if(newImage != null){
                System.out.println("************************* newImage 1 -- loadProfile");
	        } else if(mActivity.profile_picture == null ) {
                Log.i("idk", "1");

                HelperFunctions.glideOrDefault(getContext(), myProfile.getImg_url(), profImg);

                // The cache is read back from profImg right away; the cast expects a LayerDrawable
                // whose first layer is a BitmapDrawable, and if it fails the catch below also
                // skips the img_url assignment.
                mActivity.profile_picture = ((BitmapDrawable)((LayerDrawable)profImg.getDrawable()).getDrawable(0)).getBitmap();
            } else {

                profImg.setImageBitmap(mActivity.profile_picture);

            }

            img_url = myProfile.getImg_url();
        }
        catch (Exception e){
            try
            {
                 e.printStackTrace();
            } catch (Exception f) {
                f.printStackTrace();
            }
        }
    }

    /**
     * Switches the UI back to view mode first, then builds the PUT body from the fields and starts
     * SaveProfile, whose onPreExecute calls saveLocal.
     */
    public void save(){
        try
        {
            TextView prof_name_label = (TextView) getActivity().findViewById(R.id.prof_name_label);
            header.setText(nameET.getText().toString());
            prof_name_label.setVisibility(View.GONE);
            nameET.setVisibility(View.GONE);
            saveBtn.setVisibility(View.GONE);
            image_layout.setOnClickListener(null);
            editImg.setVisibility(View.GONE);
            changeFocusability(false);
            mActivity.right_upper.setVisibility(View.VISIBLE);
            mActivity.title_upper.setText(getString(R.string.profile_header));
            mActivity.left_upper.setOnClickListener(mActivity);
            mActivity.left_upper.setBackground(mActivity.getDrawable(R.drawable.menu));
            isEditable = false;

            JSONObject request_body = new JSONObject();
            // An empty name sends the default screen name unencoded; other values, here and below,
            // are URL-encoded, so a space becomes + and & becomes %26.
            if( nameET.getText().toString().length() > 0 ) {
                request_body.put("screen_name", URLEncoder.encode(nameET.getText().toString(), "UTF-8"));
            } else {
                request_body.put("screen_name", getString(R.string.default_screen_name) );
            }
            request_body.put("interests", URLEncoder.encode(interestsET.getText().toString(), "UTF-8"));
            request_body.put("music", URLEncoder.encode(musicET.getText().toString(), "UTF-8"));
            request_body.put("tv_shows", URLEncoder.encode(tvET.getText().toString(), "UTF-8"));
            request_body.put("movies", URLEncoder.encode(moviesET.getText().toString(), "UTF-8"));
            request_body.put("books", URLEncoder.encode(booksET.getText().toString(), "UTF-8"));
            request_body.put("quotes", URLEncoder.encode(quotesET.getText().toString(), "UTF-8"));

            // Keeping the task in saveProfile lets onDestroy cancel it.
            saveProfile = new SaveProfile(request_body);
            saveProfile.execute();

        } catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * A null key listener blocks typing; in edit mode the one listener taken from quotesET is
     * shared by all seven fields.
     */
    public void changeFocusability(boolean editable){
        if(!editable){
            nameET.setKeyListener(null);
            interestsET.setKeyListener(null);
            musicET.setKeyListener(null);
            tvET.setKeyListener(null);
            moviesET.setKeyListener(null);
            booksET.setKeyListener(null);
            quotesET.setKeyListener(null);

        } else {
            nameET.setKeyListener(keyListener);
            interestsET.setKeyListener(keyListener);
            musicET.setKeyListener(keyListener);
            tvET.setKeyListener(keyListener);
            moviesET.setKeyListener(keyListener);
            booksET.setKeyListener(keyListener);
            quotesET.setKeyListener(keyListener);

        }
    }

    /**
     * Positive saves and negative drops the edits through makeUneditable; dismissing the dialog
     * any other way does neither and leaves edit mode on.
     */
    public void savePopup() {
        AlertDialog.Builder saveConfirmDialog = new AlertDialog.Builder(getContext());

        saveConfirmDialog.setCancelable(true)
                .setTitle(getString(R.string.save_profile_dialog_title))
                .setMessage(getString(R.string.save_profile_dialog_body))
                .setPositiveButton(getString(R.string.confirm_delete_dialog_positive_response), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        save();

                    }
                })
                .setNegativeButton(getString(R.string.confirm_delete_dialog_negative_response), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        makeUneditable();
                    }
                });
        AlertDialog showDialog = saveConfirmDialog.create();
        showDialog.show();


    }
    @Override
    public void onClick(View v) {
        // The left button only reaches this case while makeEditable has set this fragment as its
        // listener; in view mode its clicks go to the activity.
        switch (v.getId()) {
            case R.id.left_upper:{

                if(isEditable){
                    savePopup();
                } else {
                    makeUneditable();
                }
                break;
            }
            case R.id.right_upper: {
                isEditable = true;
                makeEditable();
                break;
            }
            case R.id.prof_image_layout: {

                // Camera and storage permissions are both needed; if either is missing both are
                // requested, and takePicture then runs from onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    String permissions[] = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    requestPermissions(permissions, MY_PERMISSIONS_REQUEST_CAMERA);
                } else {
                    takePicture();
                }

                break;
            }
            // After save the case falls through into default, which only breaks.
            case R.id.prof_save:
            {
                save();
            }
            default: {

                break;
            }

        }
    }

    /**
     * Copies the raw field text into myProfile so a later makeUneditable restores what was saved,
     * stores the screen name with the same empty-name default as save(), and moves a pending
     * newImage into the activity's cached picture.
     */
    public void saveLocal(){
        // Since request body gets encoded so i don't want to override my own object but to put the right values
        myProfile.setTv_shows(tvET.getText().toString());
        myProfile.setScreen_name(nameET.getText().toString());
        myProfile.setBooks(booksET.getText().toString());
        myProfile.setInterests(interestsET.getText().toString());
        myProfile.setMovies(moviesET.getText().toString());
        myProfile.setMusic(musicET.getText().toString());
        myProfile.setQuotes(quotesET.getText().toString());

        myProfile.setImg_url(img_url);
        if(nameET.getText().toString().length() > 0) {

            HelperFunctions.saveValue(mActivity, "screen_name", nameET.getText().toString());
        } else {
            HelperFunctions.saveValue(mActivity, "screen_name", getString(R.string.default_screen_name));
        }
        if(newImage != null){
            mActivity.profile_picture = newImage;
        }
    }


    /**
     * Runs the save: onPreExecute on the UI thread shows a blocking dialog and updates local
     * state, doInBackground makes the network calls, and onPostExecute dismisses the dialog and
     * clears the pending image.
     */
    class SaveProfile extends AsyncTask<Void, Void, Void> {


        /**
         * Created along with the task, so the task must be built on the UI thread while mActivity
         * is set.
         */
        final ProgressDialog pDialog = new ProgressDialog(mActivity);
        JSONObject body;

        public SaveProfile(JSONObject body){
            super();
            this.body = body;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.setIndeterminate(true);
            pDialog.show();
            // The pending bitmap is replaced by the bitmap profImg currently displays; the cast
            // expects a BitmapDrawable.
            if(newImage != null){
                newImage = ((BitmapDrawable)profImg.getDrawable()).getBitmap();
            }
            saveLocal();

        }

        @Override
        public void onPostExecute(Void voids) {
            super.onPostExecute(voids);
            if (pDialog.isShowing())
                pDialog.dismiss();
            // Clearing newImage ends the pending state, so loadProfile and later saves no longer
            // treat the picture as unsent.
            newImage = null;

        }

        @Override
        public Void doInBackground(Void... params) {
            try
            {
                String my_guid = HelperFunctions.getValue(getActivity(), "user_guid");
                String urlStr = "https://api.health-app.example/v1/users/" + my_guid;


                // An image save takes two steps before the text: a POST describing the file
                // returns an image_url, then the bitmap is uploaded to that URL.
                if(newImage != null) {
                    JSONObject request_body = new JSONObject();
                    request_body.put("file_size", newImage.getByteCount());
                    // Type and extension come from currentPicturePath; a path ending in .jpg gives
                    // image/jpg and .jpg.
                    request_body.put("content_type", "image/" + MimeTypeMap.getFileExtensionFromUrl(mActivity.currentPicturePath));
                    request_body.put("file_extension", "." + MimeTypeMap.getFileExtensionFromUrl(mActivity.currentPicturePath));
                    JSONObject urlResponse = HelperFunctions.APIRequestPOST(getActivity(), urlStr + "/profile_image", request_body);
                    img_url = urlResponse.get("image_url").toString();
                    S3Util.uploadImages(getContext(), img_url, pDialog, newImage, mActivity.currentPicturePath);
                    mActivity.profile_picture = newImage;
                }
                // The text PUT runs after any image step, so an exception in the image step skips
                // it.
                HelperFunctions.APIRequestPUT(getActivity(), urlStr + "/profile", body);
            }
            catch (Exception e)
            {
                pDialog.dismiss();

                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Offers a choice list: index 0 opens a gallery chooser for SELECT_PICTURE, and any other
     * index takes a photo into a new file for CAMERA_CAPTURE.
     */
    private void takePicture() {
        Log.e("Picture1111", "Picture111");

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(true)
                .setItems(Constants.IMAGE_DIALOG_CHOICES, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                if(which == 0) {// to open gallery
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
                }else {


                    try {
                        File file = null;
                        try {
                            // If creating the file throws, file stays null and the FileProvider
                            // call below runs with it inside the outer try.
                            file = createImageFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Uri uri = FileProvider.getUriForFile(getContext(), "com.lorlavio.android.fileprovider", file);
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // EXTRA_OUTPUT makes the camera app write the full photo to the file
                        // rather than return it in the result.
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        startActivityForResult(cameraIntent, CAMERA_CAPTURE);
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
                    }
                });


        AlertDialog showDialog = builder.create();
        showDialog.show();

    }

    /**
     * Creates an empty .jpg in the app's external pictures directory, named JPEG_ plus a
     * yyyyMMdd_HHmmss timestamp, with a unique part added by createTempFile; the path is stored in
     * the activity for onActivityResult and for the upload.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        mActivity.currentPicturePath = image.getAbsolutePath();
        return image;
    }

    /**
     * Loads the picked or captured image into profImg with a circle crop and records it as
     * newImage; any result other than OK, a user cancel included, shows the error toast.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == mActivity.RESULT_OK) {
            // The photo was written to currentPicturePath through
            // EXTRA_OUTPUT, so data is not read.
            if (requestCode == CAMERA_CAPTURE) {
                // successfully captured the image

                Uri uri = FileProvider.getUriForFile(getContext(), "com.lorlavio.android.fileprovider", new File(mActivity.currentPicturePath));
                // For this one manufacturer the image goes through the helper that checks and
                // rotates it, and the string it returns becomes the new URI.
                if(Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                    String [] proj={MediaStore.Images.Media.DATA};

                    Cursor cursor = getActivity().getContentResolver().query(uri, proj,null,null,null);
                    cursor.moveToFirst();

                    cursor.close();
                    uri = Uri.parse(HelperFunctions.checkImageAndRotate(uri.toString(), getContext()));
                }
                try {
                    // Glide loads asynchronously; the listener stores the finished bitmap in
                    // newImage and returns false so Glide still sets it on profImg.
                    Glide.with(this).load(uri).asBitmap().transform(new CropCircleTransformation(getContext())).listener(new RequestListener<Uri, Bitmap>() {
                        @Override
                        public boolean onException(Exception e, Uri uri, Target<Bitmap> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Uri uri, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            newImage = resource;
                            return false;
                        }
                    }).into(profImg);
                } catch(Exception e){
                    e.printStackTrace();
                }



            } else if (requestCode == SELECT_PICTURE) {
                // Gallery results carry the chosen URI in data.
                Uri selectedImageUri = data.getData();

                if(Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                    String [] proj={MediaStore.Images.Media.DATA};

                    Cursor cursor = getActivity().getContentResolver().query( selectedImageUri, proj, null, null,null);
                    cursor.moveToFirst();

                    cursor.close();
                    selectedImageUri = Uri.parse(HelperFunctions.checkImageAndRotate(selectedImageUri.toString(), getContext()));
                }
                try {
                    Glide.with(getContext()).load(selectedImageUri).asBitmap().transform(new CropCircleTransformation(getContext())).listener(new RequestListener<Uri, Bitmap>() {
                        @Override
                        public boolean onException(Exception e, Uri uri, Target<Bitmap> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Uri uri, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            newImage = resource;
                            return false;
                        }
                    }).into(profImg);

            } catch(Exception e){
                e.printStackTrace();
            }
                try {
                // Meanwhile the file at the resolved path is decoded directly, giving newImage a
                // value at once and setting currentPicturePath for the upload's type and
                // extension; the Glide listener may replace newImage later, and failures here are
                // ignored.
                String path = HelperFunctions.getPath(mActivity, selectedImageUri);
                newImage = BitmapFactory.decodeFile(path);

                mActivity.currentPicturePath=path;
                }catch (Exception e){

                }


            } else {
                Toast.makeText(getContext(), getString(R.string.image_error), Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(getContext(), "Error Taking Picture", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only grantResults[0], the camera permission in the order requested in onClick,
            // decides whether the picker opens.
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("Picture", "Picture");

                    // if permission for camera granted then capture picture
                    takePicture();
                } else {
                    Toast.makeText(mActivity, "Need Permission to access Camera", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Resolves a content URI to a file path through the MediaStore DATA column of an
     * activity-managed cursor, logging the path before returning it.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = mActivity.managedQuery(uri, projection, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();

        System.err.println("Image Path======" + cursor.getString(column_index));
        return cursor.getString(column_index);
    }

    /**
     * Enters edit mode: turns typing on, shows the name field, save button and edit badge, makes
     * the image area open the picker, hides the edit button and turns the left header button into
     * a close button handled here; callers set isEditable.
     */
    private void makeEditable(){
        TextView prof_name_label = (TextView) getActivity().findViewById(R.id.prof_name_label);
        changeFocusability(true);
        prof_name_label.setVisibility(View.VISIBLE);
        nameET.setVisibility(View.VISIBLE);
        saveBtn.setVisibility(View.VISIBLE);
        image_layout.setOnClickListener(this);
        editImg.setVisibility(View.VISIBLE);
        mActivity.right_upper.setVisibility(View.GONE);
        mActivity.title_upper.setText(getString(R.string.edit_profile_header));
        mActivity.left_upper.setBackground(mActivity.getDrawable(R.drawable.small_close));
        mActivity.left_upper.setOnClickListener(this);
    }

    /**
     * Leaves edit mode without saving, restoring every field from myProfile and the picture from
     * the activity's cache so unsaved edits are dropped, and hands the header buttons back to the
     * activity.
     */
    private void makeUneditable(){
        TextView prof_name_label = (TextView) getActivity().findViewById(R.id.prof_name_label);
        prof_name_label.setVisibility(View.GONE);
        nameET.setVisibility(View.GONE);
        saveBtn.setVisibility(View.GONE);
        image_layout.setOnClickListener(null);
        editImg.setVisibility(View.GONE);
        changeFocusability(false);
        profImg.setImageBitmap(mActivity.profile_picture);
        nameET.setText(myProfile.getScreen_name());
        interestsET.setText(myProfile.getInterests());
        musicET.setText(myProfile.getMusic());
        tvET.setText(myProfile.getTv_shows());
        booksET.setText(myProfile.getBooks());
        quotesET.setText(myProfile.getQuotes());
        moviesET.setText(myProfile.getMovies());
        mActivity.right_upper.setVisibility(View.VISIBLE);
        mActivity.title_upper.setText(getString(R.string.profile_header));
        mActivity.left_upper.setOnClickListener(mActivity);
        mActivity.left_upper.setBackground(mActivity.getDrawable(R.drawable.menu));
        isEditable = false;

    }
}
