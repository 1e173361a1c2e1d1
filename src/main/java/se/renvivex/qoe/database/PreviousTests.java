/*
 * Keeps a list of earlier surveys, each a survey id and a place, in an SQLite database whose file
 * and single table are both named prevtest. The constructor only builds the column list and the
 * Helper. Each method opens the database through the helper, runs its query or change, and closes
 * the helper before returning. Rows are built through the inner Item, which wraps a ContentValues
 * keyed by column name and is created via createItem.
 */
package se.renvivex.qoe.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import se.renvivex.qoe.R;

@SuppressWarnings("unused")
public class PreviousTests {
    private Helper dbHelper;
    private Context context;
    private static final String SURVEY_ID = "survey_id";
    private static final String PLACE = "place";
    private static final String DATABASE_TABLE = "prevtest";

    public PreviousTests(Context context) {
        this.context = context;
        StringBuffer cols = new StringBuffer();

        // Declares survey_id first and place second. getAllData relies on this order when it reads
        // columns by position.
        cols.append(SURVEY_ID).append(" INT, ");
        cols.append(PLACE).append(" TEXT");
        dbHelper = new Helper(context, cols.toString());
    }

    /**
     * Returns 0 without inserting when the survey id already exists, the new row id on success, or
     * -2 on SQLException.
     */
    public long insertItem(PreviousTests.Item item) {
        long rowId = 0;
        try {
            SQLiteDatabase sqlite = dbHelper.getWritableDatabase();
            // Looks up the survey id first, so the insert below runs only when no row holds that
            // id. Otherwise rowId stays 0.
            Cursor crsr = sqlite.rawQuery("SELECT survey_id FROM " + DATABASE_TABLE + " WHERE survey_id=" + item.getSurvey_id() + ";", null);
            crsr.moveToFirst();

            if (crsr.getCount() == 0) {
                rowId = sqlite.insert(DATABASE_TABLE, null, item.getContentValues());
            }
            crsr.close();
        } catch (SQLException e) {
            Log.d("Insert into table error", e.getMessage());
            return -2L;
        } finally {
            // The finally block releases the database on every path, including the -2 return.
            dbHelper.close();
        }
        return rowId;
    }

    public CharSequence[] getPreviousTestsList() {
        String query = "SELECT place FROM " + DATABASE_TABLE + ";";
        SQLiteDatabase sqlite = dbHelper.getReadableDatabase();
        Cursor crsr = sqlite.rawQuery(query, null);
        crsr.moveToFirst();

        // Index 0 holds the start-new string, and indexes 1..n hold places in cursor order. With
        // an empty table the array has length 1 and the loop does not run; with 3 rows it has
        // length 4.
        CharSequence[] items = new CharSequence[crsr.getCount() + 1];
        items[0] = context.getString(R.string.start_new_autotest_choice);

        for (int i = 1; i < items.length; i++) {
            items[i] = crsr.getString(0);
            crsr.moveToNext();
        }
        crsr.close();
        dbHelper.close();
        return items;
    }

    public int getSurvey_id(CharSequence place) {
        // the place is bound as an argument so quotes in it do not break the query
        String query = "SELECT " + SURVEY_ID + " FROM " + DATABASE_TABLE + " WHERE " + PLACE + "=?;";
        SQLiteDatabase sqlite = dbHelper.getReadableDatabase();
        Cursor crsr = sqlite.rawQuery(query, new String[]{String.valueOf(place)});
        // Reads the first matching row, so when places are duplicated the first row the query
        // returns wins. The place must exist, because with no match there is no row to read.
        crsr.moveToFirst();
        int surveyId = crsr.getInt(0);
        crsr.close();
        dbHelper.close();
        return surveyId;
    }

    public ArrayList<PreviousTests.Item> getAllData() {
        String query = "SELECT * FROM " + DATABASE_TABLE + ";";
        ArrayList<Item> dataArrayList = new ArrayList<>();
        SQLiteDatabase sqlite = dbHelper.getReadableDatabase();
        Cursor crsr = sqlite.rawQuery(query, null);
        crsr.moveToFirst();
        for (int i = 0; i < crsr.getCount(); i++) {
            // Restarts at 0 for each row, so survey_id is read from column 0 and place from column
            // 1.
            int columnCounter = 0;
            Item di = createItem();
            di.setSurvey_id(crsr.getInt(columnCounter++));
            di.setPlace(crsr.getString(columnCounter++));
            dataArrayList.add(di);
            crsr.moveToNext();
        }
        crsr.close();
        dbHelper.close();
        return dataArrayList;
    }

    public void deleteRow(PreviousTests.Item oldData) {
        try {
            SQLiteDatabase sqlite = dbHelper.getWritableDatabase();
            String where = SURVEY_ID + "='" + oldData.getSurvey_id() + "'";
            sqlite.delete(DATABASE_TABLE, where, null);
        } catch (SQLException e) {
            Log.v("delete from table error", e.getMessage());
        } finally {
            dbHelper.close();
        }
    }

    public void clear() {
        try {
            SQLiteDatabase sqlite = dbHelper.getWritableDatabase();
            sqlite.delete(DATABASE_TABLE, "", null);
        } catch (SQLException e) {
            Log.v("Error when deleting from table", e.getMessage());
        } finally {
            dbHelper.close();
        }
    }

    public PreviousTests.Item createItem() {
        return new Item();
    }

    private static class Helper extends SQLiteOpenHelper
    {
        /**
         * Raising this number makes onUpgrade drop and recreate prevtest, which discards its rows.
         */
        private static final int DATABASE_VERSION = 2;

        private String createStatement = "";

        public Helper(Context context, String fields)
        {
            super(context, DATABASE_TABLE, null, DATABASE_VERSION);

            createStatement = "CREATE TABLE " + DATABASE_TABLE + " (" + fields + ");";
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(createStatement);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            db.execSQL(createStatement);
        }
    }

    /**
     * The class is non-static, so it needs an enclosing PreviousTests instance, which createItem
     * supplies. insertItem writes its ContentValues as is, so the keys must equal the column
     * names.
     */
    public class Item {
        private ContentValues values;

        public Item() {
            values = new ContentValues();
        }

        public ContentValues getContentValues() {
            return values;
        }

        public String getSurvey_id() {
            // getAsString returns null if setSurvey_id was never called. insertItem and deleteRow
            // place this text directly in their SQL.
            return values.getAsString(SURVEY_ID);
        }

        public String getPlace() {
            String place;
            try {
                // Encodes only on read, because the stored place stays raw. A place "a b" appears
                // as "a b" in getPreviousTestsList but comes back here as "a+b".
                place = URLEncoder.encode(values.getAsString(PLACE), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                place = "Name_error";
            }
            return place;
        }

        public void setSurvey_id(int surveyId) {
            values.put(SURVEY_ID, surveyId);
        }

        public void setPlace(String name) {
            values.put(PLACE, name);
        }
    }
}
