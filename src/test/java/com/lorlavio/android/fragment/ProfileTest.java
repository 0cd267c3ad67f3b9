package com.lorlavio.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lorlavio.android.R;
import com.lorlavio.android.activities.MainActivity;
import com.lorlavio.android.util.HelperFunctions;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Base64;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends ScreenTest {

    @Test
    public void editsAndSavesFieldsAndPicturesAndAsksBeforeClosing() throws Exception {
        home();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View v = open(R.id.menu_profile, Profile.class).getView();
        waitUntil(() -> text(v, R.id.prof_music).equals("Jazz"));
        assertEquals("DrSmith Hiking One day at a time", text(v, R.id.prof_header_name) + " " + text(v, R.id.prof_interests) + " " + text(v, R.id.prof_quotes));
        assertEquals(View.GONE, v.findViewById(R.id.prof_save).getVisibility());

        // Closing while editing asks to save; declining puts the fields back.
        main.right_upper.performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.prof_name).getVisibility());
        ((EditText) v.findViewById(R.id.prof_music)).setText("Blues");
        main.left_upper.performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Jazz", text(v, R.id.prof_music));
        assertEquals(View.GONE, v.findViewById(R.id.prof_save).getVisibility());

        // Saved, then the app sent to the background at once: the save goes on, and its dialog closes.
        main.right_upper.performClick();
        ((EditText) v.findViewById(R.id.prof_books)).setText("Dune");
        v.findViewById(R.id.prof_save).performClick();
        Dialog saving = ShadowDialog.getLatestDialog();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        waitUntil(() -> !saving.isShowing() && field("books").equals("Dune"));
        settle();

        // Edited with a picture from the gallery and saved: the fields go URL-encoded, the file to S3 under the backend's key.
        main.right_upper.performClick();
        ((EditText) v.findViewById(R.id.prof_name)).setText("Dr Jane");
        ((EditText) v.findViewById(R.id.prof_music)).setText("Rock & Roll");
        ((EditText) v.findViewById(R.id.prof_quotes)).setText("100% sure");
        File gallery = picture(new File(main.getCacheDir(), "pick.png"), Color.BLUE);
        ShadowActivity.IntentForResult pick = choose(v, 0);
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));
        circle(v, Color.BLUE);
        v.findViewById(R.id.prof_save).performClick();
        uploaded(gallery, ".png");
        assertEquals("Dr+Jane Rock+%26+Roll 100%25+sure", field("screen_name") + " " + field("music") + " " + field("quotes"));

        main.onBackPressed();
        View again = open(R.id.menu_profile, Profile.class).getView();
        waitUntil(() -> text(again, R.id.prof_music).equals("Rock & Roll"));
        assertEquals("Dr Jane 100% sure", text(again, R.id.prof_header_name) + " " + text(again, R.id.prof_quotes));

        // A camera picture, saved from the question on closing; the next sign-in fetches it.
        main.right_upper.performClick();
        ShadowActivity.IntentForResult shot = choose(again, 1);
        assertEquals(main.currentPicturePath.replaceFirst(".*/", ""), ((Uri) shot.intent.getParcelableExtra("output")).getLastPathSegment());
        File camera = picture(new File(main.currentPicturePath), Color.GREEN);
        shadowOf(main).receiveResult(shot.intent, Activity.RESULT_OK, null);
        circle(again, Color.GREEN);
        main.left_upper.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        uploaded(camera, ".jpg");
        // The picker and camera intents are still listed as started; the next sign-in waits for its own.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        MainActivity next = startSignedIn();
        waitUntil(() -> next.profile_picture != null);
        assertTrue(HelperFunctions.getCroppedBitmap(BitmapFactory.decodeFile(camera.getPath()), 90).sameAs(next.profile_picture));
    }

    /** A 200x120 PNG of one colour. */
    private static File picture(File file, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Taps the picture in edit mode and picks the gallery (0) or the camera (1); returns the activity asked for. */
    private ShadowActivity.IntentForResult choose(View v, int which) {
        v.findViewById(R.id.prof_image_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** Waits for the picture to show cut to a circle: clear corners, the colour in the middle. */
    private static void circle(View v, int color) {
        ImageView image = v.findViewById(R.id.prof_profile_image);
        waitUntil(() -> {
            Drawable d = image.getDrawable();
            Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
            return b != null && b.getWidth() == b.getHeight() && Color.alpha(b.getPixel(0, 0)) == 0 && b.getPixel(b.getWidth() / 2, b.getHeight() / 2) == color;
        });
    }

    /** Waits for the file to be in the S3 stub under the key the backend handed out for the profile. */
    private void uploaded(File file, String extension) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        waitUntil(() -> {
            String key = field("profile_image_url");
            return key.endsWith(extension) && backend.state.getAsJsonObject("s3").has(key)
                    && Base64.getEncoder().encodeToString(bytes).equals(backend.state.getAsJsonObject("s3").get(key).getAsString());
        });
    }

    private String field(String name) {
        return backend.clinician().get(name).getAsString();
    }

    private static void answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        waitUntil(() -> !dialog.isShowing());
    }
}
