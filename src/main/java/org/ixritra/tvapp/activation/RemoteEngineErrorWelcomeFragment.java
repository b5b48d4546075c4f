/*
 * Shows the first screen after a remote engine could not be reached: one action starts the
 * troubleshooting checklist and a Home button leaves the flow. The engine address is read from the
 * JSON in the arguments during onCreate and handed unchanged to RemoteEngineErrorFragment when the
 * check starts.
 */
package org.ixritra.tvapp.activation;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import org.ixritra.sdk.RemoteAddress;
import org.ixritra.tvapp.R;

public class RemoteEngineErrorWelcomeFragment extends EngineActivationBaseFragment {
    private final static String TAG = "AS/TV/REEW";

    private static final int ACTION_START = 0;
    private static final int ACTION_HOME = 100;

    private static final String ARG_REMOTE_ADDRESS = "remote_address";

    /**
     * Set only in onCreate and never edited here; the checklist step is where the user can change
     * it.
     */
    private RemoteAddress currentAddress;

    public static RemoteEngineErrorWelcomeFragment newInstance(RemoteAddress remoteAddress) {
        RemoteEngineErrorWelcomeFragment instance = new RemoteEngineErrorWelcomeFragment();

        Bundle args = new Bundle();
        // Stored as JSON so the address survives re-creation of the fragment from its saved
        // arguments.
        args.putString(ARG_REMOTE_ADDRESS, remoteAddress.toJson());
        instance.setArguments(args);

        return instance;
    }

    /**
     * Create instances through newInstance. onCreate throws unless the arguments hold the address
     * as non-empty JSON. Public for the fragment manager, which re-creates the step with its saved
     * arguments.
     */
    public RemoteEngineErrorWelcomeFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if(arguments == null) {
            throw new IllegalStateException("missing arguments");
        }

        String addressString = arguments.getString(ARG_REMOTE_ADDRESS);
        if(TextUtils.isEmpty(addressString)) {
            throw new IllegalStateException("missing remote address");
        }

        // Parsed once here; it is written back to JSON by RemoteEngineErrorFragment.newInstance
        // when the check starts.
        currentAddress = RemoteAddress.Companion.fromJson(addressString);
    }

    @Override
    protected int getDefaultIcon() {
        // Fixed warning icon and error title, the same ones the checklist step shows when it is
        // not connecting.
        return R.drawable.warning_24px;
    }

    @Override
    protected String getDefaultTitle() {
        return getString(R.string.remote_engine_error_title);
    }

    @Override
    protected String getDefaultDescription() {
        return getString(R.string.remote_engine_error_welcome_description);
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(@Nullable Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(getDefaultTitle(),
                getDefaultDescription(),
                null,
                ContextCompat.getDrawable(requireContext(), getDefaultIcon()));
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_START)
                .title(R.string.remote_engine_error_start_check)
                .build());
    }

    @Override
    public void onCreateButtonActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        super.onCreateButtonActions(actions, savedInstanceState);
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_HOME)
                .title(R.string.go_home)
                .build());
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        if(action.getId() == ACTION_START) {
            // Starts the checklist for the same address.
            moveToNextFragment(RemoteEngineErrorFragment.newInstance(currentAddress));
        }
        else if(action.getId() == ACTION_HOME) {
            moveToFirstFragment();
        }
    }
}
