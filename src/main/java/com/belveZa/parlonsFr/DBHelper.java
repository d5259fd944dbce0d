/*
 * Provides read access to a lesson database that ships as an app asset. On construction, if no
 * file exists at the app's database path under DATABASE_NAME, the asset of that name is copied
 * there in 1024-byte blocks, and any partial file is deleted if the copy fails. onCreate and
 * onUpgrade do nothing, so the schema comes only from the copied file. getList and getLesson each
 * open the database, turn query rows into JSON and close it again before returning.
 */
package com.belveZa.parlonsFr;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The database file is shipped in the assets and copied on first use.
 */
public class DBHelper extends SQLiteOpenHelper {
  /**
   * Passed to the superclass as the schema version; since onUpgrade is empty, raising it changes
   * no tables.
   */
  public static final int DATABASE_VERSION = 1;
  public static final String DATABASE_NAME = "talk_Fr.db";

  private String TAG = "DBHelper";
  /**
   * Copy chunk size in bytes; an asset of 2500 bytes is copied as blocks of 1024, 1024 and 452.
   */
  private static int buffer_size = 1024;
  /**
   * Running totals used only by the copy loop's logging; the constructor resets both before a
   * copy.
   */
  private int bytes_copied = 0;
  private int blocks_copied = 0;

  private String DB_PATH;

  /**
   * Holds the database last opened by getList or getLesson so that close() can close it as well.
   */
  private SQLiteDatabase db;
  private Context mContext;

  public DBHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
    this.mContext = context;

    // checkDataBase also creates a missing parent directory, which the FileOutputStream in
    // copyDataBase needs in order to create the file.
    if(!checkDataBase() ) {
      bytes_copied = 0;
      blocks_copied = 0;
      createDataBase();
    }
  }

  /**
   * Rechecks existence itself, so calling it when the file is already present does nothing.
   */
  public void createDataBase() {
    boolean dbExist = checkDataBase();

    if(!dbExist) {
      try {
        copyDataBase();
      } catch(IOException e) {
        // remove the partially copied file
        File dbfile = new File(mContext.getDatabasePath(DATABASE_NAME).getPath());
        if (dbfile.exists()) {
          dbfile.delete();
        }
        e.printStackTrace();
        // The unchecked exception makes the constructor fail, so no helper is returned after a
        // failed copy.
        throw new RuntimeException("Error copying database (see stack-trace above)");
      }
    }
  }

  /*******************************************************************
   * Check if the database already exists to avoid re creating it;
   * creates the parent folder when missing
   *******************************************************************/
  private boolean checkDataBase() {
    // Only existence is tested, not size or contents.
    File dbFile = new File(mContext.getDatabasePath(DATABASE_NAME).getPath());

    if (dbFile.exists()) {
      return true;
    }

    File parent = dbFile.getParentFile();
    if (! parent.exists()) {
      parent.mkdirs();
    }

    return false;
  }

  private void copyDataBase() throws IOException {
    // The asset must be shipped under exactly DATABASE_NAME; if it is absent, open throws
    // IOException before any output file is created.
    InputStream myInput = mContext.getAssets().open(DATABASE_NAME);

    // Get path where database lives
    File data = new File(mContext.getDatabasePath(DATABASE_NAME).toString());

    OutputStream myOutput = null;
    try {
      myOutput = new FileOutputStream(data);

      // transfer bytes from the input file to the output file
      byte[] buffer = new byte[buffer_size];
      int length;
      // read returns -1 at end of stream, which ends the loop.
      while ((length = myInput.read(buffer)) > 0) {
        blocks_copied++;
        Log.d(TAG,"Ateempting copy of block " + String.valueOf(blocks_copied) + " which has " + String.valueOf(length) + " bytes.");
        myOutput.write(buffer, 0, length);
        bytes_copied += length;
      }
      myOutput.flush();
    } finally {
      // Close the streams, also when the copy failed
      if (myOutput != null) {
        myOutput.close();
      }
      // The input is opened before the try, so it is closed here only if opening succeeded, and it
      // is closed even when a write threw.
      myInput.close();
    }
  }

  /**
   * Empty because the tables come from the copied asset rather than from SQL run here.
   */
  @Override
  public void onCreate(SQLiteDatabase db) {

  }

  @Override
  public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

  }

  /**
   * Closes the database kept in the field, then lets the superclass close its own reference.
   */
  @Override
  public synchronized void close() {
    if(db != null) {
      db.close();
    }

    super.close();
  }

  @Override
  public void onConfigure(SQLiteDatabase db){
    super.onConfigure(db);
  }

  @Override
  public void onOpen(SQLiteDatabase db) {
    super.onOpen(db);
  }

  /**
   * Returns one JSON object per lesson row with keys id, title_fr and title_en, in the order the
   * query yields them; for example, two rows give [{"id":1,...},{"id":2,...}], and an empty table
   * gives an empty array.
   */
  public JSONArray getList() {
    db = getReadableDatabase();
    JSONArray result = new JSONArray();

    String query = "SELECT id, title_fr, title_en FROM lessons";

    Cursor cursor = db.rawQuery(query, null);
    cursor.moveToFirst();

    // Needed because an empty cursor has no first row to read from.
    if (cursor.getCount() > 0) {
      do {
        JSONObject row = new JSONObject();

        try {
          row.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
          row.put("title_fr", cursor.getString(cursor.getColumnIndexOrThrow("title_fr")));
          row.put("title_en", cursor.getString(cursor.getColumnIndexOrThrow("title_en")));
          result.put(row);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      } while (cursor.moveToNext());
    }

    cursor.close();
    // Closing here means each call reopens the database through getReadableDatabase.
    db.close();

    return result;
  }

  /**
   * The id is bound as a string argument. Only the first matching row is read, and an unknown id
   * returns an empty JSONObject.
   */
  public JSONObject getLesson(int id) {
    db = getReadableDatabase();
    JSONObject result = new JSONObject();

    String query = "SELECT text_fr, text_en, folder, item FROM lessons WHERE id = ?";

    Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(id)});
    cursor.moveToFirst();

    if (cursor.getCount() > 0) {
      try {
        result.put("text_fr", cursor.getString(cursor.getColumnIndexOrThrow("text_fr")));
        result.put("text_en", cursor.getString(cursor.getColumnIndexOrThrow("text_en")));
        result.put("folder", cursor.getInt(cursor.getColumnIndexOrThrow("folder")));
        result.put("item", cursor.getInt(cursor.getColumnIndexOrThrow("item")));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    cursor.close();
    db.close();

    return result;
  }
}
