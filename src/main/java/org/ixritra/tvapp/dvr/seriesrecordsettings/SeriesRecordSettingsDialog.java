/*
 * Shows a full-screen dialog where the user chooses the channel for a series recording of one
 * program, either "any" or a specific channel. The arguments supply the program name and the
 * starting channel. onCreate resolves that channel's title before the views exist. onViewCreated
 * wires the views and starts ChannelsForProgramGetterAsync, which fills the shared channelIds list
 * behind SeriesRecyclerViewAdapter. Tapping the channels row toggles the list, and picking a row
 * stores its ID and title and collapses the list. OK asks DvrRecorder to schedule the series on
 * the chosen channel and reports the result through Callback.
 */
package org.ixritra.tvapp.dvr.seriesrecordsettings;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.ixritra.tvapp.R;
import org.ixritra.tvapp.dvr.DvrDbHelper;
import org.ixritra.tvapp.dvr.DvrRecorder;
import org.ixritra.tvapp.dvr.DvrUtils;
import org.ixritra.tvapp.dvr.items.SeriesSettingChannel;

public class SeriesRecordSettingsDialog extends DialogFragment implements View.OnClickListener {

    private String programName = "";
    /**
     * A channelId of -1 means "any channel"; it stays -1 when the dialog is created without
     * arguments.
     */
    private long startChannelId = -2;
    private long channelId = -1;
    private String channelTitle = "";
    private View ok;
    private View cancel;
    private RecyclerView recyclerView;
    private View channelsButton;
    private View progress;
    private TextView titleTv;
    private TextView pickedChannelTitleTv;
    private boolean optionsShowed;
    /**
     * The same list object is handed to the adapter, so it must be refilled in place and never
     * reassigned.
     */
    private final ArrayList<Long> channelIds = new ArrayList<>();
    private SeriesRecyclerViewAdapter adapter;
    private ChannelsForProgramGetterAsync channelsForProgramGetterAsync;
    private View arrow;
    private boolean isAlive;
    private Callback callback;

    public SeriesRecordSettingsDialog() {
    }

