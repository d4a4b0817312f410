// Host part for Robolectric, a stand-in for what Android does (see README).
package cn.talvadex.mjmb;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Host part for Robolectric: SystemClock.sleep really waits, as on Android, so MjService's work
 * thread does not spin nor run the fake clock forward.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class HostClock extends ShadowPausedSystemClock {
    /**
     * Runs on the calling thread, so only the sleeping thread waits and Robolectric's clock is
     * left where it was.
     */
    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set so the work thread's loop can see it and stop; the
            // sleep just returns early.
            Thread.currentThread().interrupt();
        }
    }
}
