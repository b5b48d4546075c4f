/*
 * Builds a vertical list for one recorded series, where position 0 is a header card with the
 * series title, a horizontal strip of action buttons and a play line, and each later position is
 * one season shown as a horizontal row of recorded programs. Rows are offset by one, so adapter
 * position n reads season n - 1 from the shared list, and clicks or focus inside a row are
 * reported with that season index. The header card listens to global focus changes to keep focus
 * on its buttons and to scroll the strip toward the focused button. That listener is added when
 * the holder is attached to the window and removed when it is detached.
 */
package org.ixritra.tvapp.dvr.seriesdetails;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.ixritra.tvapp.R;
import org.ixritra.tvapp.dvr.items.SeriesDvrCardItem;
import org.ixritra.tvapp.dvr.items.SeriesSeasonItem;
import org.ixritra.tvapp.epg.Utils;

public class SeriesDetailsMainRecyclerAdapter extends RecyclerView.Adapter<SeriesDetailsMainRecyclerAdapter.ViewHolder> {

    /**
     * Receives the zero-based season index (header excluded) and the card index within that
     * season's row.
     */
    public interface RowItemClickListener {
        void rowItemClicked(int seriesPosition, int position);
    }

    /**
     * Receives the zero-based season index of the row whose card just got focus.
     */
    public interface RowFocusReceiver {
        void receivedFocus(int position);
    }

    /**
     * Supplies the text of the header card's play line; it is read when the header holder is built
     * and on every header bind.
     */
    public interface PlayStateHandler{
        String getCurrentRecordTitle();
    }

    private static final int ROW_TYPE = 0;
    private static final int CARD_INFO_TYPE = 1;

    private Context context;
    private LayoutInflater inflater;
    private final ArrayList<SeriesSeasonItem> seriesItems;
    private SeriesDvrCardItem seriesItem;
    private View.OnClickListener cardInfoClickListener;
    private RowItemClickListener rowItemClickListener;
    private RowFocusReceiver rowFocusReceiveListener;
    private PlayStateHandler playStateHandler;

