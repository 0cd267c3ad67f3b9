/*
 * Screen that changes the user's password. It takes the guid, agency, username and current
 * password from the launching intent. The entry is checked for blanks, a mismatch with its
 * confirmation and strength rules, and the network must be up. If all pass, a background task
 * POSTs the old and new passwords. On success it opens LoginActivity with the new credentials and
 * closes itself; on a failed or refused reply it shows an error and stays. Leaving the screen
 * cancels any running request.
 */
package com.lorlavio.android.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorlavio.android.R;
import com.lorlavio.android.util.HelperFunctions;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class ChangePassActivity extends AppCompatActivity {

    private final Pattern hasUppercase = Pattern.compile("\\p{javaUpperCase}");
    private final Pattern hasLowercase = Pattern.compile("\\p{javaLowerCase}");
    private final Pattern hasNumber = Pattern.compile("\\p{javaDigit}");
    /**
     * Counts as special any character that is neither a letter, a digit nor a space, e.g. "!" or
     * "_".
     */
    private final Pattern hasSpecialChar = Pattern.compile("[^\\p{javaLetterOrDigit} ]");
    /**
     * Read once in onCreate and sent unchanged in the request body; oldPassword is the intent's
     * "password" extra.
     */
    private String userGUID, agency, username, oldPassword;
    private ChangePassword changePassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        userGUID = i.getStringExtra("user_guid");
        agency = i.getStringExtra("agency");
        username = i.getStringExtra("username");
        oldPassword = i.getStringExtra("password");
        setContentView(R.layout.activity_change);
        Button cancel_reset = (Button) findViewById(R.id.cancel_reset);

        cancel_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Button changePasswordButton = (Button) findViewById(R.id.change_password);
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText newPassField = ((EditText)findViewById(R.id.newPass));
                EditText confNewPassField = ((EditText)findViewById(R.id.confNewPass));

                // Trimmed, so leading and trailing spaces are neither checked nor sent, and a
                // field of only spaces counts as empty.
                String newPass = newPassField.getText().toString().trim();
                String confNewPass = confNewPassField.getText().toString().trim();
                if(newPass.equals("") || confNewPass.equals("")){
                    Toast.makeText(ChangePassActivity.this, getString(R.string.fill_all), Toast.LENGTH_SHORT).show();
                }else if(!newPass.equals(confNewPass)){
                    Toast.makeText(ChangePassActivity.this, getString(R.string.mismatch_pass), Toast.LENGTH_SHORT).show();
                }else if(meetsNewPasswordCriteria(newPass)){
                    try {
                        // A new task is created per click, and the field keeps only the latest, so
                        // onPause cancels that one.
                        if(HelperFunctions.isNetConnected(ChangePassActivity.this)){
                            changePassword = new ChangePassword(newPass);
                            changePassword.execute();
                        }else{
                            Toast.makeText(ChangePassActivity.this,
                                    getString(R.string.no_net_error), Toast.LENGTH_SHORT).show();
                        }
                    }catch(Exception e){
                        Toast.makeText(ChangePassActivity.this,
                                getString(R.string.auth_fail), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling closes the progress dialog through onCancelled and prevents onPostExecute
        // from running.
        if(changePassword!=null){
            changePassword.cancel(true);
        }
    }

    /**
     * Returns false and shows a toast naming every rule missed. Length is checked first, and under
     * 8 characters no other rule is reported; e.g. "abc" yields only the length message. For
     * "abcdefgh" the result is "Password should contain at least one digit, UPPERCASE character,
     * SPECIAL CHARACTER ie. !,@".
     */
    private boolean meetsNewPasswordCriteria(String myPass) {
        boolean meetsCriteria = true;
        String prefix = "Password should contain at least one";
        String msg = "";
        if (myPass.length() < 8) {
            meetsCriteria = false;
            msg = msg + "Password should be at least 8 characters long.";
        } else {
            if (!hasNumber.matcher(myPass).find()) {
                meetsCriteria = false;
                msg = msg + " digit,";
            }
            if (!hasUppercase.matcher(myPass).find()) {
                meetsCriteria = false;
                msg = msg + " UPPERCASE character,";
            }
            if (!hasLowercase.matcher(myPass).find()) {
                meetsCriteria = false;
                msg = msg + "  LOWERCASE character,";
            }
            if (!hasSpecialChar.matcher(myPass).find()) {
                meetsCriteria = false;
                msg = msg + "  SPECIAL CHARACTER ie. !,@,";
            }

            msg = prefix + msg;
            // Drops the trailing comma of the last appended item. When every check passes nothing
            // was appended, and this cuts the prefix's last letter instead, but the message is not
            // shown then.
            msg = msg.substring(0, msg.length() - 1);
        }
        if (meetsCriteria == false) Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        return meetsCriteria;
    }


    /**
     * Inner class, so it reads the activity's user fields and can start activities from it; the
     * new password is kept for both the request and the login hand-off.
     */
    class ChangePassword extends AsyncTask<Void, Void, JSONObject> {
        private ProgressDialog pDialog;
        private String newPassword;

        ChangePassword(String newPass){
            newPassword = newPass;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ChangePassActivity.this);
            pDialog.setMessage(getString(R.string.wait));
            pDialog.setIndeterminate(true);
            pDialog.show();
        }

        @Override
        protected void onPostExecute(JSONObject jsonData) {
            super.onPostExecute(jsonData);
            // The dialog from onPreExecute is dismissed before either outcome so it never stays
            // over the next screen or toast.
            if (pDialog.isShowing()) pDialog.dismiss();
            // No reply, or a refused change, keeps the user here: the password was not changed.
            if (HelperFunctions.failedOrRefused(jsonData)) {
                Toast.makeText(ChangePassActivity.this, getString(R.string.auth_fail), Toast.LENGTH_SHORT).show();
                return;
            }
            // Passes the new password to LoginActivity so it can sign in without retyping, with
            // the "passwordChanged" flag set.
            Intent i = new Intent(ChangePassActivity.this, LoginActivity.class);
            i.putExtra("passwordChanged", true);
            i.putExtra("username", username);
            i.putExtra("agency", agency);
            i.putExtra("password", newPassword);
            startActivity(i);
            finish();
        }

        @Override
        protected void onCancelled() {
            // onCancelled replaces onPostExecute after cancel(true), so the dialog must be closed
            // here too.
            if (pDialog.isShowing()) pDialog.dismiss();
        }



        @Override
        protected JSONObject doInBackground(Void... voids) {
            // If a put throws, the exception is only printed and the request is still sent with
            // the fields set so far.
            JSONObject jsonRequest = new JSONObject();
            try {
                jsonRequest.put("agency", agency);
                jsonRequest.put("user_guid", userGUID);
                jsonRequest.put("oldpassword", oldPassword);
                jsonRequest.put("newpassword", newPassword);
            } catch (Exception e) {
                e.printStackTrace();
            }


            // The reply, which failedOrRefused checks for null or refusal, is handed to
            // onPostExecute on the UI thread.
            return HelperFunctions.APIRequestPOST(ChangePassActivity.this,
                    "https://api2.service.example/v1/token/reset", jsonRequest, true);
        }
    }
}
