/*
 * Lets the user log in or out and links to registration and password reset. onCreateView wires the
 * buttons, onResume sets the labels and fields from the loginRegistered preference, and loginOrOut
 * sends the request for whichever action that preference implies. The server answer is shown in an
 * alert. After a successful login or logout, and after a failed logout, confirming the alert
 * finishes the activity with RESULT_OK. Login state is shared with the rest of the app only
 * through the default shared preferences.
 */
package nl.jalsatia.social.fragments.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import nl.jalsatia.social.R;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.FragmentHelper;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.PostAsyncWithResponseTask;
import nl.jalsatia.social.network.RequestDataHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {

    private EditText usernameEditText;
    private EditText passwordEditText;

    private Button loginButton;
    private Button registerButton;

    /**
     * Request code passed to the forgot-password dialog along with this fragment as its target.
     */
    private static final int FORGOT_PASSWORD = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.login_fragment_layout, container, false);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        /**
         * Voor deze bedrijven verwijst de wachtwoord-vergeten knop naar hun eigen website.
         */
        int companyId = sharedPreferences.getInt("companyId", 0);


        Button forgotPasswordButton = (Button) view.findViewById(R.id.forgotPasswordButton);

        // For these two company ids, the username label changes and the forgot-password button
        // opens a browser page built from the stored totalwashUrl prefix. Every other id,
        // including the default 0, gets the in-app ForgotPasswordDialogFragment. Only the else
        // branch forces the button visible; this branch keeps the visibility set in the layout.
        if (companyId == 7154 || companyId == 3906) {
            ((TextView) view.findViewById(R.id.usernameLabelTextView)).setText("Pasnummer/Gebruikersnaam");
            final String totalWashForgotPasswordUrl = sharedPreferences.getString("totalwashUrl", null);

            forgotPasswordButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // The stored value is used as a plain prefix, so it must end with a path
                    // separator for ForgotPassword.aspx to form a valid address.
                    String url = totalWashForgotPasswordUrl + "ForgotPassword.aspx";
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    getActivity().startActivity(intent);
                }
            });
        } else {
            forgotPasswordButton.setVisibility(View.VISIBLE);
            forgotPasswordButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ForgotPasswordDialogFragment dialog = new ForgotPasswordDialogFragment();
                    dialog.setTargetFragment(LoginFragment.this, FORGOT_PASSWORD);
                    dialog.show(getFragmentManager(), "FORGOT_PASSWORD");
                }
            });
        }

        usernameEditText = (EditText) view.findViewById(R.id.usernameEditText);
        passwordEditText = (EditText) view.findViewById(R.id.passwordEditText);


        loginButton = (Button) view.findViewById(R.id.loginButton);

        registerButton = (Button) view.findViewById(R.id.registerButton);


        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
                loginOrOut();
            }
        });


        registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
                register();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        // Runs on every return to the screen, so the form reflects the current stored login state.
        super.onResume();

        ThemeHelper.styleBackground(getActivity(), getView());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        boolean isLoggedIn = sharedPreferences.getBoolean("loginRegistered", false);

        // When logged in, the fields are locked and refilled from the stored username and
        // password, and the two buttons switch to logout and edit-account labels. When logged out,
        // the fields are only re-enabled, so any text already in them stays.
        if (isLoggedIn) {
            loginButton.setText("Uitloggen");
            registerButton.setText("Gegevens aanpassen");

            usernameEditText.setEnabled(false);
            usernameEditText.setText(sharedPreferences.getString("username", ""));

            passwordEditText.setEnabled(false);
            passwordEditText.setText(sharedPreferences.getString("password", ""));
        } else {
            loginButton.setText("Inloggen");
            registerButton.setText("Registreren");

            usernameEditText.setEnabled(true);
            passwordEditText.setEnabled(true);
        }

        // The flag is reset before finishing, so the close happens once. While the flag is set,
        // this screen ends with RESULT_OK as soon as it resumes.
        if (sharedPreferences.getBoolean("loginRegisteredFirstTime", false)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("loginRegisteredFirstTime", false);
            editor.commit();
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    /**
     * The action comes from the stored loginRegistered flag, not from the button label: a stored
     * true sends a logout, false a login. The typed username and password are captured as finals
     * so the callback can still use them after the request returns.
     */
    private void loginOrOut() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean isLoggedIn = sharedPreferences.getBoolean("loginRegistered", false);


        final String username = usernameEditText.getText().toString();
        final String password = passwordEditText.getText().toString();
        L.d("loginOrOut");

        final boolean isLogin = !isLoggedIn;

        try {
            JSONObject json = AccountHelper.createLoginJson(getActivity(), isLogin, username, password);
            PostAsyncWithResponseTask postAsync = new PostAsyncWithResponseTask("servlet/api/user", new RequestDataHandler() {
                public void update(Object data) {

                    // Left before the answer came: the answer is dropped.
                    if (getActivity() == null) {
                        return;
                    }
                    // The cast expects the task to hand back a JSONObject or null.
                    JSONObject result = (JSONObject) data;

                    try {
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        // An answer that is null, lacks status or has a status other than ok
                        // counts as failure. A failed login keeps the screen open, and the
                        // USERNAME_OR_PASSWORD_INVALID error code selects the more specific text.
                        // A failed logout still clears the local login, and its close button
                        // finishes the activity.
                        if (result == null || !result.has("status") || !"ok".equals(result.getString("status"))) {
                            String errorMessage = "";
                            if (isLogin) {
                                errorMessage = "Inloggen mislukt.\nProbeer het nog een keer.";
                                if (result != null && result.has("error") && "USERNAME_OR_PASSWORD_INVALID".equals(result.getString("error"))) {
                                    errorMessage = "Inloggen mislukt:\nGebruikersnaam of wachtwoord onjuist.";
                                }
                            } else {
                                AccountHelper.clearLogin(getActivity());
                                errorMessage = "Uitloggen bij de server is mislukt.\nU bent op dit toestel wel uitgelogd.";
                            }

                            // With a null listener on a failed login, Sluiten only dismisses the
                            // alert and leaves the form for another try.
                            alert.setMessage(errorMessage).setTitle("Probleem").setPositiveButton("Sluiten", isLogin ? null : new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            });

                        } else {
                            if (isLogin) {

                                AccountHelper.handleLogin(getActivity(), result, username, password);
                                // firstname and lastname are read again from the same answer; if
                                // either is missing, control jumps to the JSONException catch and
                                // no alert is shown.
                                alert.setMessage("Ingelogd als " + result.getString("firstname") + " " + result.getString("lastname")).setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        getActivity().setResult(Activity.RESULT_OK);
                                        getActivity().finish();
                                    }
                                });
                            } else {
                                AccountHelper.clearLogin(getActivity());
                                alert.setMessage("Uitgelogd").setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        getActivity().setResult(Activity.RESULT_OK);
                                        getActivity().finish();
                                    }
                                });
                            }

                        }

                        // Reached only when no JSONException was thrown.
                        alert.show();

                    } catch (JSONException e) {
                        L.e(e);
                    }

                }
            }, getActivity().getApplicationContext(), true, false);

            // Starts the request with the body from createLoginJson. The callback above runs
            // later, when the fragment may no longer be attached.
            postAsync.execute(json);
        } catch (Exception e) {
            // Catches anything thrown while building or starting the request; the error is logged
            // and the screen stays unchanged.
            L.e("Error on login", e);
        }


    }

    /**
     * The same button opens the account screen whether its label reads Registreren or Gegevens
     * aanpassen.
     */
    private void register() {
        FragmentHelper.startActivity(AccountFragment.class, getActivity());
    }

    /**
     * Hides the soft keyboard for the focused view. With nothing focused, there is no window token
     * to pass, so the call is skipped.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null && getActivity().getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().
                    getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        }
    }
}