    public SeriesDetailsMainRecyclerAdapter(Context context,
                                            SeriesDvrCardItem seriesItem,
                                            ArrayList<SeriesSeasonItem> seriesItems,
                                            View.OnClickListener cardInfoClickListener,
                                            RowItemClickListener rowItemClickListener,
                                            RowFocusReceiver rowFocusReceiveListener,
                                            PlayStateHandler playStateHandler) {
        this.context = context;
        this.seriesItem = seriesItem;
        this.seriesItems = seriesItems;
        this.cardInfoClickListener = cardInfoClickListener;
        this.rowItemClickListener = rowItemClickListener;
        this.rowFocusReceiveListener = rowFocusReceiveListener;
        this.playStateHandler = playStateHandler;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == CARD_INFO_TYPE) {
            return new CardInfoViewHolder(inflater.inflate(R.layout.series_serial_card_item, parent, false));
        }
        return new RowViewHolder(inflater.inflate(R.layout.series_row_item, parent, false));
    }

     @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
         holder.bind(position);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        holder.attached();
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ViewHolder holder) {
        holder.detached();
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public int getItemCount() {
        // One extra item for the header card, so a null season list still shows the header alone.
        return seriesItems != null ? seriesItems.size() + 1 : 1;
    }

    public void updateWatchState(){
        // Position 0 is always the header card, so this refreshes the play title and play button
        // visibility without rebinding any season row.
        notifyItemChanged(0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return CARD_INFO_TYPE;
        }
        return ROW_TYPE;
    }

    /**
     * No-op hooks let the adapter call bind, attached and detached on either holder type without
     * checking which one it has.
     */
    public abstract static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }

        public void bind(int position){
        }

        public void attached(){
        }

        public void detached(){
        }

        public void unbind(){
        }
    }

    public class CardInfoViewHolder extends ViewHolder implements ViewTreeObserver.OnGlobalFocusChangeListener{
        private TextView title;
        private ViewGroup buttonsContainer;
        private HorizontalScrollView scrollView;
        private ImageView imageView;
        private TextView playTitle;
        private View playButton;

        public CardInfoViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.title);
            buttonsContainer = itemView.findViewById(R.id.buttons_container);
            scrollView = itemView.findViewById(R.id.scroll_view);
            imageView = itemView.findViewById(R.id.record_image);
            playTitle = itemView.findViewById(R.id.watch_title);
            playButton = itemView.findViewById(R.id.play_layout);

            scrollView.setVerticalScrollBarEnabled(false);
            scrollView.setHorizontalScrollBarEnabled(false);
            // A global focus listener fires on focus changes anywhere in the view tree, not only
            // inside this card, which is why the handler filters by view.
            scrollView.getViewTreeObserver().addOnGlobalFocusChangeListener(this);

            // Every direct child of the container is treated as a button and shares one click
            // listener, so the listener must tell buttons apart by the view it receives.
            for (int i = 0; i < buttonsContainer.getChildCount(); i++){
                View button = buttonsContainer.getChildAt(i);
                button.setOnClickListener(cardInfoClickListener);
            }

            // Sets the play line once at construction, so the card has content even if bind
            // returns early on a null series item.
            updateButtonsState();
        }

        @Override
        public void attached() {
            // Registers the listener again after a detach, without adding it twice.
            scrollView.getViewTreeObserver().removeOnGlobalFocusChangeListener(this);
            scrollView.getViewTreeObserver().addOnGlobalFocusChangeListener(this);
        }

        @Override
        public void detached() {
            scrollView.getViewTreeObserver().removeOnGlobalFocusChangeListener(this);
        }

        @Override
        public void bind(int position) {
            // With no series item the title keeps its layout text and the button state stays as
            // set in the constructor.
            if (seriesItem == null){
                return;
            }

            title.setText(seriesItem.getTitle());
            updateButtonsState();
        }

        private void updateButtonsState(){
            // The play button is hidden whenever there are no seasons to play from.
            playButton.setVisibility(seriesItems == null || seriesItems.isEmpty() ? View.GONE : View.VISIBLE);

            playTitle.setText(playStateHandler.getCurrentRecordTitle());
        }

        /**
         * Picks a scroll for the button strip: entering the first button scrolls fully left,
         * entering the last scrolls toward the right end, and any other button scrolls by two
         * margin_24 widths in the direction focus moved; for example, moving from button 1 to
         * button 2 of four gives right = true and scrolls right by 2 × margin_24 pixels.
         */
        private void addScroll(View newFocus, View oldFocus) {
            //get index of view we enter to
            int enterChildIndex = buttonsContainer.indexOfChild(newFocus);

            //if we entered to the leftmost (first) child
            //and we had some scroll before
            //so scroll to left
            if (enterChildIndex == 0 && newFocus.getLeft() > 0){
                scrollView.smoothScrollTo(0, 0);
                return;
            }

            //if it is the last child then scroll to right
            if (enterChildIndex + 1 == buttonsContainer.getChildCount() && newFocus.getRight() > 0){
                scrollView.smoothScrollTo(buttonsContainer.getWidth(), 0);
                return;
            }

            //else calculate scroll so view stay on correct place
            int oldChildIndex = buttonsContainer.indexOfChild(oldFocus);
            // Focus that came from outside the strip gives no direction to compare, so no relative
            // scroll is made.
            if (oldChildIndex < 0){
                return;
            }

            if (SeriesDetailsMainRecyclerAdapter.this.context == null){
                return;
            }

            //true if we moved to the right, otherwise false
            boolean right = enterChildIndex - oldChildIndex > 0;
            int margin = (int) SeriesDetailsMainRecyclerAdapter.this.context.getResources().getDimension(R.dimen.margin_24);
            scrollView.smoothScrollBy(right ? margin * 2 : - margin*2, 0);
        }

        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            if (checkIfRowFocused(newFocus)){
                return;
            }

            if (checkNewFocus(newFocus)){
                addScroll(newFocus, oldFocus);
                return;
            }

            //if focus left the buttons, give it back to the old button
            if (checkNewFocus(oldFocus)){
                // If this succeeds it raises another global focus change with the button as the
                // new focus, which then goes through the scrolling branch.
                oldFocus.requestFocus();
            }
        }

        /**
         * Only direct children of the button container count; a view nested inside a button
         * returns false.
         */
        private boolean checkNewFocus(View view){
            if (view == null){
                return false;
            }

            return buttonsContainer.indexOfChild(view) >= 0;
        }

        private boolean checkIfRowFocused(View newFocus){
            if (newFocus != null) {
                return newFocus.getId() == R.id.series_card;
            }

            return false;
        }

        /**
         * Which button ends up focused depends on how the container hands focus to its children.
         */
        public void requestInitFocus(){
            buttonsContainer.requestFocus();
        }
    }

    /**
     * Acts as the click and focus listener for its inner row adapter and converts its own adapter
     * position to a season index by subtracting one for the header.
     */
    public class RowViewHolder extends ViewHolder implements SeriesDetailsRowRecyclerAdapter.ItemClickListener, SeriesDetailsRowRecyclerAdapter.ItemFocusReceiveListener{
        private TextView header;
        private RecyclerView recyclerView;
        private SeriesDetailsRowRecyclerAdapter adapter;

        public RowViewHolder(View itemView) {
            super(itemView);

            header = itemView.findViewById(R.id.header);
            recyclerView = itemView.findViewById(R.id.row_recycler);

            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            layoutManager.setOrientation(RecyclerView.HORIZONTAL);
            recyclerView.setLayoutManager(layoutManager);

            // Every card gets margin_16 above, left and right and twice that below, while the
            // first card's left and the last card's right use margin_32; in a row of three,
            // position 2 becomes 3 after the increment, which is at least the count, so its right
            // edge gets margin_32. It reads the adapter field at layout time, so it follows
            // whichever adapter the latest bind installed.
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    Resources resources = context.getResources();

                    int position = parent.getChildAdapterPosition(view);

                    int space = (int) resources.getDimension(R.dimen.margin_16);
                    int padding = (int) resources.getDimension(R.dimen.margin_32);

                    outRect.top = space;
                    outRect.bottom = space*2;
                    outRect.left = space;
                    outRect.right = space;

                    if (position == 0){
                        outRect.left = padding;
                    }

                    position++;
                    if (position >= adapter.getItemCount()){
                        outRect.right = padding;
                    }
                }
            });
        }

        @Override
        public void bind(int position) {
            // Only positions above 0 reach this holder, and position - 1 skips the header to index
            // the season list.
            SeriesSeasonItem seriesItem = seriesItems.get(position - 1);

            header.setText(seriesItem.getTitle(context));

            recyclerView.removeAllViews();
            // A new inner adapter is built on each bind, so a recycled row shows the new season's
            // programs instead of the previous ones.
            adapter = new SeriesDetailsRowRecyclerAdapter(context, seriesItem, this, this);
            recyclerView.setAdapter(adapter);
        }

        @Override
        public void itemClicked(int position) {
            if (rowItemClickListener == null){
                return;
            }

            int seriesItem = getItemAdapterPosition();

            // Rejects a holder with no adapter position, where getAdapterPosition gives -1 and the
            // index becomes -2, and any index past the season list.
            if (seriesItem < 0 || seriesItem >= seriesItems.size()){
                return;
            }

            rowItemClickListener.rowItemClicked(seriesItem, position);
        }

        private int getItemAdapterPosition(){
            return getAdapterPosition() - 1;
        }

        @Override
        public void focusReceived(int pos) {
            if (rowFocusReceiveListener != null){
                rowFocusReceiveListener.receivedFocus(getItemAdapterPosition());
            }

            scrollMoreIfNeed(pos);
        }

        /**
         * When the focused card is the last visible one, scrolls to the card after it; in a row of
         * six with card 4 last visible this scrolls to 5, while focus on card 5 stops because 6 is
         * not below the count.
         */
        private void scrollMoreIfNeed(int pos){
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            if(!Utils.isLastVisibleItem(layoutManager, pos)){
                return;
            }

            int newPos = pos + 1;

            if (newPos >= adapter.getItemCount()){
                //there is no next card
                return;
            }

            recyclerView.scrollToPosition(newPos);
        }
    }
}
