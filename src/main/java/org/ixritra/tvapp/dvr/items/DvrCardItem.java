/*
 * Wraps one card in the DVR screens. Which constructor is called decides what backs the card: a
 * scheduled recording, a recorded program, a series group or a plain menu entry. Each constructor
 * fixes the card type and action and works out the title and photo in advance. Later getters pass
 * description, progress and channel id on to whichever backing object is non-null, checking them
 * in a fixed order. A view holder can be attached through bindedViewHolder, which links the card
 * to the view currently showing it.
 */
package org.ixritra.tvapp.dvr.items;

import android.content.Context;
import android.text.SpannableString;
import android.widget.ImageView;

import org.ixritra.tvapp.R;
import org.ixritra.tvapp.dvr.DvrMainAdapterPresenter;
import org.ixritra.tvapp.dvr.constants.DvrCardAction;
import org.ixritra.tvapp.dvr.constants.DvrCardType;
import org.ixritra.tvapp.epg.Utils;

public class DvrCardItem {

    /**
     * Sentinel meaning no drawable resource and no channel id. DvrEpgInfo also uses it as its
     * no-icon marker.
     */
    public static final int NONE = -1;
    private final SpannableString title;
    private final String desc;
    private final int photoRes;
    private final String photo;
    private final DvrCardAction action;
    private final RecordedProgram recordedProgram;
    private final ScheduleRecordItem scheduleRecordItem;
    private final DvrCardType type;
    /**
     * Only the three constructors that wrap a schedule or a recorded program set this to true. The
     * series and plain-entry constructors leave it false, so hasProgress returns false for those
     * cards.
     */
    private boolean isRecord;
    /**
     * Mutable link to the view holder showing this card; it stays null until bindedViewHolder is
     * called.
     */
    private DvrMainAdapterPresenter.ViewHolder bindedViewholder;
    /**
     * Set only by the category and series constructors; getDescription checks it before
     * recordedProgram.
     */
    private SeriesDvrCardItem seriesItem;

    public DvrCardItem(Context context, ScheduleRecordItem sch) {
        isRecord = true;
        this.scheduleRecordItem = sch;
        recordedProgram = null;
        action = DvrCardAction.SCHEDULE_DETAILS;
        title = sch.getSpannableTitle(context);
        photo = sch.getPhoto();
        desc = null;
        photoRes = NONE;
        type = DvrCardType.SCHEDULE;
    }

    /**
     * With isCategoryItem true, a SeriesDvrCardItem is always built from the program title and
     * supplies the card title. A series program then becomes a SERIES card with no
     * recordedProgram, while a non-series program keeps its program and plays when clicked. With
     * isCategoryItem false the card behaves like a recent card but has the CATEGORY type.
     */
    public DvrCardItem(Context context, RecordedProgram program, boolean isCategoryItem) {
        isRecord = true;
        this.recordedProgram = isCategoryItem && program.isSeries() ? null : program;
        this.seriesItem = isCategoryItem ? new SeriesDvrCardItem(program.getTitle()) : null;
        scheduleRecordItem = null;
        action = isCategoryItem
                ? program.isSeries() ? DvrCardAction.SERIES : DvrCardAction.WATCH_RECORD
                : DvrCardAction.WATCH_RECORD;
        title = isCategoryItem ? new SpannableString(seriesItem.getTitle()) : program.getSpannableTitle(context);
        photo = program.getPhoto();
        desc = null;
        photoRes = NONE;
        type = DvrCardType.CATEGORY;
    }

    public DvrCardItem(Context context, RecordedProgram program) {
        isRecord = true;
        this.recordedProgram = program;
        scheduleRecordItem = null;
        action = DvrCardAction.WATCH_RECORD;
        title = program.getSpannableTitle(context);
        photo = program.getPhoto();
        desc = null;
        photoRes = NONE;
        type = DvrCardType.RECENT;
    }

