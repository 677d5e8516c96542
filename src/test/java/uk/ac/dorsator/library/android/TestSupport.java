package uk.ac.dorsator.library.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import uk.ac.dorsator.library.android.db.LibraryDatabase;
import uk.ac.dorsator.library.android.items.ItemsDbOpenHelper;

/**
 * Does the host's part that Robolectric only records, and waits for the app's background work.
 */
final class TestSupport {

	/**
	 * Non-Intent services keyed by class name, kept with their start counts for the application in
	 * sServicesOf.
	 */
	private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<>();
	private static final Map<String, Integer> sStarts = new HashMap<>();
	private static Object sServicesOf;

	private TestSupport() {}

	/** Runs the main looper until the condition holds, while the app's background threads work. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives the background threads up to 15 seconds.
		final long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not reached in time");
			}
			// Lets background threads run before the looper is idled again.
			Thread.sleep(20);
		}
	}

	/**
	 * Runs each service the app has started, as Android would: an IntentService handles its intent,
	 * any other start goes to the one running instance of its class, with start ids counted per class.
	 * Returns how many starts ran.
	 */
	static int runStartedServices() throws Exception {
		// Each test gets a new application, so services and counts from the last one are dropped.
		if (sServicesOf != RuntimeEnvironment.getApplication()) {
			sServices.clear();
			sStarts.clear();
			sServicesOf = RuntimeEnvironment.getApplication();
		}
		int count = 0;
		Intent intent;
		// Taking each start removes it, so services started by the services run here also run
		// before this returns.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
			if (IntentService.class.isAssignableFrom(type)) {
				ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
				// onHandleIntent is protected; calling it here runs the work on the test's thread,
				// not on the service's worker thread.
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(controller.get(), intent);
				// Destroyed after its one intent.
				controller.destroy();
			} else {
				if (!sServices.containsKey(name)) {
					sServices.put(name, Robolectric.buildService(type, intent).create());
				}
				// merge gives start ids 1, 2, 3… per class, as Android does for each running
				// service.
				sServices.get(name).withIntent(intent).startCommand(0, sStarts.merge(name, 1, Integer::sum));
			}
			count++;
		}
		return count;
	}

	/** How often a (not Intent-) service was started in this test, and its running instance. */
	static int starts(Class<? extends Service> type) {
		return sStarts.getOrDefault(type.getName(), 0);
	}

	static Service running(Class<? extends Service> type) {
		return sServices.get(type.getName()).get();
	}

	/**
	 * Forgets the per-process database helpers, which would outlive a test's application: call it
	 * after each test, before the next application's providers are created.
	 */
	static void forgetDatabases() throws Exception {
		for (Class<?> type : new Class<?>[] { LibraryDatabase.class, ItemsDbOpenHelper.class }) {
			// sInstance is private, so it is cleared by reflection; the next call then builds a
			// helper for the new application.
			Field instance = type.getDeclaredField("sInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}
}
