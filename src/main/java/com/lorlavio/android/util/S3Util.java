/*
 * Uploads a local image file to a fixed S3 bucket and builds short-lived download URLs for keys in
 * that bucket. Both uploadImages and downloadImagesWithPresigned get a fresh client from
 * getS3Client, which makes static credentials from two Base64 strings passed through decode and
 * pins the client to the US West 2 region. The upload reports back only by dismissing the caller's
 * progress dialog, so the caller shows the dialog before calling and leaves dismissing it to the
 * listener.
 */
package com.lorlavio.android.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.amazonaws.HttpMethod;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;

import java.io.File;
import java.util.Date;

public class S3Util {
    /**
     * Starts an asynchronous TransferUtility upload of the file at imagePath under documentKey and
     * returns at once; the outcome arrives later on the listener below.
     */
    public static void uploadImages(Context context, String documentKey, final ProgressDialog pDialog, Bitmap bitmap, String imagePath) {
        final TransferUtility transferUtility =
                TransferUtility.builder()
                        .context(context.getApplicationContext())
                        .awsConfiguration(
                                AWSMobileClient.getInstance().getConfiguration())
                        .s3Client(getS3Client())
                        .build();
        // If building the File throws, the trace is printed and imageFile is still null when it is
        // handed to upload.
        File imageFile = null;
        try {
            imageFile = new File(imagePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        TransferObserver observer = transferUtility.upload(
                "sample-media-bucket",
                documentKey,
                imageFile
        );
        // Only the COMPLETED state and errors close the dialog; states such as PAUSED, CANCELED or
        // WAITING_FOR_NETWORK leave it showing, and progress updates are ignored.
        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                if (TransferState.COMPLETED == state) {
                    pDialog.dismiss();
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            }

            @Override
            public void onError(int id, Exception ex) {
                pDialog.dismiss();
            }

        });
    }

    /**
     * Returns a GET URL signed with the client's static credentials, so whoever holds it can fetch
     * docPath without signing anything, until it expires.
     */
    public static String downloadImagesWithPresigned(String docPath) {
        AmazonS3Client s3Client = getS3Client();

        // Expiry is the current time plus 10000 ms, so a URL made at time t stops working at t +
        // 10000 ms, ten seconds later.
        Date expiration = new Date();
        long msec = expiration.getTime();
        msec += 10000;
        expiration.setTime(msec);

        GeneratePresignedUrlRequest generatePresignedUrlRequest =
                new GeneratePresignedUrlRequest("sample-media-bucket", docPath)
                        .withMethod(HttpMethod.GET)
                        .withExpiration(expiration);

        return s3Client.generatePresignedUrl(generatePresignedUrlRequest).toString();
    }

    /**
     * Builds a new client on every call; nothing is cached between uploads or URL requests.
     */
    public static AmazonS3Client getS3Client() {
        AWSCredentials awsCredentials = new BasicAWSCredentials(decode("QUwCUQxPV1tRAPW8KkxLDqHUTbW="), decode("M0FyB2vrzSlKm7MaMjGGlUv5bcsUB9viJuOyyrF5ZYaOBDflLI62NS=="));
        AmazonS3Client s3Client = new AmazonS3Client(awsCredentials);
        s3Client.setRegion(Region.getRegion(Regions.US_WEST_2));

        return s3Client;
    }

    /**
     * Returns null rather than throwing when the input is not valid Base64, after printing the
     * trace; the decoded bytes become a String in the platform default charset.
     */
    public static String decode(String str) {
        String decodedValue = null;
        try {
            byte[] data = android.util.Base64.decode(str, Base64.DEFAULT);
            decodedValue = new String(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decodedValue;
    }
}
