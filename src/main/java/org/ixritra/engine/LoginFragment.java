/*
 * Shows the sign-in form and, once both fields are filled, hands the email and password to the
 * host activity's presenter. The host must implement MainPresenterHolder, since requireActivity()
 * is cast to it on each click.
 */
package org.ixritra.engine;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.ixritra.engine.presenters.MainContract;

/**
 * The engine account's sign-in form; the activity's presenter signs in.
 */
public class LoginFragment extends Fragment {
    public interface MainPresenterHolder {
        MainContract.Presenter getPresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false lets the fragment manager attach the view to the container itself.
        View view = inflater.inflate(R.layout.l_fragment_login, container, false);
        EditText email = view.findViewById(R.id.email);
        EditText password = view.findViewById(R.id.password);
        view.findViewById(R.id.btn_sign_in).setOnClickListener(v -> {
            // Only emptiness is checked, email first; the first empty field gets the error, and
            // nothing is sent until both are filled.
            if(TextUtils.isEmpty(email.getText())) {
                email.setError(getString(R.string.please_enter_email));
            }
            else if(TextUtils.isEmpty(password.getText())) {
                password.setError(getString(R.string.please_enter_password));
            }
            else {
                ((MainPresenterHolder) requireActivity()).getPresenter()
                        .signInEngine(email.getText().toString(), password.getText().toString());
            }
        });
        return view;
    }
}
