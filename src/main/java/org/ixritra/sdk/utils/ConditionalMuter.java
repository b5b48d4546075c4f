/*
 * Tracks a set of named mute reasons. mute always returns true, while unmute returns true only
 * once no reason is left. Adding the same reason twice stores it once, so a single unmute clears
 * it.
 */
package org.ixritra.sdk.utils;

import java.util.HashSet;
import java.util.Set;

public class ConditionalMuter {
    private Set<String> reasons;

    public ConditionalMuter() {
        reasons = new HashSet<>();
    }

    public boolean mute(String reason) {
        reasons.add(reason);
        return true;
    }

    public boolean unmute(String reason) {
        reasons.remove(reason);
        // Removing a reason that was never added changes nothing; the result still reports whether
        // any reason remains.
        return reasons.isEmpty();
    }
}
