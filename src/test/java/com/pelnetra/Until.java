/*
 * Polls a condition, idling the main looper and sleeping 20 ms between tries, and fails with
 * AssertionError once 20 s of wall time have passed or the sleep is interrupted.
 */
package com.pelnetra;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Test helper: runs the main looper until a condition holds, for screens that load on worker threads. */
final class Until {

	static void holds(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not reached in 20 s");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
