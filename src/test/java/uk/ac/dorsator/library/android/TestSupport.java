package uk.ac.dorsator.library.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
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

	private TestSupport() {}

	/** Runs the main looper until the condition holds, while the app's background threads work. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		final long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not reached in time");
			}
			Thread.sleep(20);
		}
	}

	/** Runs each service the app has started, as Android would; returns how many ran. */
	static int runStartedServices() throws Exception {
		int count = 0;
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends Service> type =
					Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
			if (controller.get() instanceof IntentService) {
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(controller.get(), intent);
				controller.destroy();
			} else {
				controller.startCommand(0, count + 1);
			}
			count++;
		}
		return count;
	}

	/**
	 * Forgets the per-process database helpers, which would outlive a test's application: call it
	 * after each test, before the next application's providers are created.
	 */
	static void forgetDatabases() throws Exception {
		for (Class<?> type : new Class<?>[] { LibraryDatabase.class, ItemsDbOpenHelper.class }) {
			Field instance = type.getDeclaredField("sInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}
}
