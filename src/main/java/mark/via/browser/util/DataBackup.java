/*
 * Moves the user's data in two ways. The first is a clipboard share of one rule or one script,
 * made by buildShareText and taken back by takeSharedText. The second is a full backup of four
 * encoded fields. Export builds each field from the bookmarks file, the preferences or
 * BlockDatabase. Import takes two steps: restore only saves the backup text, and a later
 * checkPendingImport parses it, replaces the data and deletes the saved file. Shared rules and
 * scripts are stored only after the user confirms a dialog.
 */
package mark.via.browser.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import mark.via.browser.R;
import mark.via.browser.constants.Constants;
import mark.via.browser.database.BlockDatabase;
import mark.via.browser.model.HostRule;
import mark.via.browser.model.Script;
import mark.via.browser.preference.AppSettings;
import mark.via.browser.ui.widget.InputDialog;

/**
 * Backup and sharing of the user's data. Every field that leaves the device is encoded in
 * URL-safe Base64, so it holds no '&', '=', '+' or '%' and survives an unencoded form body.
 */
public final class DataBackup {
    /**
     * A clipboard text counts as a share only when it starts with this prefix.
     */
    private static final String SHARE_PREFIX = "mark.via.browser:";
    private static final String PENDING_IMPORT = "pending_import";

    public static String encode(String text) {
        // Without wrapping or padding, the output is a single line of letters, digits, '-' and
        // '_'. It contains no '.', which is why '.' can serve as the separator in share texts.
        return Base64.encodeToString(text.getBytes(Constants.UTF8_CHARSET), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static String decode(String text) {
        return new String(Base64.decode(text, Base64.URL_SAFE), Constants.UTF8_CHARSET);
    }

    /** A text that checkSharedRule and checkPendingScriptImport take back; "" when there is nothing to share. */
    public static String buildShareText(Context context, String title, String content) {
        if (title == null || content == null || title.isEmpty() || content.isEmpty()) return "";
        return SHARE_PREFIX + encode(title) + "." + encode(content);
    }

    /**
     * Title and content of a share text on the clipboard, which is then cleared; else null. A
     * script's content must itself be encoded.
     */
    private static String[] takeSharedText(Context context, boolean script) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        CharSequence text = clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).getText();
        if (text == null || !text.toString().startsWith(SHARE_PREFIX)) return null;
        // The share text must split into exactly two parts, title and content. A third part, or a
        // missing one, means the text is not treated as a share.
        String[] parts = text.toString().substring(SHARE_PREFIX.length()).split("\\.");
        try {
            if (parts.length != 2) return null;
            String[] shared = {decode(parts[0]), decode(parts[1])};
            // A script's content is decoded a second time only as a check, because scripts are
            // stored encoded. Both kinds of share need the first decode.
            if (script) decode(shared[1]);
            // The clipboard is cleared only after a successful decode, so the same share is not
            // offered again on the next check.
            clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
            return shared;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Offers a shared rule; on OK it is stored and handed to the listener. */
    public static void checkSharedRule(final Context context, final InputDialog.OnConfirmListener listener) {
        final String[] rule = takeSharedText(context, false);
        if (rule == null) return;
        AppUtils.showConfirmDialog(context, context.getString(R.string.aq), rule[0] + "\n\n" + rule[1], new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The rule is written only when the user presses OK, and the database is closed
                // before the listener runs.
                BlockDatabase database = new BlockDatabase(context);
                database.saveRule(rule[0], rule[1], false);
                database.close();
                listener.onConfirm(rule[0], rule[1], null);
            }
        });
    }

