/*
 * Builds a MachineSpecs by scanning /proc/cpuinfo line by line, lowercased, for architecture
 * markers, numbered processor entries and the first BogoMIPS value. It then reads cpu0's maximum
 * frequency from cpufreq. Only the first read decides success: an I/O or number error there is
 * logged and yields null. The frequency read is optional and leaves -1 when its file is missing,
 * empty or not a number.
 */
package org.ixritra.sdk.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

public class SystemUtils {
    private static final String TAG = "AS/SDK/SystemUtils";

    /**
     * The processor as /proc/cpuinfo and cpufreq describe it; frequency is in MHz.
     */
    public static class MachineSpecs {
        public boolean hasArmV6;
        public boolean hasArmV7;
        public boolean hasMips;
        public float frequency;
        public float bogoMIPS;
        public int processors;
    }

    /**
     * Null when /proc/cpuinfo can't be read.
     */
    public static MachineSpecs getMachineSpecs() {
        MachineSpecs specs = new MachineSpecs();
        try(BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while((line = reader.readLine()) != null) {
                String lower = line.toLowerCase(Locale.ROOT);
                // && binds tighter than ||, so the "7" test applies only to "cpu architecture"
                // lines such as "CPU architecture: 7"; any ARMv7 match also sets hasArmV6.
                if(lower.contains("armv7") || lower.startsWith("cpu architecture") && lower.contains("7")) {
                    specs.hasArmV7 = true;
                    specs.hasArmV6 = true;
                }
                else if(lower.contains("armv6")) {
                    specs.hasArmV6 = true;
                }
                // The bogomips exclusion stops lines like "BogoMIPS : 38.40" from marking a MIPS
                // CPU.
                if(lower.contains("mips") && !lower.startsWith("bogomips")) {
                    specs.hasMips = true;
                }
                // Counts only entries whose value is a bare number, so "processor : 3" counts
                // while "Processor : ARMv7 rev 1" does not.
                if(lower.startsWith("processor") && line.substring(line.indexOf(':') + 1).trim().matches("\\d+")) {
                    specs.processors++;
                }
                // Takes the first non-zero value; later bogomips lines are read only while it is
                // still 0.
                if(lower.startsWith("bogomips") && specs.bogoMIPS == 0) {
                    specs.bogoMIPS = Float.parseFloat(line.substring(line.indexOf(':') + 1).trim());
                }
            }
        }
        catch(IOException | NumberFormatException e) {
            Logger.e(TAG, "failed to read cpuinfo", e);
            return null;
        }
        try(BufferedReader reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"))) {
            // The file is in kHz, so 1800000 becomes 1800 MHz.
            specs.frequency = Float.parseFloat(reader.readLine().trim()) / 1000;
        }
        catch(IOException | NumberFormatException | NullPointerException e) {
            // An empty file makes readLine return null, which surfaces here as
            // NullPointerException; every failure in this read gives -1 instead of null specs.
            specs.frequency = -1;
        }
        return specs;
    }
}