    /**
     * Use this factory so the arguments survive through setArguments; the callback is a plain
     * field and is not restored if the fragment is recreated.
     */
    public static SeriesRecordSettingsDialog getInstance(Bundle arg, Callback callback) {
        SeriesRecordSettingsDialog dialog = new SeriesRecordSettingsDialog();
        dialog.setArguments(arg);
        dialog.setCallback(callback);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getContext(), R.style.DialogFullScreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            // A fully transparent background, so only the inflated layout is drawn.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        dialog.setCancelable(true);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_series_record_settings, container, false);
        ok = view.findViewById(R.id.ok);
        cancel = view.findViewById(R.id.cancel);
        recyclerView = view.findViewById(R.id.recycler);
        channelsButton = view.findViewById(R.id.channels);
        progress = view.findViewById(R.id.progress);
        titleTv = view.findViewById(R.id.program_title);
        pickedChannelTitleTv = view.findViewById(R.id.picked_channel_title);
        arrow = view.findViewById(R.id.arrow);
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so channelTitle is ready when initViews first shows
        // it.
        unpackArgs(getArguments());
        if (channelId == -1) {
            channelTitle = getString(R.string.any);
        } else {
            // If the channel cannot be found, channelTitle stays empty and the picked-channel
            // label shows blank.
            SeriesSettingChannel channel = DvrDbHelper.getChannelForId(channelId);
            if (channel != null) {
                channelTitle = channel.getTitle();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        updateChannels();
    }

    private void unpackArgs(Bundle arg) {
        if (arg == null) return;
        // getLong returns 0 when the key is missing, so a bundle without a channel ID selects
        // channel 0 rather than "any".
        channelId = arg.getLong("args_channel_id");
        programName = arg.getString("args_program_name", "");
    }

    private void initViews() {
        ok.setOnClickListener(this);
        cancel.setOnClickListener(this);
        channelsButton.setOnClickListener(this);
        titleTv.setText(programName);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The click callback receives -1 and the "any" title for the first row, or a channel's ID
        // and its cached title for the other rows.
        adapter = new SeriesRecyclerViewAdapter(getContext(), channelIds, new SeriesRecyclerViewAdapter.ItemClickCallback() {
            @Override
            public void clicked(long channelId, String title) {
                SeriesRecordSettingsDialog.this.channelId = channelId;
                channelTitle = title;
                updatePickedChannelTitle();
                hideOptions();
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Adapter positions run from 0 to channelIds.size(), because row 0 is "any". With
                // 3 channels, position 0 gets the top margin and position 3, the last row, gets
                // the bottom margin.
                int position = parent.getChildAdapterPosition(view);
                int margin = (int) getResources().getDimension(R.dimen.margin_8);
                if (position == 0) {
                    outRect.top = margin;
                }
                if (position >= channelIds.size()) {
                    outRect.bottom = margin;
                }
            }
        });
        updatePickedChannelTitle();
    }

    private void updatePickedChannelTitle() {
        pickedChannelTitleTv.setText(channelTitle);
    }

    private void updateChannels() {
        showProgress(true);
        // Cancelling any earlier lookup keeps a stale result from landing after a newer one.
        if (channelsForProgramGetterAsync != null) {
            channelsForProgramGetterAsync.cancel(true);
        }
        channelsForProgramGetterAsync = new ChannelsForProgramGetterAsync(programName, new ChannelsForProgramGetterAsync.Callback() {
            @Override
            public void callback(ArrayList<Long> channelIds) {
                // The list is cleared and refilled rather than replaced, because the adapter holds
                // this same reference.
                SeriesRecordSettingsDialog.this.channelIds.clear();
                SeriesRecordSettingsDialog.this.channelIds.addAll(channelIds);
                showProgress(false);
                adapter.notifyDataSetChanged();
            }
        });
        channelsForProgramGetterAsync.execute();
    }

    private void showProgress(boolean show) {
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.ok) {
            // The value returned by scheduleSeriesMany is the count shown in the message; -1 asks
            // for every channel.
            int amount = DvrRecorder.getInstance().scheduleSeriesMany(channelId, programName);
            if (callback != null) {
                callback.okClicked(createDescString(amount));
            }
            dismiss();
        } else if (id == R.id.cancel)  {
            dismiss();
        } else if (id == R.id.channels) {
            if (optionsShowed) {
                hideOptions();
            } else {
                showOptions();
            }
        }
    }

    private void showOptions() {
        optionsShowed = true;
        // Adapter position 0 is the "any" item, so channel positions are shifted by one
        int selectedPositionChannelTitle = channelId == -1 ? 0 : channelIds.indexOf(channelId) + 1;
        // If the stored channel is no longer in the list, indexOf gives -1, so pos becomes 0 and
        // focus lands on "any". Example: channelIds [5, 9, 12] with channelId 9 gives pos 2.
        selectedPositionChannelTitle = Math.max(selectedPositionChannelTitle, 0);
        final int pos = selectedPositionChannelTitle;
        // Item views exist only after the list has been laid out, so focus is requested from the
        // next global layout and not right away.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so it runs only once per opening.
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                RecyclerView.ViewHolder viewHolderForAdapterPosition = recyclerView.findViewHolderForAdapterPosition(pos);
                if (viewHolderForAdapterPosition != null) {
                    viewHolderForAdapterPosition.itemView.requestFocus();
                }
            }
        });
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.scrollToPosition(pos);
        arrow.setRotation(270);
    }

    private void hideOptions() {
        optionsShowed = false;
        recyclerView.setVisibility(View.GONE);
        // Focus returns to the toggle row, so focus does not fall on the hidden list.
        channelsButton.requestFocus();
        arrow.setRotation(90);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This stops a pending lookup, so its callback never touches views after the fragment is
        // destroyed.
        if (channelsForProgramGetterAsync != null) {
            channelsForProgramGetterAsync.cancel(true);
        }
        isAlive = false;
    }

    public interface Callback {
        void okClicked(String text);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    private String createDescString(int amount) {
        // getAmountOfRecords turns the count into the amount phrase, which fills the format string
        // together with the program name.
        return getContext().getResources().getString(R.string.scheduled_x_records, DvrUtils.getAmountOfRecords(getContext(), amount, false), programName);
    }
}
