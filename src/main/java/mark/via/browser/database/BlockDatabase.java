/*
 * Stores ad rules and user scripts in two SQLite tables of one database, opened for writing once
 * in the constructor and used by every method through db. Rules are found by title and scripts by
 * id or content, and no method here keeps titles or contents unique. Both list readers return rows
 * in id order, which AUTOINCREMENT makes the order of insertion. BrowserActivity and BrowserView
 * each open an instance, read one list and close it at once.
 */
package mark.via.browser.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import mark.via.browser.model.HostRule;
import mark.via.browser.model.Script;

/**
 * The user's ad rules and scripts. Open from construction until close().
 */
public class BlockDatabase extends SQLiteOpenHelper {
    /**
     * Every method goes through this one handle; isOpen reports whether close() has shut it.
     */
    private final SQLiteDatabase db;

    public BlockDatabase(Context context) {
        // The application context is passed, so the helper does not keep the activity that created
        // it.
        super(context.getApplicationContext(), "block.db", null, 1);
        // getWritableDatabase runs onCreate on first use, so both tables exist before any other
        // method runs.
        db = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE rules (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT)");
        db.execSQL("CREATE TABLE scripts (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, content TEXT, type INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public List<HostRule> getAllRules() {
        List<HostRule> rules = new ArrayList<>();
        // Columns are read by position in the projection: 0 is title and 1 is url.
        // Try-with-resources closes the cursor even if a read throws.
        try (Cursor cursor = db.query("rules", new String[]{"title", "url"}, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                HostRule rule = new HostRule();
                rule.setTitle(cursor.getString(0));
                rule.setUrl(cursor.getString(1));
                rules.add(rule);
            }
        }
        return rules;
    }

    /** With edit, the rule of that title gets the url; else, or when there is none, it is added. */
    public void saveRule(String title, String url, boolean edit) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", url);
        // With edit, every row of that title is updated, and the insert runs only when none
        // matched. Without edit, a title already present gets a second row.
        if (edit && db.update("rules", values, "title = ?", new String[]{title}) > 0) return;
        db.insert("rules", null, values);
    }

    /** The rule keeps its place in the list. */
    public void renameRule(String oldTitle, String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        // Every row titled oldTitle gets the new title, and its id stays the same; when none
        // matches, nothing changes.
        db.update("rules", values, "title = ?", new String[]{oldTitle});
    }

    public void deleteRule(String title) {
        // Removes every row with this title, duplicates included.
        db.delete("rules", "title = ?", new String[]{title});
    }

    public void deleteAllRules() {
        db.delete("rules", null, null);
    }

    public List<Script> getScripts() {
        List<Script> scripts = new ArrayList<>();
        // Positions follow the projection: 0 id, 1 title, 2 content, 3 type.
        try (Cursor cursor = db.query("scripts", new String[]{"id", "title", "content", "type"}, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                Script script = new Script();
                script.setId(cursor.getInt(0));
                script.setTitle(cursor.getString(1));
                script.setContent(cursor.getString(2));
                script.setType(cursor.getInt(3));
                scripts.add(script);
            }
        }
        return scripts;
    }

    /** Updates a stored script by its id; a new one is added and gets its id. */
    public void saveScript(Script script) {
        ContentValues values = new ContentValues();
        values.put("title", script.getTitle());
        values.put("content", script.getContent());
        values.put("type", script.getType());
        // An id of zero or less, or an id whose row is gone, falls through to insert. Example: id
        // 7 with row 7 present is updated in place; id 7 after row 7 was deleted is inserted again
        // under a new id.
        if (script.getId() > 0 && db.update("scripts", values, "id = ?", new String[]{String.valueOf(script.getId())}) > 0) return;
        // insert returns the new row id, or -1 if it fails, and that value becomes the script's
        // id.
        script.setId((int) db.insert("scripts", null, values));
    }

    public void deleteScript(String content) {
        // Removes every row whose content column equals the argument, so scripts with identical
        // content go together.
        db.delete("scripts", "content = ?", new String[]{content});
    }

    public void clearScripts() {
        db.delete("scripts", null, null);
    }
}
