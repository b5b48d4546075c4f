/*
 * Gets the user's ad consent through Google's User Messaging Platform and starts the AdManager
 * once ads may be requested. refresh() asks for a consent info update, and the first successful
 * update completes a shared CompletableSubject. requestConsentIfNeeded() waits on that subject for
 * up to three seconds, then shows the consent form on the main thread. If the user has just
 * allowed ads, it calls refresh() again so the ad manager starts. canRequestAds() and
 * isPrivacyOptionsRequired() return false until refresh() has stored the consent information.
 */
package org.ixritra.sdk.ads;

import android.app.Activity;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableCompletableObserver;
import io.reactivex.rxjava3.subjects.CompletableSubject;

import java.util.concurrent.TimeUnit;

import org.ixritra.sdk.utils.Logger;

public class ConsentManager {
    private final static String TAG = "AS/ConsentManager";

    private final AdManager adManager;
    private final CompositeDisposable disposables;
    /**
     * Completes on the first successful consent update. A completed CompletableSubject signals
     * onComplete at once to later subscribers, so calls made after that point do not wait.
     */
    private final CompletableSubject consentInformationSubject;

    /**
     * Null until refresh() runs, which is why every reader checks for null first.
     */
    private ConsentInformation consentInformation;

    public ConsentManager(AdManager adManager) {
        this.adManager = adManager;
        this.disposables = new CompositeDisposable();
        this.consentInformationSubject = CompletableSubject.create();
    }

    /**
     * Catches and logs any Throwable from the SDK, so callers never need their own error handling.
     */
    public void refresh(final Activity activity) {
        try {
            refreshUnsafe(activity);
        }
        catch(Throwable e) {
            Logger.e(TAG, "refresh:error: " + e.getMessage(), e);
        }
    }

    private void refreshUnsafe(final Activity activity) {
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .build();

        // The update is asynchronous, so one of the two lambdas below runs later.
        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                () -> {
                    Logger.v(TAG, "got consent info: canRequestAds=" + consentInformation.canRequestAds());
                    if(consentInformation.canRequestAds()) {
                        adManager.start();
                    }
                    // Completing here releases any requestConsentIfNeeded() observers that are
                    // still waiting.
                    consentInformationSubject.onComplete();
                },
                (FormError formError) -> {
                    // A failure leaves the subject incomplete, so waiting observers end through
                    // the three-second timeout in onError.
                    Logger.v(TAG, "failed to get consent info: " + formError.getMessage());
                }
        );

        Logger.v(TAG, "refresh: canRequestAds=" + consentInformation.canRequestAds());

        // Checked right after the request so consent stored earlier can start ads without waiting.
        // The success callback may then call start() a second time.
        if(consentInformation.canRequestAds())
            adManager.start();
    }

    public void reset() {
    }

    public boolean isPrivacyOptionsRequired() {
        return consentInformation != null
                && consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public void requestConsentIfNeeded(final Activity activity) {
        DisposableCompletableObserver observer = new DisposableCompletableObserver() {
            @Override
            public void onComplete() {
                // Read before the form shows, so the form callback can tell whether consent has
                // just turned ads on.
                final boolean adsAllowedAtStart = consentInformation != null && consentInformation.canRequestAds();
                Logger.v(TAG, "requestConsentIfNeeded: got consent info: adsAllowed=" + adsAllowedAtStart);
                try {
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, (FormError formError) -> {
                        if(formError != null) {
                            Logger.e(TAG, "requestConsentIfNeeded:error: " + formError.getMessage());
                        }
                        else {
                            Logger.v(TAG, "requestConsentIfNeeded: done");
                            // Refreshes only when ads were blocked before the form, so the
                            // AdManager starts after the user grants consent.
                            if(!adsAllowedAtStart)
                                refresh(activity);
                        }
                    });
                }
                catch(Throwable e) {
                    Logger.e(TAG, "requestConsentIfNeeded:error: " + e.getMessage(), e);
                }
                // CompositeDisposable.remove also disposes the observer, so the container does not
                // hold finished observers.
                disposables.remove(this);
            }

            @Override
            public void onError(@io.reactivex.rxjava3.annotations.NonNull Throwable e) {
                Logger.e(TAG, "requestConsentIfNeeded: failed to get consent info: " + e.getMessage());
                disposables.remove(this);
            }
        };
        // The timeout turns a missing or failed update into onError with a TimeoutException after
        // three seconds. observeOn makes the form call run on the main thread.
        disposables.add(consentInformationSubject
                .timeout(3, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(observer));
    }

    public boolean canRequestAds() {
        return consentInformation != null && consentInformation.canRequestAds();
    }
}
