/* Host-side stand-in (tests and the phone run only): Robolectric's paused clock, except that SystemClock.sleep on a thread other than
 * the main looper's blocks for real, as it does on a phone. Robolectric's own sleep returns at once (it only moves the
 * fake clock), so a worker thread that counts time in sleeps (the FOTA long-packet watchdog) would see its whole
 * timeout pass before the earbuds could answer. Use with @Config(shadows = ShadowRealSleepClock.class). */
package standin;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ShadowRealSleepClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long ms) {
        if (Looper.getMainLooper() == null || Looper.getMainLooper().getThread() == Thread.currentThread()) {
            ShadowPausedSystemClock.sleep(ms);
            return;
        }
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
