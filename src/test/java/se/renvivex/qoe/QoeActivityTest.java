/*
 * Checks the measurement screen end to end under Robolectric. Each test prepares the device
 * through Host and writes any preferences or stored tests it needs. It then opens QoeActivity and
 * clicks buttons and dialog entries as a user would, idling the main looper so posted work runs.
 * Results are read back from the views, the default shared preferences, the shadow alarm and
 * notification managers, PreviousTests and the server's log file.
 */
package se.renvivex.qoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import se.renvivex.qoe.database.PreviousTests;
import se.renvivex.qoe.services.MessageService;
import se.renvivex.qoe.services._BroadcastReceiver;

@RunWith(RobolectricTestRunner.class)
public class QoeActivityTest {

    /**
     * Reads a view's current text; every screen assertion goes through it.
     */
    private static String text(QoeActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void screenShowsTestRadioAndLastResults() {
        Application app = Host.app();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("client_name", "Acme")
                .putString("test_address", "Main St 1").putString("dl_text", "Download speed = 2.00 Mbps")
                .putBoolean("is_test_on", true).commit();
        // screenWithSignal pauses and resumes the screen, so the signal reading delivered after
        // setup is the one shown.
        QoeActivity a = Host.screenWithSignal(18);

        assertEquals("Acme", text(a, R.id.qoe_client_name_textview));
        assertEquals("Main St 1", text(a, R.id.qoe_address_textview));
        assertTrue(text(a, R.id.qoe_imei_textview).contains(Host.IMEI));
        // Level 18 is sent as rssi 18 * 2 - 113 = -77, which Tele reports back as level 18 and -77
        // dBm.
        assertEquals("Signal: 18 (-77 dBm)", text(a, R.id.qoe_rscp_textview));
        // The cell is set with cid 0x0012ABCD, but the screen shows only its low 16 bits, 0xABCD
        // (43981).
        assertEquals("Cell id: " + 0xABCD, text(a, R.id.qoe_cellid_textview));
        assertEquals("Download speed = 2.00 Mbps", text(a, R.id.qoe_dl_results_textview));
        assertEquals(app.getString(R.string.stop_autotest_button), text(a, R.id.toggleAutotestButton));

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(new CdmaCellLocation());
        // With a CDMA location in place of the GSM one, a freshly opened screen shows -1 as cell
        // id.
        assertEquals("Cell id: -1", text(Robolectric.buildActivity(QoeActivity.class).setup().pause().resume().get(), R.id.qoe_cellid_textview));
    }

    private static void waitFor(QoeActivity a, int id) throws InterruptedException {
        // Polls up to 600 times, 100 ms apart (about a minute), idling the main looper each time
        // so the task's updates reach the views. It returns once the view has text or the time is
        // up; on timeout, the caller's assertions fail.
        for (int i = 0; i < 600 && text(a, id).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    @Test
    public void manualTestFillsTheFourResultViews() throws Exception {
        Host.app();
        QoeActivity a = Robolectric.setupActivity(QoeActivity.class);
        a.findViewById(R.id.manualTestButton).performClick();
        // Only the upload view is waited on, yet all four views are then expected to be filled.
        waitFor(a, R.id.qoe_ul_results_textview);

        assertTrue(text(a, R.id.qoe_ping_textview).startsWith("Idle Ping: (avg "));
        assertTrue(text(a, R.id.qoe_active_ping_textview).startsWith("Active Ping: (avg "));
        // (?s) lets . cross newlines, so the text must start with the first of three download
        // lines and end with the third, in Mbps.
        assertTrue(text(a, R.id.qoe_dl_results_textview).matches("(?s)Download #1 speed = .*\nDownload #3 speed = .* Mbps"));
        assertTrue(text(a, R.id.qoe_ul_results_textview).matches("(?s)Upload #1 speed = .*\nUpload #3 speed = .* Mbps"));
    }

    private void startFromDialog(QoeActivity a, int choice) {
        // With is_test_on unset, the toggle opens the start list, and choice picks its entry: 0
        // for a new test, a higher index for a stored one.
        a.findViewById(R.id.toggleAutotestButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newAutomaticTestIsRegisteredAndToldToTheServer() throws Exception {
        Application app = Host.app();
        QoeActivity a = Robolectric.setupActivity(QoeActivity.class);
        startFromDialog(a, 0);
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // The form's children are in askNewTest's order: the client name field, then the address
        // field.
        ViewGroup fields = (ViewGroup) shadowOf(form).getView();
        ((EditText) fields.getChildAt(0)).setText("Acme");
        ((EditText) fields.getChildAt(1)).setText("Main St 1");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // No test is stored, so the new id is 1.
        assertEquals(1, prefs.getInt("test_id", 0));
        assertTrue(prefs.getBoolean("is_test_on", false));
        assertEquals(app.getString(R.string.stop_autotest_button), text(a, R.id.toggleAutotestButton));
        // Two alarms: the auto service and the log uploader.
        assertEquals(2, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        // The stored place reads back form-encoded, with spaces as +.
        assertEquals("Main+St+1", new PreviousTests(app).getAllData().get(0).getPlace());

        // Only server log lines written after this count are searched, so lines from earlier runs
        // cannot match.
        int since = Host.serverLog().size();
        // Runs MessageService with the UPDATE_TEST_INFO intent that startTest sent; that run must
        // leave exactly one startTest line in the server's log.
        assertEquals(MessageService.UPDATE_TEST_INFO, Host.runStartedService(null).getAction());
        List<String> sent = Host.received("startTest", since);
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).startsWith("startTest success=true "));
        assertTrue(sent.get(0).contains("client_name=Acme"));
    }

    @Test
    public void storedTestIsContinuedUnderItsId() {
        Application app = Host.app();
        PreviousTests previous = new PreviousTests(app);
        PreviousTests.Item stored = previous.createItem();
        // This stored test is entry 1 of the start list. Continuing it keeps id 7 and takes its
        // place text as the address.
        stored.setSurvey_id(7);
        stored.setPlace("Depot");
        previous.insertItem(stored);
        QoeActivity a = Robolectric.setupActivity(QoeActivity.class);
        startFromDialog(a, 1);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(7, prefs.getInt("test_id", 0));
        assertEquals("Depot", prefs.getString("test_address", ""));
        assertTrue(prefs.getBoolean("is_test_on", false));
    }

    @Test
    public void stopDialogStopsOnYesAndKeepsOnNo() {
        Application app = Host.app();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("is_test_on", true).commit();
        // Both alarms are registered first, so that Yes has something to remove.
        _BroadcastReceiver.registerAutoService(app);
        _BroadcastReceiver.registerLogUploader(app);
        QoeActivity a = Robolectric.setupActivity(QoeActivity.class);
        Button toggle = (Button) a.findViewById(R.id.toggleAutotestButton);

        toggle.performClick();
        // No only dismisses the dialog; the flag stays on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("is_test_on", false));

        toggle.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("is_test_on", true));
        // Yes removes both alarms, and the button goes back to its start text.
        assertEquals(0, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        assertEquals(app.getString(R.string.start_autotest_button), toggle.getText().toString());
    }
}
