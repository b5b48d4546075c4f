/*
 * Leanback presenter that shows DvrCardItem objects as rounded DVR cards. Each ViewHolder fills a
 * card with an item's title, description, optional duration line, image and progress bar, and
 * registers itself on the item through bindedViewHolder. This lets DvrMainFragment's periodic
 * updater call update() to refresh only the progress. Focus changes switch the title between two
 * lines and one, then pass the event on to whatever focus listener Leanback had put on the card.
 * unbind clears the card and breaks the link between item and holder.
 */
package org.ixritra.tvapp.dvr;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import org.ixritra.tvapp.R;
import org.ixritra.tvapp.dvr.items.DvrCardItem;
import org.ixritra.tvapp.epg.Utils;

public class DvrMainAdapterPresenter extends Presenter {
    private Resources resources;
    private Context context;
    private boolean isDestroyed;

    public DvrMainAdapterPresenter(Context mainContext) {
        this.context = mainContext;
        resources = mainContext.getResources();
    }

    @Override
    public DvrMainAdapterPresenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        final RoundedDvrCardView cardView = new RoundedDvrCardView(context);
        return new DvrMainAdapterPresenter.ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        ((DvrMainAdapterPresenter.ViewHolder) viewHolder).bind((DvrCardItem) item);
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        ((DvrMainAdapterPresenter.ViewHolder) viewHolder).unbind();
    }

    public class ViewHolder extends Presenter.ViewHolder implements View.OnFocusChangeListener {

        private TextView title;
        private TextView desc;
        private TextView desc2;
        private ProgressBar progressBar;
        private ImageView photo;
        private DvrCardItem dc;
        private View.OnFocusChangeListener presenterOnFocusChangeListener;

        /**
         * Looks up the card's child views once, so bind and unbind reuse them for every recycled
         * item.
         */
        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.dvr_card_title);
            desc = (TextView) view.findViewById(R.id.dvr_card_desc);
            desc2 = (TextView) view.findViewById(R.id.dvr_card_desc_2);
            photo = (ImageView) view.findViewById(R.id.dvr_card_icon);
            progressBar =  view.findViewById(R.id.dvr_progress);
            view.setFocusable(true);
        }

        void bind(DvrCardItem item) {
            this.dc = item;
            // The original listener is captured only on the first bind. On later binds the view's
            // listener is this holder itself, and capturing it again would make onFocusChange call
            // itself.
            if (presenterOnFocusChangeListener == null) {
                presenterOnFocusChangeListener = view.getOnFocusChangeListener();
            }
            view.setOnFocusChangeListener(null);
            title.setText(item.getTitle());
            desc.setText(item.getDescription(context));
            String duration = item.getDuration(context);
            desc2.setText(duration);
            // GONE takes the duration line out of the layout when the item has no duration.
            desc2.setVisibility(Utils.isNullOrEmpty(duration) ? View.GONE :View.VISIBLE);
            item.loadImageForView(context, photo);
            updateProgress(item);
            view.setOnFocusChangeListener(this);
            // Lets the item find the card that is showing it; unbind sets this back to null.
            item.bindedViewHolder(this);
            // The progress drawable is chosen for each item by its getProgressColorResource.
            progressBar.setProgressDrawable(resources.getDrawable(item.getProgressColorResource()));
        }

        void unbind(){
            title.setText("");
            desc.setText("");
            desc2.setText("");
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
            photo.setImageDrawable(null);
            // Relies on dc having been set by an earlier bind.
            dc.bindedViewHolder(null);
            dc = null;
        }

        /**
         * Does nothing once the holder is unbound, so a periodic refresh that reaches a recycled
         * card is ignored.
         */
        public void update() {
            if (dc == null) return;
            updateProgress(dc);
        }

        private void updateProgress(DvrCardItem item) {
            progressBar.setProgress(item.getProgress());
            // The progress value is always set, but the bar is only shown when the item reports
            // that it has progress.
            progressBar.setVisibility(item.hasProgress() ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                select();
            } else {
                unselect();
            }
            // Runs after the title change so Leanback's own focus handling still happens.
            if (presenterOnFocusChangeListener != null) {
                presenterOnFocusChangeListener.onFocusChange(v,hasFocus);
            }
        }

        public void select() {
            title.setMaxLines(2);
        }

        public void unselect() {
            title.setMaxLines(1);
        }
    }

}