    /** Offers a shared script (its content as stored, encoded); on OK it is stored and handed to the listener. */
    public static void checkPendingScriptImport(final Context context, final InputDialog.OnConfirmListener listener) {
        final String[] shared = takeSharedText(context, true);
        if (shared == null) return;
        AppUtils.showConfirmDialog(context, context.getString(R.string.ar), shared[0] + "\n\n" + decode(shared[1]), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Script script = new Script();
                script.setTitle(shared[0]);
                script.setContent(shared[1]);
                BlockDatabase database = new BlockDatabase(context);
                database.saveScript(script);
                database.close();
                listener.onConfirm(shared[0], shared[1], null);
            }
        });
    }

    private static String readFile(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            // The loop stops when read returns -1. Converting all the bytes at once keeps a
            // multi-byte UTF-8 character intact even when it is split across two chunks.
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), Constants.UTF8_CHARSET);
    }

    public static String getBookmarks(Context context) {
        try {
            return encode(readFile(FileUtils.getBookmarksFile(context)));
        } catch (IOException e) {
            // A missing or unreadable bookmarks file still yields a field, an encoded empty
            // string, so the backup always holds all four fields.
            return encode("");
        }
    }

    /** Every setting but the account. */
    public static String getSettings(Context context) {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, ?> entry : AppSettings.getInstance(context).getPreferences().getAll().entrySet()) {
                // Account keys are left out here, and checkPendingImport keeps them too, so a
                // restore never touches the account.
                if (!entry.getKey().startsWith(AppSettings.ACCOUNT_PREFIX)) json.put(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encode(json.toString());
    }

    public static String getAdRules(Context context) {
        JSONArray rules = new JSONArray();
        BlockDatabase database = new BlockDatabase(context);
        for (HostRule rule : database.getAllRules()) {
            // Each rule is saved as a pair [title, url], and checkPendingImport reads it back by
            // the same positions.
            rules.put(new JSONArray().put(rule.getTitle()).put(rule.getUrl()));
        }
        database.close();
        return encode(rules.toString());
    }

    /** The scripts. */
    public static String getOther(Context context) {
        JSONArray scripts = new JSONArray();
        BlockDatabase database = new BlockDatabase(context);
        for (Script script : database.getScripts()) {
            // Each script is saved as [title, content, type], with its content still encoded as it
            // is stored.
            scripts.put(new JSONArray().put(script.getTitle()).put(script.getContent()).put(script.getType()));
        }
        database.close();
        return encode(scripts.toString());
    }

    /** Keeps a downloaded backup ("bookmark=…&settings=…&adrules=…&other=…") until checkPendingImport. */
    public static void restore(Context context, String backup) {
        FileUtils.writeStringToFile(backup, new File(context.getFilesDir(), PENDING_IMPORT));
    }

    /** Applies a pending import: bookmarks, settings, rules and scripts become the backup's. */
    public static void checkPendingImport(Context context) {
        File file = new File(context.getFilesDir(), PENDING_IMPORT);
        if (!file.exists()) return;
        try {
            Map<String, String> fields = new HashMap<>();
            // The fields are split on '&' and then on the first '=', so a field without '=' maps
            // to "". If a key appears twice, the later value wins.
            for (String field : readFile(file).trim().split("&")) {
                String[] pair = field.split("=", 2);
                fields.put(pair[0], pair.length > 1 ? pair[1] : "");
            }
            // All three JSON fields are parsed and the bookmarks are decoded before anything is
            // written, so a malformed field ends the import with the current data unchanged.
            JSONObject settings = new JSONObject(decode(fields.get("settings")));
            JSONArray rules = new JSONArray(decode(fields.get("adrules")));
            JSONArray scripts = new JSONArray(decode(fields.get("other")));
            FileUtils.writeStringToFile(decode(fields.get("bookmark")), FileUtils.getBookmarksFile(context));

            SharedPreferences prefs = AppSettings.getInstance(context).getPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            // Removing every non-account key and then putting the backup's values, all in one
            // commit, leaves exactly the backup's settings plus the account.
            for (String key : prefs.getAll().keySet()) {
                if (!key.startsWith(AppSettings.ACCOUNT_PREFIX)) editor.remove(key);
            }
            for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = settings.get(key);
                // Booleans and ints keep their types, and any other value is stored in its string
                // form.
                if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
                else if (value instanceof Integer) editor.putInt(key, (Integer) value);
                else editor.putString(key, String.valueOf(value));
            }
            editor.commit();

            BlockDatabase database = new BlockDatabase(context);
            // Rules and scripts are cleared before the backup's entries are saved, so they replace
            // what was there rather than add to it.
            database.deleteAllRules();
            for (int i = 0; i < rules.length(); i++) {
                database.saveRule(rules.getJSONArray(i).getString(0), rules.getJSONArray(i).getString(1), false);
            }
            database.clearScripts();
            for (int i = 0; i < scripts.length(); i++) {
                Script script = new Script();
                script.setTitle(scripts.getJSONArray(i).getString(0));
                script.setContent(scripts.getJSONArray(i).getString(1));
                script.setType(scripts.getJSONArray(i).getInt(2));
                database.saveScript(script);
            }
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The saved backup is deleted whether the import succeeded or failed, so a bad backup
            // is not tried again on the next check.
            file.delete();
        }
    }
}
