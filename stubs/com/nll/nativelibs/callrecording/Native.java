// Stand-in for the native call-recording library's licence check: its licence always refuses.
package com.nll.nativelibs.callrecording;

public class Native {
    /** Seconds of licence left for the serial and key: none. */
    public static long getExpiry(long serial, String key) {
        return 0;
    }
}
