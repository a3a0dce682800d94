package ke.co.kramservice.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Local store of the location lists that splash fetches: counties, their constituencies and their
 * wards. Screens read the names for their spinners and turn a chosen name back into its id.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "mservice.db";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE county (county_id TEXT, county_name TEXT)");
        db.execSQL("CREATE TABLE constituency (district_id TEXT, county_id TEXT, district_name TEXT)");
        db.execSQL("CREATE TABLE ward (taxarea_id TEXT, district_id TEXT, taxarea_name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS county");
        db.execSQL("DROP TABLE IF EXISTS constituency");
        db.execSQL("DROP TABLE IF EXISTS ward");
        onCreate(db);
    }

    public void insertCounty(String countyId, String countyName) {
        ContentValues values = new ContentValues();
        values.put("county_id", countyId);
        values.put("county_name", countyName);
        getWritableDatabase().insert("county", null, values);
    }

    public void insertConstituency(String districtId, String countyId, String districtName) {
        ContentValues values = new ContentValues();
        values.put("district_id", districtId);
        values.put("county_id", countyId);
        values.put("district_name", districtName);
        getWritableDatabase().insert("constituency", null, values);
    }

    public void insertWard(String taxareaId, String districtId, String taxareaName) {
        ContentValues values = new ContentValues();
        values.put("taxarea_id", taxareaId);
        values.put("district_id", districtId);
        values.put("taxarea_name", taxareaName);
        getWritableDatabase().insert("ward", null, values);
    }

    /** Names of all counties. */
    public List<String> getAllCounties() {
        return names("SELECT county_name FROM county", null);
    }

    /** Names of all constituencies. */
    public List<String> getCountyConstituencies() {
        return names("SELECT district_name FROM constituency", null);
    }

    /** Names of all wards. */
    public List<String> getConstituencyWards() {
        return names("SELECT taxarea_name FROM ward", null);
    }

    /** Names of the constituencies of the county with this name. */
    public List<String> getSelectedCountyConstituencies(String countyName) {
        return names("SELECT constituency.district_name FROM constituency"
                + " JOIN county ON constituency.county_id = county.county_id"
                + " WHERE county.county_name = ?", new String[]{countyName});
    }

    /** Names of the wards of the constituency with this name. */
    public List<String> getSelectedConstituencyWards(String constituencyName) {
        return names("SELECT ward.taxarea_name FROM ward"
                + " JOIN constituency ON ward.district_id = constituency.district_id"
                + " WHERE constituency.district_name = ?", new String[]{constituencyName});
    }

    /** The county_id of the county with this name, or "" when there is none. */
    public String searchCountyId(String countyName) {
        return id("SELECT county_id FROM county WHERE county_name = ?", countyName);
    }

    /** The district_id of the constituency with this name, or "" when there is none. */
    public String searchConstituencyId(String constituencyName) {
        return id("SELECT district_id FROM constituency WHERE district_name = ?", constituencyName);
    }

    /** The taxarea_id of the ward with this name, or "" when there is none. */
    public String searchWardId(String wardName) {
        return id("SELECT taxarea_id FROM ward WHERE taxarea_name = ?", wardName);
    }

    private List<String> names(String sql, String[] args) {
        List<String> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        while (cursor.moveToNext()) {
            list.add(cursor.getString(0));
        }
        cursor.close();
        return list;
    }

    private String id(String sql, String name) {
        List<String> ids = names(sql, new String[]{name});
        return ids.isEmpty() ? "" : ids.get(0);
    }
}
