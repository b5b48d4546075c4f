/*
 * Runs the search panel of the TV app's main activity. It wires the text editor, submit button,
 * speech orb, language button and search-type buttons from the activity's layout, and hands each
 * finished query to the activity's doSearch. Voice input uses a SpeechRecognizer that exists only
 * between attach and detach; startRecognition and stopRecognition keep mRecognizing and mListening
 * in step and put the stored query back into the editor when a session ends. The search type picks
 * between a local search and a search in the activity's current provider, and also sets the editor
 * hint. The constructor needs the activity's views already inflated, since every view is looked up
 * by id.
 */
package org.ixritra.tvapp.epg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.SearchEditText;
import androidx.leanback.widget.SpeechOrbView;

import java.util.ArrayList;
import java.util.List;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.controller.api.response.SearchProviderResponse;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.PermissionUtils;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.main.MainActivity;
import org.ixritra.tvapp.preferences.TvPreferences;

public class SearchForm{
    /**
     * The two legal search types; setSearchType throws for any other value.
     */
    public final static int LOCAL_SEARCH = 0;
    public final static int CHANNEL_SOURCES_SEARCH = 2;
    private final static String TAG = "AS/TV/SearchForm";
    /**
     * Text colours that mark which search-type button is selected.
     */
    private static final int BUTTON_COLOR_ACTIVE = R.color.grey50;
    private static final int BUTTON_COLOR_INACTIVE = R.color.grey800;
    private final InputMethodManager mInputMethodManager;
    private MainActivity mActivity;
    /**
     * True from the start of a listening session until stopRecognition ends it; toggleRecognition
     * switches on this flag.
     */
    boolean mRecognizing = false;
    final Handler mHandler = new Handler();
    /**
     * Created in attach and set to null by releaseRecognizer; startRecognition does nothing while
     * it is null.
     */
    private SpeechRecognizer mSpeechRecognizer;
    private boolean mRecognitionAvailable;
    /**
     * Last query that was submitted or recognized; it is written back into the editor by show and
     * whenever recognition stops, so text shown only during listening is dropped.
     */
    private String mSearchQuery;
    /**
     * Set by the keyboard's GO action so that the next time the orb gains focus it starts
     * listening once, then the flag is cleared.
     */
    private boolean mAutoStartRecognition;
    SoundPool mSoundPool;
    SparseIntArray mSoundMap;
    private SearchDataProvider mDataProvider;
    private String mLanguage;
    SearchEditText mSearchTextEditor;
    private ImageView mButtonSubmit;
    private Button mButtonLanguage;
    /**
     * True after startListening until cancel; it guards the cancel call so cancel runs only once
     * per session.
     */
    private boolean mListening;
    private SpeechOrbView mSpeechOrbView;
    /**
     * Channel-sources search is the type until show or the type buttons change it.
     */
    private int mSearchType = CHANNEL_SOURCES_SEARCH;
    private String mHint;
    private Button mButtonTypeLocal;
    private Button mButtonTypeChannelSources;

