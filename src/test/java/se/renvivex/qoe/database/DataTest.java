/*
 * Exercises Data, the results table. Two rows are inserted and read back column by column through
 * the cursor. One is then deleted by its item, and finally the table is cleared.
 */
package se.renvivex.qoe.database;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    /**
     * Builds a row with distinct values in a few columns so each read-back can be told apart; only
     * the date and download rate differ between rows.
     */
    private static Item item(String date, int dl) {
        Item item = new Item();
        item.setDate(date);
        item.setRscp(12);
        item.setIdlePing5(40);
        item.setActivePing1(80);
        item.setDl(dl);
        item.setUl(300);
        return item;
    }

    @Test
    public void storesListsDeletesAndClearsRows() {
        Data data = new Data(RuntimeEnvironment.getApplication());
        Item first = item("2026-12-01 10:00:00", 2048);
        data.insertItem(first);
        data.insertItem(item("2026-12-01 10:10:00", 1024));

        Cursor all = data.getAllData();
        assertEquals(2, all.getCount());
        all.moveToFirst();
        // The date comes back form-encoded: its space as + and each colon as %3A.
        assertEquals("2026-12-01+10%3A00%3A00", all.getString(all.getColumnIndex(Data.DATE)));
        assertEquals(12, all.getInt(all.getColumnIndex(Data.RSCP)));
        assertEquals(40, all.getInt(all.getColumnIndex(Data.IP5)));
        assertEquals(80, all.getInt(all.getColumnIndex(Data.AP1)));
        assertEquals(2048, all.getInt(all.getColumnIndex(Data.DL)));
        assertEquals(300, all.getInt(all.getColumnIndex(Data.UL)));

        // Deleting by the first item leaves only the second row, the one with download 1024.
        data.deleteRow(first);
        Cursor left = data.getAllData();
        left.moveToFirst();
        assertEquals(1, left.getCount());
        assertEquals(1024, left.getInt(left.getColumnIndex(Data.DL)));

        data.clear();
        assertEquals(0, data.getAllData().getCount());
    }
}
