// Device stand-in, compiled with the tests only: Robolectric's SystemClock shadow with a sleep that waits for real.
package dortatro.smartpos;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/** SystemClock.sleep waits for real, as BlueToothLib's connect and status polls expect of a device. */
@Implements(SystemClock.class)
public class RealSleep extends ShadowPausedSystemClock {
	@Implementation
	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
