/*
 * Shows the renew helper's chosen action as a radio group and stores the user's pick through
 * Renewals. On resume it checks the button that matches the stored action, and each change to the
 * checked button is mapped back to an action and saved.
 */
package uk.ac.dorsator.library.android;

import android.os.Bundle;
import android.widget.RadioGroup;

import uk.ac.dorsator.library.android.renewal.Renewals;

public class RenewalSettingsActivity extends LibraryActivity implements RadioGroup.OnCheckedChangeListener {

	@SuppressWarnings("unused")
	private static final String TAG = RenewalSettingsActivity.class.getSimpleName();

	private static class Views {
		private static final int ACTIVITY = R.layout.activity_renew_settings;

		private static final int RENEW_ACTION_CHOOSER = R.id.renew_settings_action_chooser;
		private static final int RENEW_ACTION_NOTIFY = R.id.renew_settings_action_notify;
		private static final int RENEW_ACTION_AUTORENEW = R.id.renew_settings_action_autorenew;
		private static final int RENEW_ACTION_NOTHING = R.id.renew_settings_action_nothing;
	}

	private RadioGroup mRenewActionChooser;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(Views.ACTIVITY);

		mRenewActionChooser = uk.ac.dorsator.library.android.Views.requireView(this, Views.RENEW_ACTION_CHOOSER);
		mRenewActionChooser.setOnCheckedChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		final int typeId;
		final Renewals.RenewHelperAction action = Renewals.getChosenRenewHelperAction(this);
		switch (action) {
			case NOTIFY:
				typeId = R.id.renew_settings_action_notify;
				break;
			case AUTO_RENEW:
				typeId = R.id.renew_settings_action_autorenew;
				break;
			case NOTHING:
				typeId = R.id.renew_settings_action_nothing;
				break;
			// Any other action value passes 0 to check.
			default:
				typeId = 0;
				break;
		}

		// If this changes the checked button, RadioGroup calls onCheckedChanged, which saves the
		// same action again.
		mRenewActionChooser.check(typeId);
	}
	
	@Override
	public void onCheckedChanged(final RadioGroup group, final int checkedId) {
		
		final Renewals.RenewHelperAction action;
		switch (checkedId) {
			case Views.RENEW_ACTION_NOTIFY:
				action = Renewals.RenewHelperAction.NOTIFY;
				break;
			case Views.RENEW_ACTION_AUTORENEW:
				action = Renewals.RenewHelperAction.AUTO_RENEW;
				break;
			case Views.RENEW_ACTION_NOTHING:
				action = Renewals.RenewHelperAction.NOTHING;
				break;
			// An id that matches none of the three buttons, such as the -1 a cleared group
			// reports, falls back to NOTIFY and saves it.
			default:
				action = Renewals.RenewHelperAction.NOTIFY;
				break;
		}
		
		Renewals.setChosenRenewHelperAction(this, action);
	}
}
