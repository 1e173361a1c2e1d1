/*
 * Stores one row per measurement Item in a local SQLite table and reads the rows back. The
 * constructor opens a writable database through the nested Helper, which builds the CREATE
 * statement from the column-name constants and creates or rebuilds the table. That handle is kept
 * in db and used by every later insert, query and delete. getContentValues maps an Item's getters
 * to columns, and getAllData returns a raw cursor over all rows.
 */
package se.renvivex.qoe.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class Data {
    /**
     * Column names. The same constants name the columns in Helper's CREATE statement and the keys
     * in getContentValues, so a rename here changes both together.
     */
    public static final String PSC="psc";
    public static final String DL = "download";
    public static final String UL = "upload";
    public static final String DATE = "date";
    public static final String LAC="lac";
    public static final String CID="cid";
    public static final String OPERATOR = "operator";
    public static final String NETWORKTYPE = "networktype";
    public static final String IP1 = "ip1";
    public static final String IP2 = "ip2";
    public static final String IP3 = "ip3";
    public static final String IP4 = "ip4";
    public static final String IP5 = "ip5";
    public static final String AP1 = "ap1";
    public static final String AP2 = "ap2";
    public static final String AP3 = "ap3";
    public static final String AP4 = "ap4";
    public static final String AP5 = "ap5";
    public static final String RSCP = "rscp";

    private SQLiteDatabase db = null;

    /**
     * Names the table and, through Helper's constructor, the database file as well.
     */
    private static final String DATABASE_TABLE = "mData";

    public Data(Context context) {
        Helper helper = new Helper(context);
        db = helper.getWritableDatabase();
    }

    /**
     * Returns the row id from SQLiteDatabase.insert, which is -1 when the insert fails without
     * throwing. It returns -2 when an SQLException is caught, so a caller can tell the two failure
     * paths apart.
     */
    public long insertItem(Item item) {
        try {
            return db.insert(DATABASE_TABLE, null, getContentValues(item));
        } catch (SQLException e) {
            Log.v("Insert into table error", e.getMessage());
        }
        return -2L;
    }

    /**
     * Copies every stored Item value except latitude and longitude. The date goes in URL-encoded
     * because Item.getDate encodes it, so a value "a b" is stored as "a+b".
     */
    private ContentValues getContentValues(Item item) {
        ContentValues values = new ContentValues();
        values.put(DATE, item.getDate());
        values.put(RSCP, item.getRscp());
        values.put(NETWORKTYPE, item.getNetworktype());
        values.put(OPERATOR, item.getOperator());
        values.put(CID, item.getCid());
        values.put(LAC, item.getLac());
        values.put(PSC, item.getPsc());
        values.put(IP1, item.getIdlePing1());
        values.put(IP2, item.getIdlePing2());
        values.put(IP3, item.getIdlePing3());
        values.put(IP4, item.getIdlePing4());
        values.put(IP5, item.getIdlePing5());
        values.put(AP1, item.getActivePing1());
        values.put(AP2, item.getActivePing2());
        values.put(AP3, item.getActivePing3());
        values.put(AP4, item.getActivePing4());
        values.put(AP5, item.getActivePing5());
        values.put(DL, item.getDl());
        values.put(UL, item.getUl());
        return values;
    }

    /**
     * The caller owns the returned cursor and must close it. Columns come back in CREATE order,
     * date first and upload last.
     */
    public Cursor getAllData() {
        String query = "SELECT * FROM " + DATABASE_TABLE + ";";

        return db.rawQuery(query, null);
    }

    public void deleteRow(Item oldData) {
        try {
            // Matches on the same encoded getDate text that getContentValues stored, so the
            // strings compare equal. Every row sharing that date is removed.
            String where = DATE + "='" + oldData.getDate() + "'";
            db.delete(DATABASE_TABLE, where, null);
        } catch (SQLException e) {
            Log.v("delete from table error", e.getMessage());      }
    }
    public void clear(){
        try{
            // Passes an empty where clause, so no row filter is applied.
            db.delete(DATABASE_TABLE, "", null);
        }
        catch(SQLException e){
            Log.v("Error when deleting from table", e.getMessage());
        }
    }

    private static class Helper extends SQLiteOpenHelper
    {
        /**
         * Raising this number makes the next open call onUpgrade, which drops the table and so
         * discards all stored rows.
         */
        private static final int DATABASE_VERSION = 8;

        private String createStatement = "";

        public Helper(Context context)
        {
            super(context, Data.DATABASE_TABLE, null, DATABASE_VERSION);

            StringBuffer cols = new StringBuffer();

            // Column types must line up with what getContentValues puts. Date and cid are TEXT;
            // the rest are INT.
            cols.append("CREATE TABLE ").append(DATABASE_TABLE).append(" (")
                    .append(DATE).append(" TEXT,")
                    .append(RSCP).append(" INT,")
                    .append(Data.NETWORKTYPE).append(" INT,")
                    .append(OPERATOR).append(" INT,")
                    .append(CID).append(" TEXT,")
                    .append(LAC).append(" INT,")
                    .append(PSC).append(" INT,")

                    .append(IP1).append(" INT,")
                    .append(IP2).append(" INT,")
                    .append(IP3).append(" INT,")
                    .append(IP4).append(" INT,")
                    .append(IP5).append(" INT,")

                    .append(AP1).append(" INT,")
                    .append(AP2).append(" INT,")
                    .append(AP3).append(" INT,")
                    .append(AP4).append(" INT,")
                    .append(AP5).append(" INT,")

                    .append(DL).append(" INT,")
                    .append(UL).append(" INT);");

            createStatement = cols.toString();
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
}
