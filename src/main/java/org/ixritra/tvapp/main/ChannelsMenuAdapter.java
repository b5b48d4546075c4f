/*
 * Binds menu items as cards in a RecyclerView. The first one or two positions
 * (getReservedButtonsCount) are drawn as guide-style buttons, and every later position is a
 * channel card whose current program title and progress are filled in asynchronously from the
 * activity's channel data manager. Each holder remembers the channel id it was last bound to, so a
 * late callback can tell that the holder was reused. A click always hands the item to
 * SuboptionsPresenter and then replays a D-pad center key-up through the activity; focus does the
 * same handover only while the EPG is hidden, and it also scales the card and reports the position
 * to the focus listener. At most 11 items beyond the reserved buttons are shown.
 */
package org.ixritra.tvapp.main;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import org.ixritra.sdk.controller.Callback;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.epg.EpgPresenter;
import org.ixritra.tvapp.model.Channel;
import org.ixritra.tvapp.model.MenuItem;
import org.ixritra.tvapp.model.Program;

public class ChannelsMenuAdapter extends RecyclerView.Adapter<ChannelsMenuAdapter.ChannelsViewHolder> {

    private final static String TAG = "ChannelsMenuAdapter";
    private final MainActivity mActivity;

    /**
     * Held by reference, not copied; getItemCount exposes only a prefix of it.
     */
    private List<MenuItem> mList;

    /**
     * May be null, in which case focus changes only animate the card.
     */
    private MenuPresenter.FocusListener mFocusListener;

    public ChannelsMenuAdapter(MainActivity activity, List<MenuItem> list, MenuPresenter.FocusListener focusListener) {
        mActivity = activity;
        mList = list;
        mFocusListener = focusListener;
    }

