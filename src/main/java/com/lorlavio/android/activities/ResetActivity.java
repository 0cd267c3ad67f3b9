/*
 * Lets a user ask for a password reset by agency and username. After a blank-field check and a
 * connectivity check, SendReset posts both values to the clinician_reset token endpoint behind a
 * progress dialog. Any non-null reply closes this screen, returning to the one beneath it; a null
 * reply shows bad_response and keeps the form open. Leaving the screen cancels a pending request
 * through onPause.
 */
package com.lorlavio.android.activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorlavio.android.R;
import com.lorlavio.android.util.HelperFunctions;

import org.json.JSONObject;

public class ResetActivity extends AppCompatActivity
{
    /**
     * Holds the latest request so onPause can cancel it. Each Reset click replaces it with a new
     * task.
     */
    private SendReset sendReset;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reset);

        Button cancelReset = (Button) findViewById(R.id.cancel_reset);
        Button resetPassword = (Button) findViewById(R.id.reset_password);

        cancelReset.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Closes the screen without sending anything.
                ResetActivity.this.finish();
            }
        });

        resetPassword.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                EditText agencyEt;
                EditText usernameEt;

                agencyEt = (EditText) findViewById(R.id.confAgencyID);
                usernameEt = (EditText) findViewById(R.id.confUsername);

                // Values are trimmed, so input made only of whitespace counts as blank.
                String agency = agencyEt.getText().toString().trim();
                String username = usernameEt.getText().toString().trim();

                if (username.equals("") || agency.equals(""))
                {
                    Toast.makeText(ResetActivity.this, getString(R.string.fill_all), Toast.LENGTH_SHORT).show();
                    return;
                }

                try
                {
                    if (HelperFunctions.isNetConnected(ResetActivity.this))
                    {
                        sendReset = new SendReset(agency, username);
                        sendReset.execute();
                    }
                    else
                    {
                        Toast.makeText(ResetActivity.this, getString(R.string.no_net_error), Toast.LENGTH_SHORT).show();
                    }
                }
                catch(Exception e)
                {
                    // Reached only if the connectivity check or starting the task throws.
                    Toast.makeText(ResetActivity.this, getString(R.string.auth_fail), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public void onPause()
    {
        super.onPause();

        // cancel(true) may interrupt the running request. A cancelled AsyncTask does not run
        // onPostExecute, so a late reply will not finish this activity; onCancelled closes its
        // progress dialog.
        if (sendReset != null)
        {
            sendReset.cancel(true);
        }
    }

    class SendReset extends AsyncTask<Void, Void, JSONObject>
    {
        private String agencyId;
        private String username;
        private ProgressDialog pDialog;
        /**
         * Set on the worker thread in doInBackground and read in onPostExecute. It holds the same
         * object that is passed in as reset_response.
         */
        private JSONObject response;

        SendReset(String agencyId, String username)
        {
            this.agencyId = agencyId;
            this.username = username;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            pDialog = new ProgressDialog(ResetActivity.this);
            pDialog.setMessage(getString(R.string.wait));
            pDialog.setIndeterminate(true);
            pDialog.show();
        }

        @Override
        protected void onPostExecute(JSONObject reset_response)
        {
            super.onPostExecute(reset_response);

            if (pDialog.isShowing())
            {
                pDialog.dismiss();
            }

            // Only whether the reply is null is checked; its content, including any error it
            // reports, is not examined.
            if(response == null)
            {
                Toast.makeText(ResetActivity.this, getString(R.string.bad_response), Toast.LENGTH_SHORT).show();
            }
            else
            {
                ResetActivity.this.finish();
            }


        }

        @Override
        protected void onCancelled()
        {
            if (pDialog.isShowing())
            {
                pDialog.dismiss();
            }
        }

        @Override
        protected JSONObject doInBackground(Void... arg0)
        {
            String uri = "https://api.companion.example/v1/token/clinician_reset";

            JSONObject requestBody = new JSONObject();

            try
            {
                // The body carries only username and agency, so no password is needed to request a
                // reset.
                requestBody.put("username", this.username);
                requestBody.put("agency", this.agencyId);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            response = HelperFunctions.APIRequestPOST(ResetActivity.this, uri, requestBody, true);

            return response;
        }

    }
}
