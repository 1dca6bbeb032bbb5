/*
 * Stand-in code for the start and the tests (not part of the app): moves through the app's
 * screens under Robolectric as Android would. It launches LogoSegaActivity as the launcher does,
 * builds each activity that a screen starts, and lets the main looper run while the app's
 * AsyncTasks work on their own threads.
 */
package com.lantatra.f4.ange.an;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class AppFlow {

	private AppFlow() {
	}

	/** Runs the main looper until done holds, at most 20 s of real time; whether it holds. */
	public static boolean idleUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Starts LogoSegaActivity as the launcher does and lets the logo's time pass. */
	public static Activity launch() {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, LogoSegaActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Activity logo = Robolectric.buildActivity(LogoSegaActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app.getResources().getInteger(R.integer.loading_duration)));
		return logo;
	}

	/** Waits until from starts another activity and builds that one; null if none comes. */
	public static Activity next(Activity from) {
		if (!idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null)) {
			return null;
		}
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The files under the app's files dir, as paths relative to it, sorted. */
	public static List<String> files(Context context) {
		List<String> found = new ArrayList<String>();
		collect(context.getFilesDir(), "", found);
		found.sort(null);
		return found;
	}

	private static void collect(File dir, String prefix, List<String> found) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				collect(child, prefix + child.getName() + "/", found);
			} else {
				found.add(prefix + child.getName());
			}
		}
	}
}
