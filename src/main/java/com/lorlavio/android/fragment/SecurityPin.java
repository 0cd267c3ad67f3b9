/*
 * Shows a modal PIN dialog that either checks an existing PIN or sets a new one with a
 * confirmation step. When the view is created, PinExists asks the server whether a new PIN is
 * needed and its reply sets needsPin and switches the labels. SubmitClick checks the length and,
 * in new-PIN mode, keeps the first entry in firstPin until a matching second entry arrives.
 * EnterPin sends the PIN with PUT to the new-PIN endpoint or POST to the check endpoint, and
 * closes the dialog only when the reply reports success. The forgot button asks for confirmation,
 * then starts ResetPin and the activity's Logout task.
 */
package com.lorlavio.android.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlavio.android.R;
import com.lorlavio.android.activities.MainActivity;
import com.lorlavio.android.util.HelperFunctions;

import org.json.JSONObject;

public class SecurityPin extends DialogFragment {
    TextView confirmTxt;
    Button forgotBtn;
    EditText pinNumTxt;
    Button submitBtn;
    TextView titleTxt;
    /**
     * Stays false until the PinExists reply arrives; it picks both SubmitClick's branch and
     * EnterPin's endpoint and HTTP method.
     */
    boolean needsPin = false;
    /**
     * Empty means no first entry has been captured yet; in new-PIN mode it holds the first entry
     * that the second must match.
     */
    String firstPin = "";

