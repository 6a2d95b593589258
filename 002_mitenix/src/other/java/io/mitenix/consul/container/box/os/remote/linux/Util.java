/*
 * Small helpers for LinuxOSProcess: a null-or-empty test, a long parse that falls back to a
 * default, and a mapping from a one-letter /proc state code to the process State enum.
 */
package io.mitenix.consul.container.box.os.remote.linux;

import io.mitenix.consul.framework.Activity;

public class Util {
    /**
     * Only null and "" count as blank; a string of spaces does not.
     */
    static boolean isBlank(String s) {
        return s == null || s.isEmpty();
    }


    static long parseLongOrDefault(String s, long defaultLong) {
        try {
            // Long.parseLong also throws NumberFormatException for null, so null gives the
            // default.
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return defaultLong;
        }
    }

    /**
     * Letters not listed, including the 'U' that LinuxOSProcess uses when no state is known, map
     * to OTHER.
     */
    public static Activity.System.OSProcess.State getState(char stateValue) {
        Activity.System.OSProcess.State state;
        switch (stateValue) {
            case 'D':
                state = Activity.System.OSProcess.State.WAITING;
                break;
            case 'R':
                state = Activity.System.OSProcess.State.RUNNING;
                break;
            case 'S':
                state = Activity.System.OSProcess.State.SLEEPING;
                break;
            case 'T':
                state = Activity.System.OSProcess.State.STOPPED;
                break;
            case 'Z':
                state = Activity.System.OSProcess.State.ZOMBIE;
                break;
            default:
                state = Activity.System.OSProcess.State.OTHER;
                break;
        }
        return state;
    }
}
