/*
 * Shows and drives the app's measurement screen. onResume fills the views from Tele's radio
 * readings and from shared preferences, which hold the last results and the current test's client
 * name, address, id and is_test_on flag. The toggle button reads is_test_on at each click and
 * offers either the start dialogs (askStartTest, then askNewTest for a new test) or the stop
 * dialog. Starting writes the preferences, stores the test in PreviousTests, registers both
 * alarms, asks MessageService to update the test info and posts the notification; stopping clears
 * the flag, alarms and notification. Both paths end in showTestInfo, so the button text follows
 * the flag.
 */
package se.renvivex.qoe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.renvivex.qoe.database.PreviousTests;
import se.renvivex.qoe.helpers.IqNotification;
import se.renvivex.qoe.helpers.Tele;
import se.renvivex.qoe.measuring.ManualTestAsyncTask;
import se.renvivex.qoe.services.MessageService;
import se.renvivex.qoe.services._BroadcastReceiver;

/**
 * The app's screen: the test's identity, the radio, the last results, the manual test and the
 * start and stop of the automatic test.
 */
public class QoeActivity extends Activity {
	private SharedPreferences mPrefs;
	private Tele mTele;
	private Button toggleButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qoe);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Tele is built once per screen, and its signal listener runs only between onResume and
		// onPause.
		mTele = new Tele(this);
		toggleButton = (Button) findViewById(R.id.toggleAutotestButton);

		toggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The flag is read at click time, not at creation, so the button keeps working
				// after a start or stop has changed it, without recreating the screen.
				if (mPrefs.getBoolean("is_test_on", false)) {
					askStopTest();
				} else {
					askStartTest();
				}
			}
		});
		findViewById(R.id.manualTestButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The task gets two separate progress dialogs and the four result views, which are
				// the same views onResume refills from ip_text, ap_text, dl_text and ul_text.
				new ManualTestAsyncTask(QoeActivity.this, v.getRootView(),
						new ProgressDialog(QoeActivity.this), new ProgressDialog(QoeActivity.this),
						text(R.id.qoe_ping_textview), text(R.id.qoe_active_ping_textview),
						text(R.id.qoe_dl_results_textview), text(R.id.qoe_ul_results_textview));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener starts before the signal line is built, but that line uses what Tele
		// already holds. A reading that arrives later only appears on a later resume.
		mTele.startSignalStrengthListener();
		showTestInfo();
		text(R.id.qoe_imei_textview).setText("IMEI: " + mTele.getImei());
		// Example: GSM level 18 shows as "Signal: 18 (-77 dBm)".
		text(R.id.qoe_rscp_textview).setText("Signal: " + mTele.getSignalStrength() + " (" + mTele.getDbm() + " dBm)");
		text(R.id.qoe_cellid_textview).setText("Cell id: " + mTele.getCellid());
		text(R.id.qoe_ping_textview).setText(mPrefs.getString("ip_text", ""));
		text(R.id.qoe_active_ping_textview).setText(mPrefs.getString("ap_text", ""));
		text(R.id.qoe_dl_results_textview).setText(mPrefs.getString("dl_text", ""));
		text(R.id.qoe_ul_results_textview).setText(mPrefs.getString("ul_text", ""));
	}

	@Override
	protected void onPause() {
		// Pairs with startSignalStrengthListener in onResume, keeping one stop for each start.
		mTele.stopSignalStrengthListener();
		super.onPause();
	}

	private TextView text(int id) {
		return (TextView) findViewById(id);
	}

	private void showTestInfo() {
		text(R.id.qoe_client_name_textview).setText(mPrefs.getString("client_name", ""));
		text(R.id.qoe_address_textview).setText(mPrefs.getString("test_address", ""));
		toggleButton.setText(mPrefs.getBoolean("is_test_on", false)
				? R.string.stop_autotest_button : R.string.start_autotest_button);
	}

	/**
	 * Item 0 starts a new test, the others continue a stored one under its place.
	 */
	private void askStartTest() {
		final PreviousTests previous = new PreviousTests(this);
		final CharSequence[] tests = previous.getPreviousTestsList();
		new AlertDialog.Builder(this)
				.setTitle(R.string.auto_test_title)
				.setItems(tests, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							askNewTest(previous);
						} else {
							// A continued test keeps its stored survey id and the current
							// client_name. The chosen entry's text becomes the test address and is
							// also the key for looking up that id.
							startTest(previous, previous.getSurvey_id(tests[which]),
									mPrefs.getString("client_name", ""), tests[which].toString());
						}
					}
				}).show();
	}

	private void askNewTest(final PreviousTests previous) {
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		final EditText name = new EditText(this);
		name.setHint(R.string.qoe_client_name);
		name.setText(mPrefs.getString("client_name", ""));
		final EditText address = new EditText(this);
		form.addView(name);
		form.addView(address);
		new AlertDialog.Builder(this)
				.setTitle(R.string.qoe_client_name)
				.setView(form)
				.setPositiveButton(R.string.continue_, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The new id is one above the largest stored survey id, or 1 when none is
						// stored; stored ids 3 and 7 give 8. Each stored id must parse as an
						// integer.
						int newId = 1;
						for (PreviousTests.Item stored : previous.getAllData()) {
							newId = Math.max(newId, Integer.parseInt(stored.getSurvey_id()) + 1);
						}
						// Only the positive button has a listener, so dismissing the form starts
						// nothing.
						startTest(previous, newId, name.getText().toString(), address.getText().toString());
					}
				}).show();
	}

	private void startTest(PreviousTests previous, int testId, String client, String address) {
		// commit() writes synchronously, so the id, names and flag are in place before the alarms
		// are registered and MessageService is started below.
		mPrefs.edit().putInt("test_id", testId).putString("client_name", client)
				.putString("test_address", address).putBoolean("is_test_on", true).commit();
		// A row is inserted on every start, a continued test included, with the survey id it was
		// given.
		PreviousTests.Item item = previous.createItem();
		item.setSurvey_id(testId);
		item.setPlace(address);
		previous.insertItem(item);

		// Registers two alarms, the auto service and the log uploader; askStopTest unregisters the
		// same two.
		_BroadcastReceiver.registerAutoService(this);
		_BroadcastReceiver.registerLogUploader(this);
		startService(new Intent(this, MessageService.class).setAction(MessageService.UPDATE_TEST_INFO));
		new IqNotification(this).putNotification(getString(R.string.notif_test_is_active),
				getString(R.string.app_name), getString(R.string.notif_test_is_active));
		showTestInfo();
	}

	private void askStopTest() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.stop_test_title)
				.setMessage(R.string.stop_test_message)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The flag is cleared first, then the alarms and notification set up in
						// startTest are removed.
						mPrefs.edit().putBoolean("is_test_on", false).commit();
						_BroadcastReceiver.unregisterAutoService(QoeActivity.this);
						_BroadcastReceiver.unregisterLogUploader(QoeActivity.this);
						new IqNotification(QoeActivity.this).clearNotification();
						showTestInfo();
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
	}
}
