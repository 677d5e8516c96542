/*
 * Robolectric tests for the home screen. They check that MainActivity shows the loan and
 * saved-item counts from rows inserted through the content resolver, and that its buttons and menu
 * entries start the expected activities or intents. They also check that the custom action bar's
 * home button leads back to it. Each test builds its own activities, and tearDown calls
 * TestSupport.forgetDatabases, so rows inserted by one test are not counted by the next.
 */
package uk.ac.dorsator.library.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.ac.dorsator.library.android.TestSupport.waitFor;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import uk.ac.dorsator.library.android.items.ItemsContract;
import uk.ac.dorsator.library.android.loans.LoansContract;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		// Runs after every test, because the count checks expect the providers to start empty,
		// e.g. "Saved Items (0)".
		TestSupport.forgetDatabases();
	}

	@Test
	public void showsCountsAndButtonsOpenTheirScreens() throws Exception {
		// This activity is built before any rows exist: the saved label shows "(0)", while the
		// loan label carries no count at all.
		final MainActivity empty = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The text is checked through waitFor rather than asserted at once, so it may be set after
		// setup returns.
		waitFor(() -> text(empty, R.id.main_txt_savedcount).equals("Saved Items (0)"));
		assertEquals("My Loans", text(empty, R.id.main_txt_loancount));

		for (String name : new String[] { "One", "Two" }) {
			ContentValues loan = new ContentValues();
			loan.put("name", name);
			mContext.getContentResolver().insert(LoansContract.CONTENT_URI, loan);
		}
		ContentValues saved = new ContentValues();
		saved.put("item_link_id", "full=3100001~!101~!0");
		mContext.getContentResolver().insert(ItemsContract.CONTENT_URI_SAVED, saved);

		// Building from the package's launch intent also checks that the manifest makes
		// MainActivity the launcher entry.
		Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		// A second activity is built after the inserts: two loans must give "My Loans (2)" and one
		// saved item "Saved Items (1)".
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		assertNotNull(activity.findViewById(R.id.main_btn_search));
		waitFor(() -> text(activity, R.id.main_txt_loancount).equals("My Loans (2)")
				&& text(activity, R.id.main_txt_savedcount).equals("Saved Items (1)"));

		// Each click queues an intent on the shadow, and getNextStartedActivity takes them in
		// order, so each assertion must follow its own click.
		ShadowActivity shadow = shadowOf(activity);
		activity.findViewById(R.id.main_btn_loans).performClick();
		assertEquals(LoansActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.main_btn_saved).performClick();
		assertEquals(SavedItemsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.main_btn_renewalhelper).performClick();
		assertEquals(RenewalSettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

	}

	@Test
	public void actionBarHomeReturnsToMainScreen() {
		// From another screen, the home button starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP,
		// so the screens above it are cleared instead of a new copy being stacked.
		Activity saved = Robolectric.buildActivity(SavedItemsActivity.class).setup().get();
		saved.findViewById(R.id.custom_action_bar_view_home_button).performClick();
		Intent home = shadowOf(saved).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		// On MainActivity itself, the same button starts nothing.
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.custom_action_bar_view_home_button).performClick();
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void aboutShowsLicenceText() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The captured intent is then used to build AboutDialogActivity by hand, since the test
		// runs the started screen itself.
		shadowOf(main).clickMenuItem(R.id.menuaction_about);
		Intent about = shadowOf(main).getNextStartedActivity();
		assertEquals(AboutDialogActivity.class.getName(), about.getComponent().getClassName());

		final Activity dialog = Robolectric.buildActivity(AboutDialogActivity.class, about).setup().get();
		// The licence text is awaited rather than asserted at once, since it may be filled in
		// after setup returns.
		waitFor(() -> text(dialog, R.id.apacheLicense).contains("Licensed under the Apache License, Version 2.0"));
		assertEquals("About", text(dialog, R.id.titleView));
	}

	@Test
	public void contactOpensEmailChooser() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menuaction_contact);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		// The contact entry wraps an ACTION_SEND intent in a chooser. The inner intent is read
		// back from EXTRA_INTENT to check its subject and recipient list.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("Library app enquiry", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertArrayEquals(new String[] { "library@hud.ac.uk" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	/**
	 * Reads the current text of a TextView; it fails with a ClassCastException if the id names
	 * another kind of view.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
