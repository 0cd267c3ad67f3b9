package com.lorlavio.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lorlavio.android.R;
import com.lorlavio.android.models.LevelOfCareModel;
import com.lorlavio.android.models.PatientInfoModels;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * Shared helpers: stored values, network state, the REST calls, dates, images and list sizing.
 * None of them throws a checked exception.
 */
public class HelperFunctions {
    // Values written by saveValue live in this preferences file, apart from the default
    // preferences (fcm_token) and the screens' own files.
    private static final String PREFS = "companion";

    // Server dates, most precise first. Trailing text such as ".123Z" is ignored by parse.
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm",
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    // -- STORED VALUES --

    /**
     * Returns "" for a key never saved.
     */
    public static String getValue(Context context, String key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void saveValue(Context context, String key, String value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * names and values are parallel lists.
     */
    public static void saveValues(Context context, ArrayList<String> names, ArrayList<String> values) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        for (int i = 0; i < names.size(); i++) {
            editor.putString(names.get(i), values.get(i));
        }
        editor.apply();
    }

    public static boolean isNetConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // -- REST CALLS --
    // Each returns the reply (null on any failure). signIn marks the /v1/token/ calls, which carry
    // the app's own Authorization instead of the stored token.

    public static String APIRequestGET(Context context, String url) {
        return request(context, "GET", url, null, false);
    }

    public static JSONObject APIRequestPOST(Context context, String url, JSONObject body, boolean signIn) {
        return toJSON(request(context, "POST", url, body, signIn));
    }

    public static JSONObject APIRequestPOST(Context context, String url, JSONObject body) {
        return APIRequestPOST(context, url, body, false);
    }

    public static JSONObject APIRequestPOST(Context context, String url) {
        return APIRequestPOST(context, url, null, false);
    }

    public static JSONObject APIRequestPUT(Context context, String url, JSONObject body) {
        return toJSON(request(context, "PUT", url, body, false));
    }

    public static JSONObject APIRequestDELETE(Context context, String url, JSONObject body) {
        return toJSON(request(context, "DELETE", url, body, false));
    }

    public static JSONObject APIRequestDELETE(Context context, String url) {
        return APIRequestDELETE(context, url, null);
    }

    /**
     * No reply, or one whose status says success "n": the request did not take effect.
     */
    public static boolean failedOrRefused(JSONObject reply) {
        JSONObject status = reply == null ? null : reply.optJSONObject("status");
        return reply == null || status != null && status.optString("success").equals("n");
    }

    /**
     * Sends body (none when null) as JSON and returns the reply text, read from the error stream
     * for 4xx/5xx replies so that their JSON reaches the caller too.
     */
    private static String request(Context context, String method, String url, JSONObject body, boolean signIn) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Authorization", signIn ? Constants.AUTH_BASE
                    : getValue(context, Constants.TOKEN_TYPE) + " " + getValue(context, Constants.ACCESS_TOKEN));
            if (!method.equals("GET")) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write((body == null ? "" : body.toString()).getBytes("UTF-8"));
                out.close();
            }
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in == null) {
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder reply = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                reply.append(line);
            }
            reader.close();
            return reply.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static JSONObject toJSON(String reply) {
        try {
            return new JSONObject(reply);
        } catch (Exception e) {
            return null;
        }
    }

    // -- DATES --

    /**
     * A server or local date as "MM/dd/yy hh:mm a" in the device's zone; utc: the string is UTC
     * time. A string that does not parse is returned as it is.
     */
    public static String dateFormatting(String date, boolean utc) {
        Date d = parse(date, utc, DATE_PATTERNS);
        return d == null ? date : new SimpleDateFormat("MM/dd/yy hh:mm a", Locale.US).format(d);
    }

    /**
     * utc: the string is UTC time. Null when it does not parse.
     */
    public static Date parseDate(String date, boolean utc) {
        return parse(date, utc, DATE_PATTERNS);
    }

    /**
     * utc: the string is UTC time; seconds / millis: it carries them ("yyyy-MM-dd'T'HH:mm[:ss][.SSS]").
     * Other forms are tried after that one. Null when it does not parse.
     */
    public static Date parseDate(String date, boolean utc, boolean seconds, boolean millis) {
        String pattern = "yyyy-MM-dd'T'HH:mm" + (seconds ? ":ss" : "") + (millis ? ".SSS" : "");
        Date d = parse(date, utc, pattern);
        return d != null ? d : parse(date, utc, DATE_PATTERNS);
    }

    private static Date parse(String date, boolean utc, String... patterns) {
        for (String pattern : patterns) {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
            if (utc) {
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            try {
                return sdf.parse(date);
            } catch (Exception e) {
                // try the next pattern
            }
        }
        return null;
    }

    // -- IMAGES --

    /**
     * Shows the default picture at once, then loads url (a full URL, or an S3 key that is
     * presigned here) as a round bitmap. null, "" and "null" keep the default.
     */
    public static void glideOrDefault(Context context, String url, ImageView imageView) {
        imageView.setImageResource(R.drawable.default_profile_image);
        if (url == null || url.isEmpty() || url.equals("null")) {
            return;
        }
        if (!url.startsWith("http")) {
            url = S3Util.downloadImagesWithPresigned(url);
        }
        Glide.with(context).load(url).asBitmap().placeholder(R.drawable.default_profile_image)
                .error(R.drawable.default_profile_image).transform(new CropCircleTransformation(context))
                .into(imageView);
    }

    /**
     * bitmap scaled to size x size px and cut to a circle.
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmap, int size) {
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size, size, true);
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(scaled, 0, 0, paint);
        return output;
    }

    /**
     * The file-system path of a file: or media content: URI, null when there is none.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Turns the image upright as its EXIF orientation says: returns the URI of an upright copy in
     * the cache folder, or uriString itself when no turn is needed or the image cannot be read.
     */
    public static String checkImageAndRotate(String uriString, Context context) {
        try {
            String path = getPath(context, Uri.parse(uriString));
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            if (degrees == 0) {
                return uriString;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            File file = new File(context.getCacheDir(), "rotated_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            rotated.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            return Uri.fromFile(file).toString();
        } catch (Exception e) {
            e.printStackTrace();
            return uriString;
        }
    }

    // -- PATIENT DETAILS --

    /**
     * The level of care marked current, or null when none is.
     */
    public static LevelOfCareModel findCurrent(ArrayList<LevelOfCareModel> levels) {
        for (LevelOfCareModel level : levels) {
            if (level.isCurrent()) {
                return level;
            }
        }
        return null;
    }

    /**
     * Makes listView as tall as all its rows, so that it shows every row inside a scrolling parent.
     */
    public static void setListViewHeightFromChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int height = 0;
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            row.measure(unspecified, unspecified);
            height += row.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Shows the names of the chosen entries, joined by ", ". isA names their kind; every kind is
     * shown the same way.
     */
    public static void setTextViewTitles(TextView textView, ArrayList<PatientInfoModels> chosen, String isA) {
        StringBuilder titles = new StringBuilder();
        for (PatientInfoModels model : chosen) {
            if (titles.length() > 0) {
                titles.append(", ");
            }
            titles.append(model.getName());
        }
        textView.setText(titles.toString());
    }
}
