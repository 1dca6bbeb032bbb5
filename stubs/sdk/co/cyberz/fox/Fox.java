package co.cyberz.fox;

import android.content.Intent;

import co.cyberz.fox.service.FoxEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for an ad-measurement SDK that is not served here. It sends nothing: it keeps the
 * events the app tracks.
 */
public final class Fox {

	private static final List<FoxEvent> events = new ArrayList<FoxEvent>();

	private Fox() {
	}

	public static void trackDeeplinkLaunch(Intent intent) {
		// 計測の起動記録は送らない
	}

	public static void trackEvent(FoxEvent event) {
		events.add(event);
	}

	public static List<FoxEvent> getTrackedEvents() {
		return events;
	}
}
