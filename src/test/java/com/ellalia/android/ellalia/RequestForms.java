/*
 * Static steps for request tests, composed in the order a user takes them. seed and request build
 * the back end's JSON, and signInWithReferenceData signs in and writes the countries and languages
 * the forms list. homeCell, follow and firstRow move between screens, while choose, pick, type and
 * submitItem fill and submit forms. lastStored and members read back what the back end stored.
 * Everything works through Robolectric shadows on the main looper, with waits going through
 * BackendRule.idleUntil.
 */
package com.ellalia.android.ellalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellalia.android.ellalia.database.DatabaseHelper;
import com.ellalia.android.ellalia.home.HomeScreen;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import ae.ellalia.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The request tests' steps as a user takes them: screens followed, dialogs and pickers used. */
public final class RequestForms {

    /**
     * request sets each request's owner to this email, and lastStored asserts it.
     */
    public static final String EMAIL = "sara@example.com";
    public static final String PASSWORD = "secret1";
    /** The seed's customer, as a JSON member. */
    public static final String CUSTOMER = "'customers': [{'email': '" + EMAIL + "', 'plainPassword': '" + PASSWORD
            + "', 'firstname': 'Sara', 'lastname': 'Ali', 'verified': true}]";

    /** The back end's seed: the customer and these requests of one kind. */
    public static String seed(String kind, String... requests) {
        // For example, seed("training", request(1, "accepted", "'x': 1")) gives the customer plus
        // 'requests': {'training': [{'id': 1, ...}]}; no requests gives an empty array.
        return "{" + CUSTOMER + ", 'requests': {'" + kind + "': [" + String.join(",", requests) + "]}}";
    }

    public static String request(int id, String status, String fields) {
        // fields must be ready-made JSON members without braces, since they are appended after a
        // comma.
        return "{'id': " + id + ", 'owner': '" + EMAIL + "', 'status': '" + status + "', " + fields + "}";
    }

    /** Signs the customer in and stores countries and languages as the start screen does. */
    public static void signInWithReferenceData() {
        BackendRule.signIn(EMAIL, PASSWORD);
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Each row is table, _id, display name and code: two countries and four languages.
        String[][] rows = {{"countriesTable", "2", "Egypt", "20"}, {"countriesTable", "9", "United Arab Emirates", "971"},
                {"languagesTable", "1", "English", "en"}, {"languagesTable", "2", "Arabic", "ar"},
                {"languagesTable", "3", "German", "de"}, {"languagesTable", "6", "French", "fr"}};
        for (String[] r : rows) {
            boolean country = r[0].equals("countriesTable");
            ContentValues row = new ContentValues();
            row.put("_id", r[1]);
            // The two tables name their columns differently: countryName and country for
            // countries, name and code for languages.
            row.put(country ? "countryName" : "name", r[2]);
            row.put(country ? "country" : "code", r[3]);
            db.insert(r[0], null, row);
        }
    }

    /** Opens the home screen and taps its cell. */
    public static HomeScreen homeCell(int position) {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        GridView grid = (GridView) home.findViewById(R.id.homeGridView);
        // performItemClick needs the cell's view, taken from the adapter, and the position doubles
        // as the item id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        return home;
    }

    public static JSONObject lastStored(BackendRule backend, String kind) {
        List<JSONObject> stored = backend.server().requests(kind);
        // Takes the newest stored request of this kind and fails unless it belongs to the seeded
        // customer.
        assertEquals(EMAIL, stored.get(stored.size() - 1).optString("owner"));
        return stored.get(stored.size() - 1);
    }

    public static String members(JSONObject request, String... names) {
        StringBuilder joined = new StringBuilder();
        for (String name : names) {
            // Values are joined with single spaces, and an absent member is appended as "null";
            // members(r, "id", "status") might give "1 approved".
            joined.append(joined.length() > 0 ? " " : "").append(request.opt(name));
        }
        return joined.toString();
    }

    public static String text(View parent, int field) {
        return ((TextView) parent.findViewById(field)).getText().toString();
    }

    /** Starts the screen of this class that `from` started. */
    public static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent next;
        do {
            // Each call consumes started intents, skipping those without a component or for
            // another class; assertNotNull fails once the queue runs out.
            next = shadowOf(from).getNextStartedActivity();
            assertNotNull(screen.getSimpleName() + " not started", next);
        } while (next.getComponent() == null || !next.getComponent().getClassName().equals(screen.getName()));
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Clicks a field that opens a list and picks the entry with this text. */
    public static void choose(View field, String entry) {
        field.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(entry)) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        // Reached only when no list entry's text equals the requested one.
        throw new AssertionError(entry + " is not offered");
    }

    /** Clicks a date field and sets year, month, day, or a time field and sets hour, minute. */
    public static void pick(View field, int... values) {
        field.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog.updateDate takes a zero-based month, so callers pass values the way the
        // framework does.
        if (dialog instanceof DatePickerDialog) {
            ((DatePickerDialog) dialog).updateDate(values[0], values[1], values[2]);
        } else {
            ((TimePickerDialog) dialog).updateTime(values[0], values[1]);
        }
        // The positive button commits the value, then the wait lets the dialog finish dismissing
        // before the next step.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BackendRule.idleUntil(() -> !dialog.isShowing(), 1000);
    }

    public static void type(Activity form, int field, String text) {
        ((EditText) form.findViewById(field)).setText(text);
    }

    /** The screen's own menu item, as its action bar holds it. */
    public static MenuItem submitItem(Activity form, int id) {
        // Lets work posted to the main looper run for 100 ms before the action bar's menu is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((Toolbar) form.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(id);
    }

    /** Clicks a list button of a main screen; the started screen loads a list of count rows. */
    public static String firstRow(Activity main, int button, Class<? extends Activity> screen, int list, int count) {
        main.findViewById(button).performClick();
        Activity shown = follow(main, screen);
        ListView view = (ListView) shown.findViewById(list);
        // Waits until the list has an adapter or the screen is finishing, giving up after 5000.
        BackendRule.idleUntil(() -> view.getAdapter() != null || shown.isFinishing(), 5000);
        assertEquals(count, view.getAdapter().getCount());
        StringBuilder text = new StringBuilder();
        // Only the first row's visible text is collected.
        visibleText(view.getAdapter().getView(0, null, view), text);
        return text.toString();
    }

    public static void assertShows(String row, String... parts) {
        for (String part : parts) {
            assertTrue(row, row.contains(part));
        }
    }

    private static void visibleText(View view, StringBuilder text) {
        // An invisible or gone view is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // Each TextView's text is followed by " | ", so a row showing "A" and "B" gives "A | B
            // | ".
            text.append(((TextView) view).getText()).append(" | ");
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            visibleText(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
