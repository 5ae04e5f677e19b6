package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LifaDbHelperTest {

    @Test
    public void createsTheTablesWithTheStockTexts() {
        SQLiteDatabase db = new LifaDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        List<String> tables = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)) {
            while (c.moveToNext()) tables.add(c.getString(0));
        }
        for (String t : new String[]{"msg_in", "msg_out", "predef", "to_send", "shared_settings", "shared_settings_info"}) {
            assertTrue(t, tables.contains(t));
        }
        List<String> texts = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT value FROM predef ORDER BY _id", null)) {
            while (c.moveToNext()) texts.add(c.getString(0));
        }
        assertEquals(13, texts.size());
        assertEquals("LKW leer", texts.get(0));
        assertTrue(texts.contains("Tankinfo"));
        assertEquals("Komme zurück", texts.get(11));
    }

    @Test
    public void anUpdateKeepsTheStockTextsOnce() {
        SQLiteDatabase old = new LifaDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        old.setVersion(10); // as left by the app's previous version
        old.close();
        SQLiteDatabase db = new LifaDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        assertEquals(13, DatabaseUtils.queryNumEntries(db, "predef"));
    }
}
