/*
 * Offers the current session's streams as one radio group, built from getStreams(): each key
 * becomes an action id and each value its title. The entry whose key equals the current stream
 * index is ticked. Choosing an entry sets that key as the current stream and goes back with
 * moveToPrevFragment(true, true).
 */
package org.ixritra.tvapp.setup;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import org.ixritra.sdk.utils.Logger;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.TvInputService;

public class SelectStreamFragment extends BaseGuidedStepFragment {
    private final static String TAG = "AS/TV/SelectStream";


    @Override
    protected String getTitle() {
        return getString(R.string.select_stream);
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        Context context = getContext();
        // A missing context or session leaves the list empty.
        if(context == null)
            return;

        TvInputService.Session session = activity.getCurrentSession();
        if(session == null)
            return;

        int currentId = session.getCurrentStreamIndex();
        // getStreams() is read on each use. keyAt(i) gives the action id and the checked test,
        // while valueAt(i) gives the title.
        for(int i = 0; i < session.getStreams().size(); i++) {
            actions.add(new GuidedAction.Builder(context)
                    .id(session.getStreams().keyAt(i))
                    .title(session.getStreams().valueAt(i))
                    .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID)
                    .checked(session.getStreams().keyAt(i) == currentId)
                    .build());
        }
    }

    @Override
    protected boolean hasTitle() {
        return true;
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        TvInputService.Session session = activity.getCurrentSession();
        // Without a session, the click only logs an error and the screen stays open.
        if(session == null) {
            Logger.e(TAG, "onGuidedActionClicked: missing session");
            return;
        }

        // The action id is the stream key set in onCreateActions.
        session.setCurrentStream((int)action.getId());
        moveToPrevFragment(true, true);
    }
}
