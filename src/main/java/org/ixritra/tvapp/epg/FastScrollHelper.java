/*
 * Turns a held up or down key into repeated scroll steps that speed up. A press makes one normal
 * step at once and posts a delayed message carrying the press time. The handler then re-posts that
 * message and steps the holder each time, so the repeat runs until finishVerticalScrollIfNeeded or
 * pause removes the messages. Pending messages are what isFastScroll reports, and removing them
 * ends with onFastScrollDone.
 */
package org.ixritra.tvapp.epg;

import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import org.ixritra.tvapp.utils.WeakHandler;

public class FastScrollHelper {

    protected static final int MSG_DOWN_PRESSED = 1000;
    protected static final int MSG_UP_PRESSED = 1001;

    protected static final int FAST_SCROLL_CHANGE_INITIAL_DELAY_MILLIS = 500;
    protected static final int FAST_SCROLL_CHANGE_DELAY_MS_IN_NORMAL_SPEED = 200;
    protected static final int FAST_SCROLL_CHANGE_NORMAL_SPEED_DURATION_MS = 250;
    protected static final int FAST_SCROLL_CHANGE_DELAY_MS_IN_MAX_SPEED = 50;

    private final Handler mHandler;
    private final Holder mHolder;

    public interface Holder {
        void up(boolean fastScroll);
        void down(boolean fastScroll);
        void onFastScrollDone();
    }

    public FastScrollHelper(@NonNull Holder holder) {
        mHolder = holder;
        mHandler = new MessageHandler(holder);
    }

    public void pause() {
        finishVerticalScrollIfNeeded();
    }

    protected void fastScrollDownPressed() {
        // Each call starts its own repeat chain, so a second press before finishing leaves two
        // chains running until both are removed.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(
                MSG_DOWN_PRESSED, System.currentTimeMillis()), FAST_SCROLL_CHANGE_INITIAL_DELAY_MILLIS);
        mHolder.down(false);
    }

    protected void fastScrollUpPressed() {
        mHandler.sendMessageDelayed(mHandler.obtainMessage(
                MSG_UP_PRESSED, System.currentTimeMillis()), FAST_SCROLL_CHANGE_INITIAL_DELAY_MILLIS);
        mHolder.up(false);
    }

    public boolean isFastScroll(){
        return isVerticalScrollKeyDownReceived();
    }

    public boolean isVerticalScrollKeyDownReceived() {
        return mHandler.hasMessages(MSG_UP_PRESSED) || mHandler.hasMessages(MSG_DOWN_PRESSED);
    }

    protected void finishVerticalScrollIfNeeded() {
        // With no pending messages no scroll is running, so onFastScrollDone is not called.
        if (!isVerticalScrollKeyDownReceived()) return;
        mHandler.removeMessages(MSG_UP_PRESSED);
        mHandler.removeMessages(MSG_DOWN_PRESSED);
        mHolder.onFastScrollDone();
    }

    private static class MessageHandler extends WeakHandler<FastScrollHelper.Holder> {

        MessageHandler(Holder holder) {
            super(holder);
        }

        @Override
        protected void handleMessage(Message msg, @NonNull FastScrollHelper.Holder holder) {
            switch (msg.what) {
                case MSG_DOWN_PRESSED: {
                    Long startTime = (Long) msg.obj;
                    boolean useFastScroll = useFastScroll(startTime);
                    // A copy is posted because the message being handled is recycled after
                    // dispatch.
                    sendMessageDelayed(Message.obtain(msg),getDelay(useFastScroll));
                    holder.down(useFastScroll);
                    break;
                }
                case MSG_UP_PRESSED: {
                    Long startTime  = (Long) msg.obj;
                    boolean useFastScroll = useFastScroll(startTime);
                    sendMessageDelayed(Message.obtain(msg),getDelay(useFastScroll));
                    holder.up(useFastScroll);
                    break;
                }
            }
        }

        private boolean useFastScroll(long startTime) {
            // Holding for longer than 250 ms counts as fast; the first repeat arrives after the
            // 500 ms initial delay, so it and every later repeat already run at the 50 ms fast
            // rate.
            return (System.currentTimeMillis() - startTime) > 250;
        }

        private long getDelay(boolean fastScroll) {
            return fastScroll
                    ? FastScrollHelper.FAST_SCROLL_CHANGE_DELAY_MS_IN_MAX_SPEED
                    : FAST_SCROLL_CHANGE_DELAY_MS_IN_NORMAL_SPEED;
        }
    }
}
