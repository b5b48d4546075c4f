/*
 * Process-wide holder of the latest file-receiver state, published by publishState and replayed to
 * each observer.
 */
package org.ixritra.sdk.filereceiver;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

import org.ixritra.sdk.utils.OptionalValue;

public class FileReceiverManager {
    private final BehaviorSubject<OptionalValue<FileReceiverState>> stateSubject = BehaviorSubject.create();

    public static FileReceiverManager getInstance() {
        return InstanceHolder.instance;
    }

    private FileReceiverManager() {
        // Seeding the subject means a new subscriber receives an empty value at once instead of
        // waiting for the first publish.
        stateSubject.onNext(OptionalValue.empty());
    }

    public BehaviorSubject<OptionalValue<FileReceiverState>> observeState() {
        return stateSubject;
    }

    public void publishState(FileReceiverState newState) {
        stateSubject.onNext(OptionalValue.ofNullable(newState));
    }

    /**
     * Holder class: the instance is built on the first getInstance call, and JVM class
     * initialization makes that creation thread-safe.
     */
    private static class InstanceHolder {
        private final static FileReceiverManager instance = new FileReceiverManager();
    }
}