    public SearchForm(MainActivity activity, SearchDataProvider dataProvider) {
        mActivity = activity;
        mRecognitionAvailable = SpeechRecognizer.isRecognitionAvailable(mActivity);
        mDataProvider = dataProvider;
        mAutoStartRecognition = false;
        mSearchQuery = "";
        mSoundMap = new SparseIntArray();
        mLanguage = TvPreferences.getVoiceRecognitionLanguage(mActivity);
        mInputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        mButtonSubmit = (ImageView)mActivity.findViewById(R.id.search_button_submit);
        mButtonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // submitQuery returns false only for a local search with empty text, so only that
                // case shows the empty-query toast and refocuses the editor.
                boolean result = submitQuery();
                if(!result) {
                    IxriTra.toast(R.string.search_empty_query);
                    mSearchTextEditor.requestFocus();
                }
            }
        });
        mButtonSubmit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // A focused submit button gets the side-panel background and a white icon;
                // otherwise grey on grey.
                mButtonSubmit.setBackgroundColor(mActivity.getResources().getColor(hasFocus
                        ? R.color.program_guide_side_panel_background : R.color.grey350));
                mButtonSubmit.setColorFilter(mActivity.getResources().getColor(hasFocus ? R.color.white : R.color.grey750));
            }
        });

        mButtonLanguage = (Button)mActivity.findViewById(R.id.search_button_language);
        mButtonLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectLanguage();
            }
        });
        mButtonLanguage.setText(mLanguage);

        mSearchTextEditor = (SearchEditText) mActivity.findViewById(R.id.search_text_editor);
        // The editor starts with the data provider's current query rather than mSearchQuery, which
        // is still empty at this point.
        mSearchTextEditor.setText(mDataProvider.getCurrentQuery());
        mSearchTextEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // The soft keyboard follows editor focus: shown on gain, hidden on loss.
                if (b)
                    showNativeKeyboard();
                else
                    hideNativeKeyboard();
            }
        });
        mSearchTextEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean handled = false;
                // SEARCH hides the keyboard and submits 500 ms later through the UI handler. The
                // result of submitQuery is ignored here, so an empty local query fails silently on
                // this path.
                if (EditorInfo.IME_ACTION_SEARCH == i) {
                    hideNativeKeyboard();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            submitQuery();
                        }
                    }, 500);
                    handled = true;
                } else if (EditorInfo.IME_ACTION_NONE == i) {
                    hideNativeKeyboard();
                    handled = true;
                } else if (EditorInfo.IME_ACTION_GO == i) {
                    hideNativeKeyboard();
                    if (mRecognitionAvailable) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mAutoStartRecognition = true;
                                mSpeechOrbView.requestFocus();
                            }
                        }, 500);
                    }
                    handled = true;
                }
                return handled;
            }
        });
        mSearchTextEditor.setPrivateImeOptions("EscapeNorth=1;VoiceDismiss=1;");

        mSpeechOrbView = (SpeechOrbView)mActivity.findViewById(R.id.search_bar_speech_orb);

        // Without a recognition service the orb and the language button are hidden, and no orb
        // listeners are set.
        if(mRecognitionAvailable) {
            mSpeechOrbView.setOnOrbClickedListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleRecognition();
                }
            });
            mSpeechOrbView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Gaining focus hides the keyboard and consumes the auto-start flag; losing
                    // focus always ends any running session.
                    if (hasFocus) {
                        hideNativeKeyboard();
                        if (mAutoStartRecognition) {
                            startRecognition();
                            mAutoStartRecognition = false;
                        }
                    } else {
                        stopRecognition();
                    }
                }
            });
        } else {
            mSpeechOrbView.setVisibility(View.GONE);
            mButtonLanguage.setVisibility(View.GONE);
        }

        mButtonTypeLocal = (Button)activity.findViewById(R.id.search_type_local);
        mButtonTypeChannelSources = (Button)activity.findViewById(R.id.search_type_channel_sources);
        mButtonTypeLocal.setOnClickListener(view -> setSearchType(LOCAL_SEARCH));
        // Channel sources: choose the provider to search in, or add a new one.
        mButtonTypeChannelSources.setOnClickListener(view -> selectSearchProvider());
        // Both type buttons stay hidden until show decides whether to reveal them.
        mButtonTypeLocal.setVisibility(View.GONE);
        mButtonTypeChannelSources.setVisibility(View.GONE);
    }

    public void attach() {
        // A new SoundPool of up to two streams on the system audio stream is made on every attach.
        // The recognizer is made only if none exists, so repeated attach calls keep the same one.
        mSoundPool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 0);
        loadSounds(mActivity);
        if (mSpeechRecognizer == null) {
            mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(mActivity);
        }
    }

    public void detach() {
        // The recognizer is released before stopRecognition runs, so stopRecognition here only
        // restores the text and clears mRecognizing; it skips the cancel and listener reset. The
        // SoundPool from attach is released last, so detach must follow an attach.
        releaseRecognizer();
        stopRecognition();
        mSoundPool.release();
    }

    void toggleRecognition() {
        if (mRecognizing) {
            stopRecognition();
        } else {
            startRecognition();
        }
    }

    public boolean isRecognizing() {
        return mRecognizing;
    }

    /**
     * Does nothing unless a session is running. It restores mSearchQuery into the editor, shows
     * the orb as idle, cancels listening if it started, and removes the listener from the
     * recognizer.
     */
    public void stopRecognition() {
        if (mRecognizing) {
            mSearchTextEditor.setText(mSearchQuery);
            mRecognizing = false;
            if (mSpeechRecognizer != null) {
                mSpeechOrbView.showNotListening();
                if (mListening) {
                    mSpeechRecognizer.cancel();
                    mListening = false;
                }
                mSpeechRecognizer.setRecognitionListener(null);
            }
        }
    }

    /**
     * Focus goes to the orb first. With no recognizer nothing more happens. Without audio
     * permission, the activity is marked as starting an activity for result and permission is
     * requested with request code 1000. If that request returns false, an IllegalStateException is
     * thrown. No session starts on this path, so the user has to start recognition again after
     * granting permission.
     */
    public void startRecognition() {
        if (!mRecognizing) {
            if (!mSpeechOrbView.hasFocus()) {
                mSpeechOrbView.requestFocus();
            }
            if (mSpeechRecognizer != null) {
                if(!PermissionUtils.canRecordAudio(mActivity)) {
                    mActivity.setStartingActivityForResult(true);

                    if(!PermissionUtils.requestRecordAudioPermissions(mActivity, 1000)) {
                        throw new IllegalStateException("android.permission.RECORD_AUDIO required for search");
                    }
                } else {
                    // The flag is set before the listener exists, so callbacks that call
                    // stopRecognition find a running session. The editor is cleared so partial
                    // results can fill it.
                    mRecognizing = true;
                    mSearchTextEditor.setText("");
                    Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, mLanguage);
                    // Partial results are requested so the editor shows the text live through
                    // onPartialResults.
                    recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                    mSpeechRecognizer.setRecognitionListener(new RecognitionListener() {
                        @Override
                        public void onBeginningOfSpeech() {
                        }

                        @Override
                        public void onBufferReceived(byte[] buffer) {

                        }

                        @Override
                        public void onEndOfSpeech() {
                        }

                        @Override
                        public void onError(int error) {
                            // Each error code maps to a fixed message that is logged and toasted;
                            // the session then stops, which puts the previous query back, and the
                            // failure cue plays.
                            String errorMsg;
                            switch (error) {
                                case SpeechRecognizer.ERROR_AUDIO:
                                    errorMsg = "recognizer audio error";
                                    break;
                                case SpeechRecognizer.ERROR_CLIENT:
                                    errorMsg = "recognizer client error";
                                    break;
                                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                                    errorMsg = "recognizer insufficient permissions";
                                    break;
                                case SpeechRecognizer.ERROR_NETWORK:
                                    errorMsg = "recognizer network error";
                                    break;
                                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                                    errorMsg = "recognizer network timeout";
                                    break;
                                case SpeechRecognizer.ERROR_NO_MATCH:
                                    errorMsg = "recognizer no match";
                                    break;
                                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                                    errorMsg = "recognizer busy";
                                    break;
                                case SpeechRecognizer.ERROR_SERVER:
                                    errorMsg = "recognizer server error";
                                    break;
                                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                                    errorMsg = "recognizer speech timeout";
                                    break;
                                default:
                                    errorMsg = "recognizer other error";
                                    break;
                            }
                            Log.w(TAG, errorMsg);
                            IxriTra.toast(errorMsg);
                            stopRecognition();
                            playSearchFailure();
                        }

                        @Override
                        public void onEvent(int eventType, Bundle params) {
                        }

                        @Override
                        public void onPartialResults(Bundle partialResults) {
                            ArrayList results =
                                    partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                            // The first entry is passed as the recognized text and the second, if
                            // present, as the second argument; with one entry that argument is
                            // null.
                            if (results != null && results.size() != 0) {
                                String result = (String) results.get(0);
                                String recComplete = results.size() > 1 ? (String) results.get(1) : null;
                                mSearchTextEditor.updateRecognizedText(result, recComplete);
                            }
                        }

                        @Override
                        public void onReadyForSpeech(Bundle params) {
                            // The orb switches to its listening look and the open cue plays once
                            // the recognizer reports it is ready.
                            mSpeechOrbView.showListening();
                            playSearchOpen();
                        }

                        @Override
                        public void onResults(Bundle results) {
                            ArrayList<String> matches =
                                    results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                            // The first match becomes the stored query before stopRecognition
                            // runs, so the text restored on stop is the recognized one. Focus
                            // moves to submit, so one press sends it.
                            if (matches != null) {
                                mSearchQuery = matches.get(0);
                                mSearchTextEditor.setText(mSearchQuery);
                                mButtonSubmit.requestFocus();
                            }
                            stopRecognition();
                            playSearchSuccess();
                        }

                        @Override
                        public void onRmsChanged(float rmsdB) {
                            // Negative levels clamp to 0; otherwise the dB value is scaled by ten
                            // and truncated, so 3.57 gives 35 and 0.05 gives 0.
                            int level = -1;
                            if (rmsdB < 0.0F) {
                                level = 0;
                            } else {
                                level = (int) (rmsdB * 10.0F);
                            }

                            mSpeechOrbView.setSoundLevel(level);
                        }
                    });
                    mListening = true;
                    mSpeechRecognizer.startListening(recognizerIntent);
                }
            }
        }
    }

    /**
     * The open, failure and success cues are triggered from the recognition listener; each passes
     * a raw sound resource id to play.
     */
    void playSearchOpen(){
        play(R.raw.lb_voice_open);
    }

    void playSearchFailure() {
        play(R.raw.lb_voice_failure);
    }

    private void playSearchNoInput() {
        play(R.raw.lb_voice_no_input);
    }

    void playSearchSuccess(){
        play(R.raw.lb_voice_success);
    }

    /**
     * Reads the editor into mSearchQuery and calls doSearch unless the search is local and the
     * text is empty. For example, an empty query still searches under channel sources, but returns
     * false under local search.
     */
    boolean submitQuery(){
        boolean isLocalSearch = mSearchType == LOCAL_SEARCH;
        mSearchQuery = mSearchTextEditor.getText().toString();
        if(!isLocalSearch || !TextUtils.isEmpty(mSearchQuery)) {
            mActivity.doSearch(isLocalSearch, mSearchQuery, null, false);
            return true;
        }
        return false;
    }

    private void releaseRecognizer() {
        // Any IllegalArgumentException from destroy is logged, and the field is cleared either way
        // so attach will create a fresh recognizer.
        if (mSpeechRecognizer != null) {
            try {
                mSpeechRecognizer.destroy();
            }catch(IllegalArgumentException e){
                Logger.e(TAG, "Failed to destroy speech recognizer", e);
            }
            mSpeechRecognizer = null;
        }
    }

    void hideNativeKeyboard(){
        mInputMethodManager.hideSoftInputFromWindow(mSearchTextEditor.getWindowToken(), 0 /* flags */);
    }

    /**
     * Posted to the UI handler, it takes touch focus and sends a synthetic down and up touch at
     * the editor's bottom-right corner, which makes the editor behave as if tapped and bring up
     * the keyboard.
     */
    void showNativeKeyboard(){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mSearchTextEditor.requestFocusFromTouch();
                mSearchTextEditor.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
                        mSearchTextEditor.getWidth(), mSearchTextEditor.getHeight(), 0));
                mSearchTextEditor.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                        mSearchTextEditor.getWidth(), mSearchTextEditor.getHeight(), 0));
            }
        });
    }

    /**
     * fullSearch selects local search, otherwise channel sources. Focus goes to the orb when
     * recognition exists, else to the editor. The type buttons are hidden only for a full search
     * with parental controls on and the lock-search preference set; in every other case both are
     * shown.
     */
    public void show(boolean fullSearch){
        if(mRecognitionAvailable) {
            mSpeechOrbView.requestFocus();
        } else {
            mSearchTextEditor.requestFocus();
        }

        mSearchTextEditor.setText(mSearchQuery);
        setSearchType(fullSearch ? LOCAL_SEARCH : CHANNEL_SOURCES_SEARCH);

        if(fullSearch && TvPreferences.getParentalControlsEnabled(mActivity) && TvPreferences.getLockSearchWhenParentalControlsEnabled(mActivity)) {
            mButtonTypeLocal.setVisibility(View.GONE);
            mButtonTypeChannelSources.setVisibility(View.GONE);
        } else {
            mButtonTypeLocal.setVisibility(View.VISIBLE);
            mButtonTypeChannelSources.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the field used in the next recognizer intent, the button label and the stored
     * preference together.
     */
    private void setCurrentLanguage(String language) {
        mLanguage = language;
        mButtonLanguage.setText(language);
        TvPreferences.setVoiceRecognitionLanguage(mActivity, language);
    }

    /**
     * The preselected row is the index of the current language in locale_values, or 0 if it is not
     * listed. The tapped row's index is used to pick from locale_values while the dialog shows
     * locale_entries, so both arrays must be in the same order.
     */
    private void selectLanguage() {
        final String[] entries = mActivity.getResources().getStringArray(R.array.locale_entries);
        final String[] values = mActivity.getResources().getStringArray(R.array.locale_values);
        int checkedItem = 0;
        for(int i = 0; i < values.length; i++) {
            if(TextUtils.equals(values[i], mLanguage)) {
                checkedItem = i;
                break;
            }
        }

        new AlertDialog.Builder(mActivity)
                .setSingleChoiceItems(R.array.locale_entries, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setCurrentLanguage(values[which]);
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Rows are the enabled provider names followed by one add-new-source row at index list.size();
     * with three providers, rows 0 to 2 are providers and row 3 opens search settings. The
     * preselected row is the last provider whose id matches the current one, or 0 if none matches.
     */
    private void selectSearchProvider() {
        final List<SearchProviderResponse> list = mActivity.getEnabledSearchProviders();
        SearchProviderResponse currentProvider = mActivity.getCurrentSearchProvider();
        final String[] entries = new String[list.size() + 1];
        final int addNewProviderId = list.size();
        entries[addNewProviderId] = mActivity.getString(R.string.add_new_source);

        int checkedItem = 0;
        for(int i = 0; i < list.size(); i++) {
            entries[i] = list.get(i).name;
            if(currentProvider != null && list.get(i).id == currentProvider.id) {
                checkedItem = i;
            }
        }

        new AlertDialog.Builder(mActivity)
                .setSingleChoiceItems(entries, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == addNewProviderId) {
                            mActivity.showSearchSettings();
                        }
                        else {
                            // Picking a provider makes it current in the activity and reapplies
                            // the channel-sources type, so the hint shows the new name. Focus then
                            // returns to the orb or the editor, as in show.
                            mActivity.setCurrentSearchProvider(list.get(which).id);
                            setSearchType(CHANNEL_SOURCES_SEARCH);
                            if(mRecognitionAvailable) {
                                mSpeechOrbView.requestFocus();
                            } else {
                                mSearchTextEditor.requestFocus();
                            }
                        }
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Stores the type, colours the selected button active and the other inactive, and sets the
     * editor hint. The channel-sources hint names the current provider when there is one, else a
     * generic hint is used.
     */
    private void setSearchType(int searchType) {
        mSearchType = searchType;

        switch(mSearchType) {
            case LOCAL_SEARCH:
                mButtonTypeLocal.setTextColor(mActivity.getResources().getColor(BUTTON_COLOR_ACTIVE));
                mButtonTypeChannelSources.setTextColor(mActivity.getResources().getColor(BUTTON_COLOR_INACTIVE));
                mHint = mActivity.getResources().getString(R.string.search_type_local_hint);
                break;
            case CHANNEL_SOURCES_SEARCH:
                mButtonTypeLocal.setTextColor(mActivity.getResources().getColor(BUTTON_COLOR_INACTIVE));
                mButtonTypeChannelSources.setTextColor(mActivity.getResources().getColor(BUTTON_COLOR_ACTIVE));
                SearchProviderResponse currentProvider = mActivity.getCurrentSearchProvider();
                if(currentProvider != null)
                    mHint = mActivity.getResources().getString(R.string.hint_search_in, currentProvider.name);
                else
                    mHint = mActivity.getResources().getString(R.string.search_type_channel_sources_hint);
                break;
            default:
                throw new IllegalStateException("unknown search type");
        }

        mSearchTextEditor.setHint(mHint);
    }

    /**
     * Clears both the stored query and the editor, so a later show or stopRecognition does not
     * bring the old text back.
     */
    public void reset() {
        mSearchQuery = "";
        mSearchTextEditor.setText("");
    }

    private void loadSounds(Context context) {
    }

    private void play(final int id) {
    }
}
