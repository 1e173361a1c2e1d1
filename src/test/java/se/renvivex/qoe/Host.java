package se.renvivex.qoe;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.Context;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephonyManager;

/** Sets up the device as the phone would be: install-time permissions, a SIM in service, the server's log. */
public class Host {
    public static final String IMEI = "356938035643809";
    private static final Path SERVER_LOG = Path.of("/tmp/measure-server.log");

    public static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        tm.setDeviceId(IMEI);
        tm.setNetworkOperator("24001");
        tm.setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(1234, 0x0012ABCD);
        tm.setCellLocation(cell);
        return app;
    }

    /** Opens the screen; the radio's first readings reach Tele's listener once it runs, and the screen shows them when it is back. */
    public static QoeActivity screenWithSignal(int level) {
        ActivityController<QoeActivity> screen = Robolectric.buildActivity(QoeActivity.class).setup();
        signal(level);
        return screen.pause().resume().get();
    }

    /** Tells the listeners that the phone is in service with the given GSM level (99 = none). */
    public static void signal(int level) {
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE));
        ServiceState state = new ServiceState();
        state.setState(ServiceState.STATE_IN_SERVICE);
        tm.setServiceState(state);
        int rssi = level == 99 ? Integer.MAX_VALUE : level * 2 - 113;
        tm.setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(rssi, 0, Integer.MAX_VALUE),
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr()));
    }

    /** Runs the service that the app started last, as its worker thread would; before runs once it is created. */
    public static Intent runStartedService(Runnable before) throws Exception {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent == null) return null;
        IntentService service = (IntentService) Robolectric.buildService(
                Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class), intent).create().get();
        if (before != null) before.run();
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        service.onDestroy();
        return intent;
    }

    /** The lines the stand-in server logged for the action since the given line count. */
    public static List<String> received(String action, int since) throws Exception {
        List<String> found = new ArrayList<>();
        List<String> lines = serverLog();
        for (String line : lines.subList(since, lines.size())) {
            if (line.startsWith(action + " ")) found.add(line);
        }
        return found;
    }

    public static List<String> serverLog() throws Exception {
        return Files.exists(SERVER_LOG) ? Files.readAllLines(SERVER_LOG) : new ArrayList<>();
    }
}
