/*
 * Robolectric tests that drive the app's background work the way Android would, by sending
 * broadcasts, firing scheduled alarms and running the services they start, then checking shared
 * preferences, the day's log file and the server log read through Host. Each test notes the server
 * log size before acting and counts or reads only entries from that point on. Rounds of
 * AutoService are set apart by the signal value given to Host.signal: 15 for a round that
 * measures, 0 for one that stops, and 99 for one that is treated as having no signal.
 */
package se.renvivex.qoe.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.FileWriter;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import se.renvivex.library.logging.Logger;
import se.renvivex.qoe.Host;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * Robolectric queues the broadcast on the main looper, so idling it runs the receivers before
     * the caller asserts anything.
     */
    private static void broadcast(Application app, String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The shadow lets a test list and fire scheduled alarms without waiting for their trigger
     * times.
     */
    private static ShadowAlarmManager alarms(Application app) {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Formats the current date shifted by the given number of days as yyyyMMdd, in the default
     * time zone, which is how the tests name the log files in getFilesDir; today(-1) is
     * yesterday's file. A run that crosses midnight between two calls gets two different names.
     */
    private static String today(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, days);
        return new SimpleDateFormat("yyyyMMdd").format(cal.getTime());
    }

    /** The alarm that registerAutoService sets starts AutoService through the receiver. */
    private static Intent fireAutoServiceAlarm(Application app) throws Exception {
        _BroadcastReceiver.registerAutoService(app);
        // Sends the earliest alarm's PendingIntent by hand, as if the alarm had gone off.
        alarms(app).getNextScheduledAlarm().operation.send();
        // The PendingIntent delivers its broadcast through the looper, so the receiver only runs
        // once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // peek leaves the started service intent in Robolectric's queue instead of removing it.
        return shadowOf(app).peekNextStartedService();
    }

    @Test
    public void roundWithoutLicenceOnlyLogs() throws Exception {
        Application app = Host.app();
        int since = Host.serverLog().size();
        assertEquals(AutoService.class.getName(), fireAutoServiceAlarm(app).getComponent().getClassName());
        Host.runStartedService(() -> Host.signal(15));
        // An unlicensed round must not reach the server at all, so the log size stays the same.
        assertEquals(since, Host.serverLog().size());
        String log = new String(java.nio.file.Files.readAllBytes(new File(app.getFilesDir(), today(0)).toPath()));
        assertTrue(log.contains("|  No License!"));
    }

    @Test
    public void licensedRoundMeasuresAndReports() throws Exception {
        Application app = Host.app();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The test_id 4 and client name set here must show up, in this order, at the start of the
        // sendData body checked below.
        prefs.edit().putBoolean("has_valid_license", true).putBoolean("is_test_on", true)
                .putInt("test_id", 4).putString("client_name", "Acme").commit();
        int since = Host.serverLog().size();
        fireAutoServiceAlarm(app);
        Host.runStartedService(() -> Host.signal(15));

        List<String> sent = Host.received("sendData", since);
        assertEquals(1, sent.size());
        // Server log entries read as the action, the success flag, then the raw form body.
        assertTrue(sent.get(0).startsWith("sendData success=true test_id=4&imei=" + Host.IMEI + "&client_name=Acme"));
        // rscp=15 is the signal value that was given to this round.
        assertTrue(sent.get(0).contains("&rscp=15&networktype=3&operator=24001&cid=43981&lac=1234&psc=18&"));
        assertTrue(prefs.getString("ip_text", "").startsWith("Idle Ping:\n#1 = "));
        assertTrue(prefs.getString("ap_text", "").startsWith("Active Ping:\n#1 = "));
        assertTrue(prefs.getString("dl_text", "").startsWith("Download speed = "));
        assertTrue(prefs.getString("ul_text", "").startsWith("Upload speed = "));
    }

    @Test
    public void roundStopsWhenTheSignalReadsZero() throws Exception {
        Application app = Host.app();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("has_valid_license", true).putBoolean("is_test_on", true).commit();
        int since = Host.serverLog().size();
        fireAutoServiceAlarm(app);
        Host.runStartedService(() -> Host.signal(0));
        // With the signal at 0 the round ends before any ping, so nothing is sent and no ping text
        // is stored.
        assertTrue(Host.received("sendData", since).isEmpty());
        assertFalse(prefs.contains("ip_text"));
    }

    @Test
    public void roundWithoutSignalTogglesAirplaneModeAndTheNextRoundTellsTheServer() throws Exception {
        Application app = Host.app();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("has_valid_license", true).putBoolean("is_test_on", true).putInt("test_id", 5).commit();
        fireAutoServiceAlarm(app);
        Host.runStartedService(() -> Host.signal(99));
        // A round with no signal leaves this flag set, so the next round can act on it.
        assertTrue(prefs.getBoolean("flag_airplane_hack", false));

        // The count is taken after the first round, so only messages from the second round are
        // looked at.
        int since = Host.serverLog().size();
        // The test is switched off, yet the second round must still clear the flag and report the
        // earlier airplane mode toggle.
        prefs.edit().putBoolean("is_test_on", false).commit();
        fireAutoServiceAlarm(app);
        Host.runStartedService(() -> Host.signal(15));
        assertFalse(prefs.getBoolean("flag_airplane_hack", true));
        // Runs the next queued service, which must be the message service started with
        // DID_AIRPLANE_HACK.
        assertEquals(MessageService.DID_AIRPLANE_HACK, Host.runStartedService(null).getAction());
        // test_id=5 comes from the preference set for the first round.
        assertEquals("airplaneHack success=true test_id=5", Host.received("airplaneHack", since).get(0));
    }

    @Test
    public void powerBroadcastsSetThePrefAndTellTheServer() throws Exception {
        Application app = Host.app();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        int since = Host.serverLog().size();
        broadcast(app, Intent.ACTION_POWER_CONNECTED);
        assertTrue(prefs.getBoolean("power_connected", false));
        // Each power broadcast queues a service; running it here is what makes the request reach
        // the server.
        Host.runStartedService(null);
        broadcast(app, Intent.ACTION_POWER_DISCONNECTED);
        assertFalse(prefs.getBoolean("power_connected", true));
        Host.runStartedService(null);
        assertEquals("gotPower success=true imei=" + Host.IMEI, Host.received("gotPower", since).get(0));
        assertEquals("lostPower success=true imei=" + Host.IMEI, Host.received("lostPower", since).get(0));
    }

    @Test
    public void rebootAndUpdateRegisterTheTestAgain() throws Exception {
        Application app = Host.app();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        broadcast(app, Intent.ACTION_BOOT_COMPLETED);
        // With is_test_on unset, a boot schedules no alarms and starts no service.
        assertEquals(0, alarms(app).getScheduledAlarms().size());
        assertNull(shadowOf(app).peekNextStartedService());

        prefs.edit().putBoolean("is_test_on", true).putBoolean("power_connected", true).commit();
        broadcast(app, Intent.ACTION_BOOT_COMPLETED);
        // Once the test is on and power is connected, a boot sets two alarms.
        assertEquals(2, alarms(app).getScheduledAlarms().size());
        // getNextStartedService removes the intent from the queue, so the checks after the update
        // see only the services that the update started.
        assertEquals(MessageService.UPDATE_TEST_INFO, shadowOf(app).getNextStartedService().getAction());

        // Robolectric keeps only the actions of a manifest filter, so the update comes without its package: data.
        broadcast(app, Intent.ACTION_PACKAGE_REPLACED);
        assertEquals(MessageService.UPDATE_TEST_INFO, shadowOf(app).getNextStartedService().getAction());
        // With power_connected still true, the update also reports power, after the test info.
        assertEquals(MessageService.GOT_POWER, shadowOf(app).getNextStartedService().getAction());

        broadcast(app, Intent.ACTION_BATTERY_LOW);
        // Both queued services were taken above, so null here shows that a low battery broadcast
        // starts nothing.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void logUploadSendsYesterdayDailyAndTodayOtherwise() throws Exception {
        Application app = Host.app();
        // Writes yesterday's log file directly, so the uploader has something to send for that
        // date.
        try (FileWriter old = new FileWriter(new File(app.getFilesDir(), today(-1)))) {
            old.write("yesterday's line\n");
        }
        int since = Host.serverLog().size();
        _BroadcastReceiver.registerLogUploader(app);
        alarms(app).getNextScheduledAlarm().operation.send();
        Host.runStartedService(null);
        // The body is form encoded, so the apostrophe arrives as %27 and the space as +.
        assertTrue(Host.received("sendLog", since).get(0).contains("date=" + today(-1) + "&log=yesterday%27s+line"));

        Logger.getInstance(app).log("Test", "today's line");
        // A manual upload sends today's file, which the Logger call above has just written.
        app.startService(new Intent(app, LogUploader.class).putExtra("type", "manual"));
        Host.runStartedService(null);
        assertTrue(Host.received("sendLog", since).get(1).contains("date=" + today(0) + "&log="));

        new File(app.getFilesDir(), today(-1)).delete();
        app.startService(new Intent(app, LogUploader.class).putExtra("type", "daily"));
        Host.runStartedService(null);
        // Yesterday's file is gone, so this daily run sends nothing and the count stays at the two
        // earlier uploads.
        assertEquals(2, Host.received("sendLog", since).size());
    }
}
