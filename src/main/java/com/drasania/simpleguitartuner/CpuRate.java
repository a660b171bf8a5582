/*
 * Reads the number of CPU cores from sysfs, falling back to 1 when nothing can be listed.
 */
package com.drasania.simpleguitartuner;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * The device's CPU, as the sysfs entries describe it.
 */
public class CpuRate {

    /**
     * matches() needs the whole name to match, so cpu0 and cpu12 are counted while cpufreq and
     * cpuidle are not.
     */
    private static final Pattern CPU_ENTRY = Pattern.compile("cpu[0-9]+");

    /**
     * Counts the cpu0, cpu1, … entries of /sys/devices/system/cpu; 1 when they can't be read.
     */
    public static int getNumCores() {
        File[] cpus = new File("/sys/devices/system/cpu").listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return CPU_ENTRY.matcher(file.getName()).matches();
            }
        });
        // listFiles returns null when the directory is missing or unreadable; an empty listing
        // also gives 1, so callers never see zero.
        return (cpus == null || cpus.length == 0) ? 1 : cpus.length;
    }
}