    public static SecurityPin newInstance() {
        return new SecurityPin();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // An anonymous Dialog subclass, needed so the back key can be overridden.
        return new Dialog(getActivity(), getTheme()) {
            // Back leaves to the home screen instead of closing the PIN dialog
            @Override
            public void onBackPressed() {
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Started before the views are inflated, but its onPostExecute is posted to the main
        // thread and cannot run until onCreateView returns, so the view fields are assigned by
        // then.
        new PinExists().execute();
        View view = inflater.inflate(R.layout.fragment_security_pin, container, false);
        forgotBtn = (Button) view.findViewById(R.id.forgot_pin_button);
        submitBtn = (Button) view.findViewById(R.id.submit_button);
        confirmTxt = (TextView) view.findViewById(R.id.reset_pin_textview);
        titleTxt = (TextView) view.findViewById(R.id.title);
        pinNumTxt = (EditText) view.findViewById(R.id.pin_edit_text);

        forgotBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Are you sure you want to logout?");
                builder.setCancelable(true);

                builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Confirming asks the server to reset the PIN and also starts the
                        // activity's Logout task; the two run as separate AsyncTasks.
                        new ResetPin().execute();
                        ((MainActivity) getActivity()).new Logout().execute();
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SubmitClick(view);
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void setNeedsPin(boolean isNew){
        this.needsPin = isNew;
    }
    /**
     * Clears the field and reopens the keyboard so the user can type the next entry.
     */
    private void setPinFocus(){
        pinNumTxt.setText("");
        pinNumTxt.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(pinNumTxt, InputMethodManager.SHOW_IMPLICIT);
    }

    public void SubmitClick(View view) {
        // Counts characters, so "123" is rejected, while "1234" and "12345678" pass and
        // "123456789" is rejected.
        int size = pinNumTxt.getText().toString().length();
        if (size >= 4 && size <= 8) {
            if (needsPin) {
                // In new-PIN mode, typing "1234" stores it in firstPin and asks for re-entry;
                // "1234" again sends it, while "5678" shows a mismatch and keeps firstPin, so the
                // next try must still match "1234".
                if (firstPin.equals(pinNumTxt.getText().toString())) {
                    new EnterPin().execute();
                } else {
                    if (firstPin.equals("")) {
                        firstPin = pinNumTxt.getText().toString();
                        setPinFocus();
                        confirmTxt.setText(R.string.reenter_pin);
                    } else {
                        Toast.makeText(getContext(), "Your PIN's don't match", Toast.LENGTH_LONG).show();
                        setPinFocus();
                    }
                }
            } else {
                // With an existing PIN, the entry is sent at once and the keyboard is hidden.
                new EnterPin().execute();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(pinNumTxt.getWindowToken(), 0);
            }
        } else {
            Toast.makeText(getContext(), "The PIN must be between 4 and 8 digits", Toast.LENGTH_LONG).show();
        }
    }

    class PinExists extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected void onPostExecute(JSONObject res) {
            try {
                // Focus and the prompt are set before the reply is read, so they apply even if
                // reading it fails.
                pinNumTxt.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(pinNumTxt, InputMethodManager.SHOW_IMPLICIT);
                confirmTxt.setText(R.string.enter_pin);
                // If res is null or lacks the key, the exception is caught and printed, needsPin
                // stays false and the dialog stays in enter-PIN mode.
                setNeedsPin(res.getBoolean("needs_new_pin"));
                if (needsPin) {
                    // In new-PIN mode the forgot button is hidden and the labels ask for a new
                    // PIN.
                    forgotBtn.setVisibility(View.INVISIBLE);
                    titleTxt.setText("New Pin");
                    confirmTxt.setText(R.string.new_pin);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            super.onPostExecute(res);
        }

        @Override
        public JSONObject doInBackground(Void... voids) {
            // The path embeds the user_guid value stored through HelperFunctions.
            String server = "https://api.companion.example/v1/users/" +
                    HelperFunctions.getValue(getActivity(), "user_guid") + "/clinician/pin/exists";

            JSONObject resp = null;
            try {
                // Any failure, whether in the request or in parsing, leaves resp null, which
                // onPostExecute receives.
                resp = new JSONObject(HelperFunctions.APIRequestGET(getActivity(), server));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resp;
        }
    }

    class EnterPin extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected void onPostExecute(JSONObject res) {
            try {
                if (res != null) {
                    // Only a status.success value equal to "y", ignoring case, closes the dialog;
                    // any other value clears the field for another try, and missing keys throw
                    // into the catch with no toast.
                    if (res.getJSONObject("status").getString("success").equalsIgnoreCase("y")) {
                        dismiss();
                    } else {
                        Toast.makeText(getContext(), "Incorrect Pin", Toast.LENGTH_LONG).show();
                        pinNumTxt.setText("");
                    }
                } else {
                    Toast.makeText(getContext(), "Server Error", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            super.onPostExecute(res);
        }

        @Override
        public JSONObject doInBackground(Void... voids) {
            String server;
            // needsPin is read here on the background thread, so it must be set before the user
            // can submit.
            if (needsPin) {
                server = "https://api.companion.example/v1/users/" +
                        HelperFunctions.getValue(getActivity(), "user_guid") + "/clinician/newpin";
            } else {
                server = "https://api.companion.example/v1/users/" +
                        HelperFunctions.getValue(getActivity(), "user_guid") + "/clinician/pin";
            }

            JSONObject resp = null;
            try {
                JSONObject set = new JSONObject();
                // The field text is read on the background thread when the task runs.
                set.put("pin", pinNumTxt.getText().toString());

                if(needsPin){
                    // A new PIN is set with PUT, and an existing one is checked with POST.
                    resp = HelperFunctions.APIRequestPUT(getActivity(), server, set);
                }  else{
                    resp = HelperFunctions.APIRequestPOST(getActivity(), server, set, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resp;
        }
    }

    class ResetPin extends AsyncTask<Void, Void, Void>{
        @Override
        public Void doInBackground(Void... voids) {
            String server = "https://api.companion.example/v1/users/" +
                    HelperFunctions.getValue(getActivity(), "user_guid") + "/clinician/pin/reset";

            JSONObject resp = null;
            try {
                // Sends a PUT with a null body; the reply is only printed, and with no
                // onPostExecute the task updates no UI.
                resp = HelperFunctions.APIRequestPUT(getActivity(), server, null);
                System.out.println("RESET :: "+ resp);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
