/*
 * When a DVR load finishes, this callback fills the description holder's DVR block with its text,
 * image and visibility. If any of the three DVR views is missing, it leaves the block untouched.
 */
package org.ixritra.tvapp.epg;

import org.ixritra.tvapp.dvr.DvrInfoLoaderAsync;
import org.ixritra.tvapp.dvr.items.DvrEpgInfo;

class ProgramDescriptionDvrCallback implements DvrInfoLoaderAsync.Callback {
    final EpgRowControl.ProgramDescriptionHolder holder;

    ProgramDescriptionDvrCallback(final EpgRowControl.ProgramDescriptionHolder holder) {
        this.holder = holder;
    }

    @Override
    public void loaded(DvrEpgInfo dvrInfo) {
        if (holder.dvrState != null && holder.dvrStateDesc != null && holder.dvrStateImage != null) {
            holder.dvrStateDesc.setText(dvrInfo.getTitle(holder.getContext()));
            dvrInfo.loadImageToView(holder.dvrStateImage);
            holder.dvrState.setVisibility(dvrInfo.getDvrInfoVisibility());
        }
    }
}
