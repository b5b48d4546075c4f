/*
 * Binds action menu items to cards that show a label and a bundled icon, and marks each card
 * enabled or disabled. Enabled cards are clickable and focusable and hide the disabling overlay;
 * when one gains focus, it hands its item to SuboptionsPresenter and reports its adapter position
 * to the optional focus listener. Disabled cards are made unfocusable, show the overlay and have
 * their focus listener removed.
 */
package org.ixritra.tvapp.main;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.ixritra.tvapp.R;
import org.ixritra.tvapp.model.MenuItem;

public class OptionsMenuAdapter extends RecyclerView.Adapter<OptionsMenuAdapter.ViewHolder> {
    private final MainActivity activity;
    /**
     * Used by reference; every entry is shown, and a null list counts as empty.
     */
    private final List<MenuItem> mItems;
    private final MenuPresenter.FocusListener focusListener;

    public OptionsMenuAdapter(MainActivity activity, List<MenuItem> items, MenuPresenter.FocusListener focusListener) {
        this.activity = activity;
        mItems = items;
        this.focusListener = focusListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.menu_action_card_view, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final MenuItem item = mItems.get(position);
        // Binding fails and reports the position rather than drawing an empty card.
        if(item == null) {
            throw new IllegalStateException("Item not found: pos=" + position);
        }

        holder.label.setText(item.getLabel());
        // getIconId must name an existing drawable; unlike ChannelsMenuAdapter, there is no branch
        // for a non-positive id.
        holder.icon.setImageDrawable(activity.getResources()
                .getDrawable(item.getIconId()));
        holder.itemView.setAlpha(1);
        // The helper both sets the card's interactive state and returns the overlay visibility, so
        // the overlay and the card state change together.
        holder.disabledView.setVisibility(item.isEnabled() ? enableItem(holder.itemView) : disableItem(holder.itemView));

        if(item.isEnabled()) {
            holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (b) {
                        SuboptionsPresenter.getInstance().setCurrentMenuItem(item);

                        if (focusListener != null) {
                            focusListener.focus(holder.getAdapterPosition());
                        }
                    }
                }
            });
        }
        else {
            // Removed so a recycled holder does not keep the listener of an enabled item it was
            // bound to before.
            holder.itemView.setOnFocusChangeListener(null);
        }
    }

    // returns the visibility of the overlay that marks the item as disabled
    private int enableItem(View item) {
        item.setClickable(true);
        item.setFocusable(true);
        item.setActivated(true);
        return View.GONE;
    }

    /**
     * Mirror of enableItem: an unfocusable card cannot take D-pad focus, and the returned VISIBLE
     * shows the overlay.
     */
    private int disableItem(View item) {
        item.setClickable(false);
        item.setFocusable(false);
        item.setActivated(false);
        return View.VISIBLE;
    }

    @Override
    public int getItemCount() {
        return mItems == null ? 0 : mItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView label;
        TextView state;
        ImageView icon;
        View disabledView;

        public ViewHolder(View view){
            super(view);
            label = view.findViewById(R.id.action_card_label);
            state = view.findViewById(R.id.action_card_state);
            icon = view.findViewById(R.id.action_card_icon);
            disabledView = view.findViewById(R.id.disabling_layout);
        }
    }
}
