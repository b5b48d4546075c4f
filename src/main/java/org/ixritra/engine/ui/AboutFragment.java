/*
 * Inflates the about screen, fills in its version line and makes its two entries open their pages
 * through IxriTra.openWebViewActivity.
 */
package org.ixritra.engine.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.ixritra.engine.R;
import org.ixritra.sdk.IxriTra;

/**
 * The app's name and version, and its licence and user agreement.
 */
public class AboutFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The version line reads as the app name, the version name and the version code in
        // brackets, e.g. a name followed by "1.2.3 (123)".
        View view = inflater.inflate(R.layout.l_fragment_about, container, false);
        ((TextView) view.findViewById(R.id.about_version)).setText(
                getString(R.string.app_name) + " " + IxriTra.getApplicationVersionName() + " (" + IxriTra.getApplicationVersionCode() + ")");
        // requireContext() is called at click time, while the fragment is attached; each entry
        // hands its fixed URL to a view intent.
        view.findViewById(R.id.about_license).setOnClickListener(v ->
                IxriTra.openWebViewActivity(requireContext(), "https://streamvendor.example/about/android/core/license.html"));
        view.findViewById(R.id.about_user_agreement).setOnClickListener(v ->
                IxriTra.openWebViewActivity(requireContext(), "https://streamvendor.example/about/license"));
        return view;
    }
}
