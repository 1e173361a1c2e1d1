package se.renvivex.qoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QoeActivityTest {

    private static String text(QoeActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void screenShowsTestRadioAndLastResults() {
        Application app = Host.app();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("client_name", "Acme")
                .putString("test_address", "Main St 1").putString("dl_text", "Download speed = 2.00 Mbps")
                .putBoolean("is_test_on", true).commit();
        QoeActivity a = Robolectric.setupActivity(QoeActivity.class);
        Host.signal(10);
        a = Robolectric.buildActivity(QoeActivity.class).setup().get();

        assertEquals("Acme", text(a, R.id.qoe_client_name_textview));
        assertEquals("Main St 1", text(a, R.id.qoe_address_textview));
        assertTrue(text(a, R.id.qoe_imei_textview).contains(Host.IMEI));
        assertEquals("Download speed = 2.00 Mbps", text(a, R.id.qoe_dl_results_textview));
        assertEquals(app.getString(R.string.stop_autotest_button), text(a, R.id.toggleAutotestButton));
    }
}
