/*
 * Picks decoder and audio resampler option values from the device's machine specs, as reported by
 * SystemUtils.getMachineSpecs. Both methods fall back to a fixed default when no specs are
 * available.
 */
package org.ixritra.sdk.utils;

import android.util.Log;

public class VlcOptions {
    private static final String TAG = "AS/SDK/VlcOptions";

    /**
     * A negative input means the value is chosen from the hardware, 0 to 4 pass through unchanged,
     * and anything above 4 becomes 3. Example: -1 on a two-core ARMv7 device falls through every
     * branch and yields 3.
     */
    public static int getDeblocking(int deblocking) {
        int ret = deblocking;
        if (deblocking < 0) {
            /* Sanitize --avcodec-skiploopfilter setting. Skip deblocking only on
             * high-end devices. */
            ret = 3;
            final SystemUtils.MachineSpecs m = SystemUtils.getMachineSpecs();
            // Without machine specs, the default of 3 is returned.
            if (m == null)
                return ret;
            // Because && binds tighter than ||, this reads as (ARMv6 without ARMv7) or MIPS.
            if (m.hasArmV6 && !m.hasArmV7 || m.hasMips)
                return 4;
            else if (m.frequency >= 1200 && m.processors > 2)
                return 1;
            else if (m.bogoMIPS >= 1200 && m.processors > 2) {
                Log.d(TAG, "Used bogoMIPS due to lack of frequency info");
                return 1;
            }
        } else if (deblocking > 4) {
            ret = 3;
        }

        return ret;
    }

    public static String getResampler() {
        // use libsoxr only on powerful hosts
        SystemUtils.MachineSpecs m = SystemUtils.getMachineSpecs();
        if (m == null)
            return "soxr";

        if (m.processors <= 2)
            return "ugly";

        return "soxr";
    }
}
