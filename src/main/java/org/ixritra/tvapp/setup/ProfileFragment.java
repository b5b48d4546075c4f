/*
 * Shows the user's profile and hosts a login form, switching between two layouts in one view. Auth
 * data enters as JSON in the arguments (newInstance, then onCreate) and later through
 * notifyAuthData; updateUI draws the profile from it, treating an auth level above zero as signed
 * in. The form's button validates the input and calls the engine's signInIxriTra, with a progress
 * bar that replaces the form while the call runs. The host can send key events to onKeyEvent,
 * which maps Back on the form to a return to the profile layout. mainActivity is set in
 * onActivityCreated and is used by updateUI, onClick and the sign-in call.
 */
package org.ixritra.tvapp.setup;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.controller.Callback;
import org.ixritra.sdk.controller.api.response.AuthData;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.StringUtils;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.main.MainActivity;

public class ProfileFragment extends Fragment
    implements View.OnClickListener  {
    public static final String ARG_AUTH_DATA = "auth_data";
    public static final String ARG_GOOGLE_SIGN_IN_AVAILABLE = "google_sign_in_available";

    private static final String TAG = "AS/TV/Profile";

    private MainActivity mainActivity;
    /**
     * Null is drawn as auth level 0, that is, not signed in.
     */
    private AuthData authData;
    private boolean googleSignInAvailable;

    private View signInLayout;
    private View profileLayout;
    private FrameLayout btnGoogleSignIn;
    private Button btnEngineSignIn;
    private Button btnSignOut;
    private TextView txtUserLogin;
    private TextView txtUserLevel;
    private TextView txtSignInPrompt;
    private TextView txtPackageDaysLeft;
    private View userLevelCircle;
    private View layoutUserLevel;

    private ProgressBar signInProgress;
    private EditText inputLogin;
    private EditText inputPassword;
    private Button buttonSignIn;
    private View signInForm;

    /**
     * Default focus is set only on the first updateUI, so later refreshes such as notifyAuthData
     * do not move the user's focus.
     */
    private boolean firstUiUpdate = true;

    /**
     * A null authData puts no JSON key in the bundle, so onCreate leaves the field null; the
     * Google flag is always stored.
     */
    public static ProfileFragment newInstance(AuthData authData, boolean googleSignInAvailable) {
        ProfileFragment result = new ProfileFragment();
        Bundle args = new Bundle();
        if(authData != null) {
            args.putString(ARG_AUTH_DATA, authData.toJson());
        }
        args.putBoolean(ARG_GOOGLE_SIGN_IN_AVAILABLE, googleSignInAvailable);
        result.setArguments(args);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null) {
            // The key is read only when newInstance stored it.
            if(args.containsKey(ARG_AUTH_DATA)) {
                this.authData = AuthData.fromJson(args.getString(ARG_AUTH_DATA));
            }
            this.googleSignInAvailable = args.getBoolean(ARG_GOOGLE_SIGN_IN_AVAILABLE, false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Assumes the host is a MainActivity; the cast fails otherwise.
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.profile_fragment, container, false);
        initLayoutElements(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    /**
     * Profile-side views are looked up under profileLayout and form views under signInLayout, so
     * each id must live in the layout it is searched in.
     */
    private void initLayoutElements(View rootView) {
        profileLayout = rootView.findViewById(R.id.profile_layout);
        signInLayout = rootView.findViewById(R.id.sign_in_layout);

        btnGoogleSignIn = profileLayout.findViewById(R.id.btn_google_sign_in);
        btnEngineSignIn = profileLayout.findViewById(R.id.btn_engine_sign_in);
        btnSignOut = profileLayout.findViewById(R.id.btn_sign_out);
        txtUserLogin = profileLayout.findViewById(R.id.txt_user_login);
        txtUserLevel = profileLayout.findViewById(R.id.txt_user_level);
        txtSignInPrompt = profileLayout.findViewById(R.id.txt_sign_in_prompt);
        txtPackageDaysLeft = profileLayout.findViewById(R.id.txt_package_days_left);
        userLevelCircle = profileLayout.findViewById(R.id.user_level_circle);
        layoutUserLevel = profileLayout.findViewById(R.id.layout_user_level);

        signInProgress = signInLayout.findViewById(R.id.sign_in_progress);
        signInForm = signInLayout.findViewById(R.id.sign_in_form);
        inputLogin = signInLayout.findViewById(R.id.login);
        inputPassword = signInLayout.findViewById(R.id.password);
        buttonSignIn = signInLayout.findViewById(R.id.button_sign_in);

        btnGoogleSignIn.setOnClickListener(this);
        btnSignOut.setOnClickListener(this);
        btnEngineSignIn.setOnClickListener(this);
        buttonSignIn.setOnClickListener(this);

        // Swaps the label color of the Google button between two greys as focus enters or leaves,
        // since the frame itself holds the focus.
        btnGoogleSignIn.setOnFocusChangeListener((v, hasFocus) -> {
            TextView txtSignIn = btnGoogleSignIn.findViewById(R.id.sign_in_text);
            txtSignIn.setTextColor(getResources().getColor(hasFocus ? R.color.grey750 : R.color.grey50));
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // One listener serves all four buttons, and the case is chosen by view id.
        if(id == R.id.btn_google_sign_in) {
            mainActivity.signInGoogle();
        } else if(id == R.id.btn_engine_sign_in) {
            showSignInScreen();
        } else if(id == R.id.btn_sign_out) {
            mainActivity.getEngine().signOut();
        } else if(id == R.id.button_sign_in) {
            doSignIn();
        }
    }

    /**
     * Rebuilds the profile layout from authData and the engine's login. For example, null authData
     * gives level 0: the engine sign-in button shows and gets first focus, the Google button shows
     * only when googleSignInAvailable is set, and the package details are hidden.
     */
    public void updateUI() {
        String authLogin = mainActivity.getEngine().getAuthLogin();

        int authLevel = this.authData != null ? this.authData.auth_level : 0;
        boolean isPlusUser = authLevel > 0;

        Resources r = getResources();
        View defaultFocus = null;

        if(isPlusUser) {
            defaultFocus = btnSignOut;

            btnGoogleSignIn.setVisibility(View.GONE);
            btnEngineSignIn.setVisibility(View.GONE);
            btnSignOut.setVisibility(View.VISIBLE);

            txtUserLogin.setText(authLogin);
            txtUserLogin.setVisibility(View.VISIBLE);
            txtSignInPrompt.setVisibility(View.GONE);
        }
        else {
            defaultFocus = btnEngineSignIn;

            btnGoogleSignIn.setVisibility(googleSignInAvailable ? View.VISIBLE : View.GONE);
            btnSignOut.setVisibility(View.GONE);
            btnEngineSignIn.setVisibility(View.VISIBLE);

            txtUserLogin.setVisibility(View.GONE);
            txtUserLogin.setText("");
            txtSignInPrompt.setVisibility(View.VISIBLE);
        }

        if(isPlusUser) {
            if (!TextUtils.isEmpty(authData.package_name))
                txtUserLevel.setText(authData.package_name);
            else
                txtUserLevel.setText("");

            // 0 means no known color, so a null or unlisted value such as "purple" hides the
            // circle.
            int backgroundId = 0;

            if (authData.package_color != null) {
                switch (authData.package_color) {
                    case "green":
                        backgroundId = R.drawable.circle_green;
                        break;
                    case "yellow":
                        backgroundId = R.drawable.circle_yellow;
                        break;
                    case "red":
                        backgroundId = R.drawable.circle_red;
                        break;
                    case "blue":
                        backgroundId = R.drawable.circle_blue;
                        break;
                }
            }

            if (backgroundId == 0) {
                userLevelCircle.setVisibility(View.GONE);
            } else {
                userLevelCircle.setVisibility(View.VISIBLE);
                userLevelCircle.setBackgroundResource(backgroundId);
            }

            layoutUserLevel.setVisibility(View.VISIBLE);

            // Zero or more days shows a plural-aware text, for example 1 picks the singular form
            // of daysLeft; a negative count hides the line.
            if (authData.package_days_left >= 0) {
                txtPackageDaysLeft.setText(r.getQuantityString(
                        R.plurals.daysLeft,
                        authData.package_days_left,
                        authData.package_days_left));
                txtPackageDaysLeft.setVisibility(View.VISIBLE);
            } else {
                txtPackageDaysLeft.setText("");
                txtPackageDaysLeft.setVisibility(View.GONE);
            }
        }
        else {
            layoutUserLevel.setVisibility(View.GONE);
            txtUserLevel.setText("");
            // The level layout is hidden here, and the circle is reset to red for when it shows
            // again.
            userLevelCircle.setBackgroundResource(R.drawable.circle_red);
            txtPackageDaysLeft.setText("");
            txtPackageDaysLeft.setVisibility(View.GONE);
        }

        if(firstUiUpdate) {
            firstUiUpdate = false;

            if(defaultFocus != null) {
                // Only the profile buttons are focused here; showing the form moves focus to the
                // login field instead.
                defaultFocus.requestFocus();
            }
        }
    }

    /**
     * Any auth update also ends a running sign-in display and closes the form, returning to the
     * profile layout.
     */
    public void notifyAuthData(AuthData authData) {
        this.authData = authData;
        updateUI();
        setSignInProgress(false);
        showProfileScreen();
    }


    private void showSignInScreen() {
        profileLayout.setVisibility(View.GONE);
        signInLayout.setVisibility(View.VISIBLE);
        inputLogin.requestFocus();
    }

    private boolean isSignInScreenVisible() {
        return signInLayout.getVisibility() == View.VISIBLE;
    }

    private void showProfileScreen() {
        profileLayout.setVisibility(View.VISIBLE);
        signInLayout.setVisibility(View.GONE);
    }

    private void doSignIn() {
        String login = StringUtils.getNullableString(inputLogin.getText());
        String password = StringUtils.getNullableString(inputPassword.getText());

        if(login != null) {
            // All spaces are stripped, so " a b@x" becomes "ab@x".
            login = login.replace(" ", "");
        }

        // Checked after stripping, so a login made only of spaces is rejected.
        if(TextUtils.isEmpty(login)) {
            IxriTra.toast(R.string.please_enter_email);
            return;
        }

        if(TextUtils.isEmpty(password)) {
            IxriTra.toast(R.string.please_enter_password);
            return;
        }

        // Hides the form while the request runs; both callbacks below restore it.
        setSignInProgress(true);
        mainActivity.getEngine().signInIxriTra(login, password, new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {

                Logger.v(TAG, "sign_in: result=" + result);
                setSignInProgress(false);

                // On success the fields are cleared and the toast names the login the engine now
                // holds; false means the server refused the credentials.
                if(result) {
                    inputLogin.setText("");
                    inputPassword.setText("");

                    if(mainActivity != null) {
                        IxriTra.toast(ProfileFragment.this.getString(R.string.signed_in_as, mainActivity.getEngine().getAuthLogin()));
                    }
                }
                else {
                    IxriTra.toast(R.string.sign_in_failed);
                }
            }

            @Override
            public void onError(String err) {
                Logger.e(TAG, "sign_in: error=" + err);
                setSignInProgress(false);
                IxriTra.toast(R.string.sign_in_failed);
            }
        });
    }

    /**
     * The progress bar and the form are never shown together.
     */
    private void setSignInProgress(boolean show) {
        signInProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        signInForm.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    public int onKeyEvent(int keyCode, KeyEvent event) {
        // 3: unhandled, 2: handled
        int result = 3;

        boolean keyUp = event.getAction() == KeyEvent.ACTION_UP;

        // Acts only on key up, so the key-down of Back stays unhandled, and only while the form is
        // showing.
        if(keyUp && keyCode == KeyEvent.KEYCODE_BACK && isSignInScreenVisible()) {
            showProfileScreen();
            result = 2;
        }

        return result;
    }
}
