package uk.ac.dorsator.library.android;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launcherShowsItsFourButtons() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull(activity.findViewById(R.id.main_btn_search));
		assertNotNull(activity.findViewById(R.id.main_btn_loans));
		assertNotNull(activity.findViewById(R.id.main_btn_saved));
		assertNotNull(activity.findViewById(R.id.main_btn_renewalhelper));
	}
}
