/*
 * Drives the rule and script pages through their own views: the R.id.dy button opens an editor
 * that fill completes, rows are read back from the list adapter, and a long press opens a popup
 * whose items 1, 2 and 3 view, delete and copy an entry. Keeping is proven by opening the page
 * again after the earlier one has been paused and stopped, and for rules by reading BlockDatabase
 * directly. Text shared through DataBackup is offered from the clipboard when a page opens.
 */
package mark.via.browser;

import static mark.via.browser.TestUtil.click;
import static mark.via.browser.TestUtil.dialog;
import static mark.via.browser.TestUtil.drain;
import static mark.via.browser.TestUtil.fill;
import static mark.via.browser.TestUtil.popupItem;
import static mark.via.browser.TestUtil.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import mark.via.browser.database.BlockDatabase;
import mark.via.browser.model.HostRule;
import mark.via.browser.model.Script;
import mark.via.browser.ui.setting.BlockSettings;
import mark.via.browser.ui.setting.ScriptSettings;
import mark.via.browser.util.DataBackup;

/** Ad rules and scripts are added, edited, viewed, shared, deleted, cleared, imported and kept. */
@RunWith(RobolectricTestRunner.class)
public class RulesAndScriptsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

    /** Opens the page; a page opened before is paused first, as leaving it does. */
    private static <T extends Activity> T open(Class<T> type, ActivityController<?>... before) {
        // drain then runs the work those callbacks queued, so the page built below starts only
        // after it.
        for (ActivityController<?> controller : before) controller.pause().stop();
        drain();
        return Robolectric.buildActivity(type).setup().get();
    }

    /** The rows of the page: title, then subtitle. */
    private static List<String> rows(Activity page) {
        ListView list = page.findViewById(R.id.e2);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build each row anew; the R.id.eu and R.id.ev
            // texts are joined as "title | subtitle", the same form stored() uses, so the two
            // lists compare directly.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.eu)).getText() + " | " + ((TextView) row.findViewById(R.id.ev)).getText());
        }
        return rows;
    }

    private static void longPress(Activity page, int position) {
        ListView list = page.findViewById(R.id.e2);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
    }

    private static List<String> stored(Context context) {
        BlockDatabase database = new BlockDatabase(context);
        List<String> rules = new ArrayList<>();
        for (HostRule rule : database.getAllRules()) rules.add(rule.getTitle() + " | " + rule.getUrl());
        database.close();
        return rules;
    }

    /**
     * With no rules, the R.id.dz panel shows the d4 and dk texts, and clicking R.id.e1 opens the
     * rules page URL.
     */
    @Test
    public void emptyRulesPageShowsItsPanelAndGetRulesOpensThePage() {
        BlockSettings page = open(BlockSettings.class);
        assertEquals(View.VISIBLE, page.findViewById(R.id.dz).getVisibility());
        assertEquals(app.getString(R.string.d4), ((TextView) page.findViewById(R.id.e0)).getText().toString());
        assertEquals(app.getString(R.string.dk), ((TextView) page.findViewById(R.id.e1)).getText().toString());
        page.findViewById(R.id.e1).performClick();
        assertEquals("http://browser.example/rules.html", shadowOf(page).getNextStartedActivity().getDataString());
    }

    @Test
    public void rulesAreAddedEditedViewedCopiedDeletedAndCleared() {
        ActivityController<BlockSettings> controller = Robolectric.buildActivity(BlockSettings.class).setup();
        BlockSettings page = controller.get();
        page.findViewById(R.id.dy).performClick();
        fill("Banners", "ads.example.com");
        page.findViewById(R.id.dy).performClick();
        fill("Trackers", "track.example.com");
        ListView list = page.findViewById(R.id.e2);
        // Clicking row 0 reopens the editor on the first rule, and the edited rule keeps first
        // place.
        list.performItemClick(null, 0, 0);
        fill("Big banners", "banners.example.com");
        assertEquals(List.of("Big banners | banners.example.com", "Trackers | track.example.com"), rows(page));

        page = open(BlockSettings.class, controller);
        assertEquals(List.of("Big banners | banners.example.com", "Trackers | track.example.com"), rows(page));
        assertEquals(rows(page), stored(app));

        // Row 1 is Trackers: popup item 1 shows its address in a dialog, item 3 copies its share
        // text, and item 2 deletes it once R.id.ez confirms.
        longPress(page, 1);
        popupItem(1).performClick();
        assertEquals("track.example.com", text(dialog(), R.id.en));
        longPress(page, 1);
        popupItem(3).performClick();
        assertEquals(DataBackup.buildShareText(app, "Trackers", "track.example.com"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        longPress(page, 1);
        popupItem(2).performClick();
        click(dialog(), R.id.ez);
        assertEquals(List.of("Big banners | banners.example.com"), rows(page));
        // R.id.dx clears every rule once confirmed, and the empty panel comes back.
        page.findViewById(R.id.dx).performClick();
        click(dialog(), R.id.ez);
        assertEquals(View.VISIBLE, page.findViewById(R.id.dz).getVisibility());
        drain();
        assertEquals(List.of(), stored(app));
    }

    /**
     * Emptying a field while editing removes the rule from both the list and the database, rather
     * than saving it with an empty value.
     */
    @Test
    public void emptyingAFieldOfTheEditDeletesTheRule() {
        BlockSettings page = open(BlockSettings.class);
        page.findViewById(R.id.dy).performClick();
        fill("Banners", "ads.example.com");
        ((ListView) page.findViewById(R.id.e2)).performItemClick(null, 0, 0);
        fill("Banners", "");
        drain();
        assertEquals(List.of(), rows(page));
        assertEquals(List.of(), stored(app));
    }

    /**
     * A script with no title is not added. Content is stored encoded and shown decoded, and a type
     * 1 script saved straight to the database also appears, but copies as a link text instead of
     * the share text.
     */
    @Test
    public void scriptsAreStoredEncodedShownViewedSharedCopiedAndKept() {
        ActivityController<ScriptSettings> controller = Robolectric.buildActivity(ScriptSettings.class).setup();
        ScriptSettings page = controller.get();
        page.findViewById(R.id.dy).performClick();
        fill("Dark", "document.body.style.background='#000'");
        page.findViewById(R.id.dy).performClick();
        fill("", "alert(1)");
        assertEquals(List.of("Dark | document.body.style.background='#000'"), rows(page));
        drain();
        BlockDatabase database = new BlockDatabase(app);
        // Saved directly rather than through the page, with encoded content like the page stores;
        // saveScript gives it the id checked below.
        Script linked = new Script();
        linked.setTitle("*");
        linked.setContent(DataBackup.encode("x()"));
        linked.setType(1);
        database.saveScript(linked);
        assertEquals(DataBackup.encode("document.body.style.background='#000'"), database.getScripts().get(0).getContent());
        database.close();

        page = open(ScriptSettings.class, controller);
        assertEquals(2, rows(page).size());
        longPress(page, 0);
        popupItem(1).performClick();
        // R.id.f1 in the view dialog starts an intent that wraps another in EXTRA_INTENT, and the
        // inner one carries the decoded script.
        click(dialog(), R.id.f1);
        Intent share = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("document.body.style.background='#000'", share.getStringExtra(Intent.EXTRA_TEXT));
        longPress(page, 0);
        popupItem(3).performClick();
        assertEquals(DataBackup.buildShareText(app, "Dark", DataBackup.encode("document.body.style.background='#000'")),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        longPress(page, 1);
        popupItem(3).performClick();
        // Copying the type 1 row yields R.string.h0 filled with R.string.b0, the script's id in
        // parentheses and a trailing space, and the addon page URL.
        assertEquals(app.getString(R.string.h0, app.getString(R.string.b0) + " (" + linked.getId() + ") ", "http://browser.example/addon/"),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ((ListView) page.findViewById(R.id.e2)).performItemClick(null, 0, 0);
        // Editing row 0 and reopening the page shows the new title and content first.
        fill("Darker", "dark()");
        page = open(ScriptSettings.class, controller);
        assertEquals("Darker | dark()", rows(page).get(0));
    }

    /**
     * A share text on the clipboard is offered in a dialog when the rules page opens, and
     * confirming with R.id.ez puts it into the list and the database; opening the page again with
     * the same clip shows no new dialog.
     */
    @Test
    public void sharedRulesAndScriptsOnTheClipboardAreOfferedOnce() {
        clipboard.setPrimaryClip(ClipData.newPlainText("", DataBackup.buildShareText(app, "Popups", "pop.example.com")));
        ActivityController<BlockSettings> rules = Robolectric.buildActivity(BlockSettings.class).setup();
        click(dialog(), R.id.ez);
        assertEquals(List.of("Popups | pop.example.com"), rows(rules.get()));
        assertEquals(List.of("Popups | pop.example.com"), stored(app));
        Dialog offered = dialog();
        open(BlockSettings.class, rules);
        // dialog() gives the latest dialog, so getting the same one back means none was shown on
        // reopening.
        assertSame("not offered twice", offered, dialog());

        // Scripts are shared with encoded content, and the row shows it decoded as zoom().
        clipboard.setPrimaryClip(ClipData.newPlainText("", DataBackup.buildShareText(app, "Big text", DataBackup.encode("zoom()"))));
        ScriptSettings scripts = open(ScriptSettings.class);
        click(dialog(), R.id.ez);
        assertEquals(List.of("Big text | zoom()"), rows(scripts));
        drain();
        assertEquals(List.of("Big text | zoom()"), rows(open(ScriptSettings.class)));
    }

    /**
     * Text that is not a share text raises no dialog on either page and stays on the clipboard
     * unchanged.
     */
    @Test
    public void otherClipboardTextIsIgnored() {
        clipboard.setPrimaryClip(ClipData.newPlainText("", "just some words"));
        Dialog before = dialog();
        open(BlockSettings.class);
        open(ScriptSettings.class);
        assertSame(before, dialog());
        assertEquals("just some words", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void encodingKeepsNonAsciiText() {
        String text = "广告 — Werbung ✓ & = + %";
        String encoded = DataBackup.encode(text);
        // The encoded form holds only letters, digits, '_' and '-', so '&', '=', '+' and '%' in
        // the input never appear in it, and decode restores the input exactly, non-ASCII included.
        assertTrue(encoded.matches("[A-Za-z0-9_-]*"));
        assertEquals(text, DataBackup.decode(encoded));
        assertNotSame("", DataBackup.buildShareText(app, "a", "b"));
        // An empty title gives an empty share text.
        assertEquals("", DataBackup.buildShareText(app, "", "b"));
    }
}