    public DvrCardItem(SeriesDvrCardItem seriesItem) {
        this.title = new SpannableString(seriesItem.getTitle());
        photoRes = NONE;
        desc = null;
        this.seriesItem = seriesItem;
        photo = null;
        action = DvrCardAction.SERIES;
        recordedProgram = null;
        scheduleRecordItem = null;
        type = DvrCardType.SERIES;
    }

    /**
     * Plain menu card with a drawable resource and fixed text; a null name becomes an empty title.
     */
    public DvrCardItem(String name, int imageRes, String description, DvrCardAction action) {
        this.title = new SpannableString(name != null ? name : "");
        photoRes = imageRes;
        desc = description;
        this.photo = null;
        this.action = action;
        this.recordedProgram = null;
        this.scheduleRecordItem = null;
        type = DvrCardType.NONE;
    }

    public SpannableString getTitle() {
        return title != null ? title : new SpannableString("");
    }

    /**
     * Picks the text source in priority order: the fixed description for plain entries (empty if
     * null), then the series item, then the recorded program, then the schedule. A non-series
     * category card therefore shows the series item's description, not the program's.
     */
    public String getDescription(Context context) {
        if (recordedProgram == null && scheduleRecordItem == null && seriesItem == null) {
            return desc != null ? desc : "";
        } else if (seriesItem != null) {
            return seriesItem.getDescription(context);
        } else if (recordedProgram != null) {
            return recordedProgram.getAdditionalDescription(context);
        } else {
            return scheduleRecordItem.getAdditionalDescription(context);
        }
    }

    /**
     * Image priority is the remote photo URI, then the card's own drawable resource, then the
     * default poster.
     */
    public void loadImageForView(Context context, ImageView imageView) {
        if (photo != null) {
            Utils.loadImage(context, imageView, photo, R.drawable.dvr_default_poster);
        } else if (photoRes != NONE) {
            imageView.setImageResource(photoRes);
        } else {
            imageView.setImageResource(R.drawable.dvr_default_poster);
        }
    }

    public boolean isRecord() {
        return isRecord;
    }

    public DvrCardAction getAction() {
        return action != null ? action : DvrCardAction.NO_ACTION;
    }

    /**
     * Recorded-program progress wins over schedule progress; a card holding neither reports 0.
     */
    public int getProgress() {
        if (recordedProgram == null && scheduleRecordItem == null) {
            return 0;
        }
        return recordedProgram != null ? recordedProgram.getProgress() : scheduleRecordItem.getProgress();
    }

    public long getChannelId() {
        if (recordedProgram != null) {
            return recordedProgram.getChannelId();
        }
        // Series and plain cards have neither backing object and get NONE (-1).
        return scheduleRecordItem != null ? scheduleRecordItem.getChannelId() : NONE;
    }

    /**
     * True only for a strictly positive percentage, and never for series or plain cards, because
     * isRecord is false for them.
     */
    public boolean hasProgress() {
        return isRecord && getProgress() > 0;
    }

    public RecordedProgram getRecordedProgram() {
        return recordedProgram;
    }

    public ScheduleRecordItem getScheduleRecordItem() {
        return scheduleRecordItem;
    }

    public SeriesDvrCardItem getSeriesItem() {
        return seriesItem;
    }

    /**
     * Empty whenever no recorded program is held, as only a recorded program supplies a duration
     * here.
     */
    public String getDuration(Context context) {
        return recordedProgram == null ? "" : recordedProgram.getStingDuration(context);
    }

    public DvrCardType getType() {
        return type;
    }

    public void bindedViewHolder(DvrMainAdapterPresenter.ViewHolder viewholder) {
        bindedViewholder = viewholder;
    }

    public DvrMainAdapterPresenter.ViewHolder getBindedViewholder() {
        return bindedViewholder;
    }

    /**
     * Schedule cards use a different progress drawable from every other card.
     */
    public int getProgressColorResource() {
        return scheduleRecordItem == null ? R.drawable.dvr_item_progress_list : R.drawable.dvr_item_record_progress_list;
    }
}