    @NonNull
    @Override
    public ChannelsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ChannelsViewHolder(
                LayoutInflater.from(parent.getContext())
                .inflate(R.layout.channel_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ChannelsViewHolder holder, int position) {
        final MenuItem item = mList.get(position);
        // Stored before the async program request so the callback can compare it with the item the
        // request was issued for.
        holder.channelId = item.getChannelId();
        holder.itemView.setFocusable(true);
        // The boundary is recomputed from the tuner on every bind, so whether position 1 is a
        // button or a channel depends on the current channel at bind time.
        if (position >= getReservedButtonsCount()) {
            final Channel channel = item.getChannel();
            // Cleared first because the holder may be recycled from another channel; otherwise the
            // old program would stay until the callback arrives, or stay for good if no callback
            // ever arrives.
            holder.progress.setProgress(0);
            holder.programLable.setText("");
            // Only channels with isFromDb() set are asked for a current program. Other channels
            // show no progress and no program text.
            if (channel != null && channel.isFromDb()) {
                mActivity.getChannelDataManager().getCurrentProgram(channel, new Callback<Program>() {
                    @Override
                    public void onSuccess(Program result) {
                        // the holder may have been rebound to another channel meanwhile
                        if(result == null || holder.channelId != item.getChannelId())
                            return;
                        holder.progress.setProgress(convertProgress(result));
                        holder.programLable.setText(result.getTitle());
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Logger.e(TAG,"onBindViewHolder: " + errorMessage);
                    }
                });
            }


            holder.title.setText(item.getLabel());
            holder.progress.setVisibility(ProgressBar.VISIBLE);
            holder.title.setBackgroundResource(R.drawable.button_background_gradient);
            holder.root.setBackgroundResource(R.drawable.channel_header_shape);
            holder.programLable.setBackgroundResource(R.drawable.channel_footer_shape);
        }
        else {
            holder.root.setBackgroundResource(R.drawable.program_guide_shape);
            holder.programLable.setText(item.getLabel());
            holder.title.setText("");
            holder.title.setBackgroundColor(ContextCompat.getColor(mActivity,android.R.color.transparent));
            holder.progress.setVisibility(ProgressBar.INVISIBLE);
            holder.programLable.setBackgroundResource(R.drawable.program_gide_item_footer_drawable);
        }

        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Focus selects the item only while the EPG is hidden; the scale animation below
                // runs either way.
                if(b && !EpgPresenter.getInstance().isEpgShown())
                    setChoosenItem(item);
                if (b) {

                    holder.root.animate()
                            .scaleX(1.15f)
                            .scaleY(1.15f)
                            .setDuration(300)
                            .start();
                    holder.root.setElevation(3);
                    if (mFocusListener != null) {
                        // getAdapterPosition is negative (NO_POSITION) while the holder has no
                        // current position, for instance during removal, so no focus event is
                        // reported then.
                        int position = holder.getAdapterPosition();
                        if (position < 0) {
                            return;
                        }

                        mFocusListener.focus(holder.getAdapterPosition());
                    }
                } else {
                    holder.root.animate()
                            .scaleX(1.0f)
                            .scaleY(1.0f)
                            .setDuration(300)
                    .start();
                    holder.root.setElevation(1);
                }
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setChoosenItem(item);
                // Selecting the item first and then sending a synthetic center key-up lets the
                // activity treat a click the same way as a remote-control press.
                mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
            }
        });
        // Both branches set the label colour and the badge visibility, so a recycled holder does
        // not keep the previous item's look.
        if(item.needShowBadge()) {
            holder.programLable.setTextColor(mActivity.getResources().getColor(R.color.action_card_label_color_accent));
            holder.badge.setVisibility(View.VISIBLE);
        }
        else {
            holder.programLable.setTextColor(mActivity.getResources().getColor(R.color.action_card_label_color));
            holder.badge.setVisibility(View.GONE);
        }
        // A positive icon id means a bundled drawable shown unscaled; otherwise the icon is a URI
        // loaded by Picasso into the scaled view, with the default thumbnail as placeholder and
        // error image.
        if (item.getIconId() > 0) {
            holder.iconFixed.setVisibility(View.VISIBLE);
            holder.iconScaled.setVisibility(View.GONE);
            holder.iconFixed.setScaleType(ImageView.ScaleType.CENTER);
            holder.iconFixed.setImageDrawable(mActivity.getResources().getDrawable(item.getIconId()));
        } else {
            holder.iconFixed.setVisibility(View.GONE);
            holder.iconScaled.setVisibility(View.VISIBLE);
            String iconUri = item.getIcon();
            if (iconUri != null) {
                holder.iconScaled.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Picasso.with(mActivity)
                        .load(iconUri)
                        .placeholder(R.drawable.ic_recent_thumbnail_default)
                        .error(R.drawable.ic_recent_thumbnail_default)
                        .into(holder.iconScaled, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {
                                // When the image fails to load, the title's gradient background is
                                // dropped, matching the no-URI branch below.
                                if (holder.title != null)
                                    holder.title.setBackground(null);
                            }
                        });
            } else {
                holder.iconScaled.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.iconScaled.setImageResource(R.drawable.ic_recent_thumbnail_default);
                holder.title.setBackground(null);
            }
        }
    }

    private void setChoosenItem(MenuItem item) {
        SuboptionsPresenter.getInstance().setCurrentMenuItem(item);
    }

    @Override
    public int getItemCount() {
        // Example: with 2 reserved buttons and 20 items the count is min(13, 20) = 13; with 5
        // items it is 5; a null list gives 0.
        return Math.min(11 + getReservedButtonsCount(), mList == null ? 0 : mList.size());
    }

    /**
     * Percentage of the program already elapsed. Example: a 60-minute program 15 minutes in gives
     * 900000 * 100 / 3600000 = 25. The value is not clamped, so a program that has not started
     * gives a negative number and one that has ended gives more than 100; a zero-length program
     * returns 0 instead of dividing by zero.
     */
    private int convertProgress(Program result) {
        long programLeng = result.getEndTimeUtcMillis() - result.getStartTimeUtcMillis();
        long progLenPast = System.currentTimeMillis() - result.getStartTimeUtcMillis();
        if (programLeng == 0)
            return 0;

        // Multiplying before dividing keeps the integer result meaningful; dividing first would
        // give 0 for any moment inside the program.
        return (int)(progLenPast * 100 / programLeng);
    }

    /**
     * Looks up the card's child views once per inflated layout; channelId is rewritten on each
     * bind.
     */
    static class ChannelsViewHolder extends RecyclerView.ViewHolder{
        TextView title;
        ImageView iconFixed;
        ImageView iconScaled;
        TextView programLable;
        ProgressBar progress;
        RelativeLayout root;
        View badge;
        long channelId;

        ChannelsViewHolder(View itemView){
            super(itemView);
            programLable = itemView.findViewById(R.id.channel_card_program_label);
            title = itemView.findViewById(R.id.channel_card_title);
            iconFixed = itemView.findViewById(R.id.channel_card_icon_fixed);
            iconScaled = itemView.findViewById(R.id.channel_card_icon_scaled);
            progress = itemView.findViewById(R.id.channel_progress);
            root = itemView.findViewById(R.id.channel_item_root_layout);
            badge = itemView.findViewById(R.id.channel_card_badge);

        }
    }

    /**
     * Returns 2 when the current channel is in the playlist (it has a favourites button) and 1
     * otherwise.
     */
    private int getReservedButtonsCount() {
        int ret = 1;

        // A null activity falls back to a single reserved button.
        if(mActivity != null && mActivity.getChannelTuner().isCurrentChannelInPlaylist()) {
            ret = 2;
        }

        return ret;
    }
}
