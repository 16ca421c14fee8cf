/*
 * Exercises the interpreter request screens against a BackendRule seeded with one New, one
 * Rejected and one Approved interpreter request. The form tests fill the event fields and the
 * repeatable event rows, submit, and read the stored JSON back with lastStored. The list tests
 * open each status list from the main screen through firstRow. Later tests cover field caps,
 * rotation, an offline return to the main screen, and a rotation while a load is running; the
 * loaded rows live in static lists on STApplication.
 */
package com.ellalia.android.ellalia.interpreter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ellalia.android.ellalia.AppPreferences;
import com.ellalia.android.ellalia.BackendRule;
import com.ellalia.android.ellalia.STApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ae.ellalia.android.R;

import static com.ellalia.android.ellalia.RequestForms.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InterpreterRequestsTest {

    /**
     * One request per status, so each list in followInterpreterRequests holds exactly one row.
     */
    @Rule
    public BackendRule backend = new BackendRule(seed("interpreter",
            request(11, "New", "'country': '2', 'created_at': '2026-03-01T10:00:00+0000'"),
            request(12, "Rejected", "'country': '9', 'created_at': '2026-03-02T10:00:00+0000'"),
            request(13, "Approved", "'country': '2', 'offered_amount': 1500, 'created_at': '2026-03-03T10:00:00+0000'")));

    @Before
    public void signIn() {
        signInWithReferenceData();
    }

    @Test
    public void requestInterpreters() throws Exception {
        InterpreterMainScreenActivity main = follow(homeCell(0), InterpreterMainScreenActivity.class);
        main.findViewById(R.id.interpreterRequest).performClick();
        RequestInterpreterActivity form = follow(main, RequestInterpreterActivity.class);
        MenuItem submit = submitItem(form, R.id.action_submit);

        choose(form.findViewById(R.id.typeOfTheEvent), "Conference");
        choose(form.findViewById(R.id.technicalityOfTheEvent), "Medical");
        choose(form.findViewById(R.id.typeOfInterpretingRequired), "Simultaneous");
        choose(form.findViewById(R.id.country_interpreter), "United Arab Emirates");
        type(form, R.id.address_interpreter, "Hall 2, Dubai");
        LinearLayout rows = (LinearLayout) form.findViewById(R.id.interpreterLayout);
        // Child 0 of the layout is not an event row; the first event row is child 1, and added
        // rows follow it.
        View first = rows.getChildAt(1);
        pick(first.findViewById(R.id.interpreterDateFrom), 2027, 2, 5);
        pick(first.findViewById(R.id.interpreterDateTo), 2027, 2, 6);
        pick(first.findViewById(R.id.interpreterTimeFrom), 9, 30);
        pick(first.findViewById(R.id.interpreterTimeTo), 14, 5);
        choose(first.findViewById(R.id.languageFrom), "English");
        choose(first.findViewById(R.id.languageTo), "French");
        // All required fields except the interpreter count are set at this point, so submit is
        // enabled only once that count is typed.
        assertFalse(submit.isEnabled());
        type(form, R.id.numberOfInterpreter, "2");
        assertTrue(submit.isEnabled());
        // Turning on sound and equipment makes speakers, microphones and headsets required, so
        // submit is disabled again until all three are typed.
        form.findViewById(R.id.soundSwitch).performClick();
        form.findViewById(R.id.equipmentSwitch).performClick();
        type(form, R.id.numberOfSpeakers, "4");
        type(form, R.id.numberOfMicrophones, "12");
        assertFalse(submit.isEnabled());
        type(form, R.id.numberOfHeadsets, "150");
        assertTrue(submit.isEnabled());

        // A second row (the first's copy) to German, a third (the second's copy) to Arabic, then
        // the second removed.
        first.findViewById(R.id.plusBtn).performClick();
        // The plus button created this row as a copy of the first one, so only its target language
        // needs choosing; pressing plus on it makes the next copy from this row.
        choose(rows.getChildAt(2).findViewById(R.id.languageTo), "German");
        rows.getChildAt(2).findViewById(R.id.plusBtn).performClick();
        choose(rows.getChildAt(3).findViewById(R.id.languageTo), "Arabic");
        // Pressing plus on a row that already has a follower removes that row, so the German row
        // goes and the Arabic row becomes the second event.
        rows.getChildAt(2).findViewById(R.id.plusBtn).performClick();
        shadowOf(form).clickMenuItem(R.id.action_submit);

        BackendRule.idleUntil(form::isFinishing, 5000);
        JSONObject sent = lastStored(backend, "interpreter");
        // The country name is sent as id 9, hasSoundSystem is true after the sound switch was
        // turned on, and a new request carries the status New.
        assertEquals("Conference Medical Simultaneous 9 Hall 2, Dubai true 4 12 150 New", members(sent, "eventType",
                "eventTech", "interpretingType", "country", "address", "hasSoundSystem", "numSpeakers", "numMicrophones",
                "numHeadsets", "status"));
        JSONArray events = sent.getJSONArray("events");
        assertEquals(2, events.length());
        // The first event holds the count typed into the form, English and French as ids 1 and 6,
        // and zero-padded 24-hour times.
        assertEquals("2 1 6 2027-03-05 2027-03-06 09:30 14:05", members(events.getJSONObject(0), "countInterpreters",
                "languageFrom", "languageTo", "eventDateFrom", "eventDateTo", "eventTimeFrom", "eventTimeTo"));
        // The second event is the Arabic copy: English id 1 to Arabic id 2.
        assertEquals("1 2", members(events.getJSONObject(1), "languageFrom", "languageTo"));
    }

    @Test
    public void followInterpreterRequests() {
        InterpreterMainScreenActivity main = Robolectric.buildActivity(InterpreterMainScreenActivity.class).setup().get();
        int[] buttons = {R.id.interpreterInProgress, R.id.interpreterRejectedRequests, R.id.interpreterApprovedRequests};
        String[][] expected = {{"#11", "Egypt", "01/03/2026"}, {"#12", "United Arab Emirates", "02/03/2026"},
                {"#13", "Egypt", "03/03/2026", "1500"}};
        for (int i = 0; i < buttons.length; i++) {
            String row = firstRow(main, buttons[i], InterpreterViewActivity.class, R.id.inProgressInterpreterResultsListView, 1);
            assertShows(row, expected[i]);
            // Only the approved row shows the offered amount label.
            assertEquals(row, i == 2, row.contains(main.getString(R.string.offer_amount)));
        }
    }

    @Test
    public void countsAreCappedAndAnIncompleteRowAddsNone() {
        RequestInterpreterActivity form = Robolectric.buildActivity(RequestInterpreterActivity.class).setup().get();
        form.findViewById(R.id.soundSwitch).performClick();
        form.findViewById(R.id.equipmentSwitch).performClick();
        int[] fields = {R.id.numberOfInterpreter, R.id.numberOfSpeakers, R.id.numberOfMicrophones, R.id.numberOfHeadsets};
        // The caps are 20 interpreters, 20 speakers, 100 microphones and 3000 headsets, and a
        // keystroke that would pass a cap is dropped; typing 215 keeps only 2.
        String[][] typedShown = {{"20", "20"}, {"21", "2"}, {"20", "20"}, {"215", "2"}, {"100", "100"}, {"101", "10"},
                {"3000", "3000"}, {"3001", "300"}};
        for (int i = 0; i < typedShown.length; i++) {
            type(form, fields[i / 2], typedShown[i][0]);
            assertEquals(typedShown[i][1], text(form.getWindow().getDecorView(), fields[i / 2]));
        }

        // A row is added only after a complete one, and a refused add leaves the row as it is.
        for (int field : new int[]{R.id.interpreterDateFrom, R.id.interpreterDateTo, R.id.interpreterTimeFrom,
                R.id.interpreterTimeTo, R.id.languageFrom, R.id.languageTo}) {
            // form.findViewById returns the first row's fields, and any text makes them count as
            // filled for the add check.
            type(form, field, "x");
        }
        LinearLayout rows = (LinearLayout) form.findViewById(R.id.interpreterLayout);
        form.findViewById(R.id.plusBtn).performClick();
        // Counted after the first add succeeded, so the refused add below must leave this number
        // unchanged.
        int children = rows.getChildCount();
        View second = rows.getChildAt(2);
        ((EditText) second.findViewById(R.id.numberOfInterpreter)).setText("");
        // With the second row's interpreter count cleared just above, that row is incomplete, so
        // its plus is refused with a toast.
        second.findViewById(R.id.plusBtn).performClick();
        assertEquals(form.getString(R.string.insert_data), ShadowToast.getTextOfLatestToast());
        assertEquals(children, rows.getChildCount());
        // The refused add does not fill the cleared field back in.
        assertEquals("", text(second, R.id.numberOfInterpreter));
    }

    @Test
    public void inArabicANoonEventIsSent() throws Exception {
        new AppPreferences(RuntimeEnvironment.getApplication()).setLocalLanguage("ar");
        ((STApplication) RuntimeEnvironment.getApplication()).onCreate(); // the next start applies it
        RequestInterpreterActivity form = Robolectric.buildActivity(RequestInterpreterActivity.class).setup().get();
        int[] fields = {R.id.typeOfTheEvent, R.id.technicalityOfTheEvent, R.id.typeOfInterpretingRequired,
                R.id.country_interpreter, R.id.languageFrom, R.id.languageTo};
        int[] entries = {R.string.conference, R.string.medical, R.string.simultaneous, R.string.emirates,
                R.string.english, R.string.french};
        for (int i = 0; i < fields.length; i++) {
            choose(form.findViewById(fields[i]), form.getString(entries[i]));
        }
        type(form, R.id.address_interpreter, "Hall 2, Dubai");
        type(form, R.id.numberOfInterpreter, "2");
        pick(form.findViewById(R.id.interpreterDateFrom), 2027, 2, 5);
        pick(form.findViewById(R.id.interpreterDateTo), 2027, 2, 5);
        // As in the equipment form, hour 12 must be sent as 12:30 in 24-hour form with Western
        // digits while the interface is in Arabic.
        pick(form.findViewById(R.id.interpreterTimeFrom), 12, 30);
        pick(form.findViewById(R.id.interpreterTimeTo), 14, 5);
        shadowOf(form).clickMenuItem(R.id.action_submit);

        BackendRule.idleUntil(form::isFinishing, 5000);
        JSONObject event = lastStored(backend, "interpreter").getJSONArray("events").getJSONObject(0);
        assertEquals("2027-03-05 12:30 14:05", members(event, "eventDateFrom", "eventTimeFrom", "eventTimeTo"));
    }

    @Test
    public void typedFieldsOutlastARotation() {
        ActivityController<RequestInterpreterActivity> form = Robolectric.buildActivity(RequestInterpreterActivity.class).setup();
        type(form.get(), R.id.address_interpreter, "Hall 2, Dubai");
        // recreate destroys the activity and rebuilds it from its saved state, so the typed
        // address has to come back through that state.
        form.recreate();
        assertEquals("Hall 2, Dubai", text(form.get().getWindow().getDecorView(), R.id.address_interpreter));
    }

    @Test
    public void listsStartEmptyAfterAnOfflineReturnAndATurnedScreenLoadsOnce() {
        ActivityController<InterpreterMainScreenActivity> main = Robolectric.buildActivity(InterpreterMainScreenActivity.class).setup();
        firstRow(main.get(), R.id.interpreterInProgress, InterpreterViewActivity.class, R.id.inProgressInterpreterResultsListView, 1);
        ConnectivityManager connectivity = (ConnectivityManager) main.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(connectivity);
        network.setActiveNetworkInfo(null);
        // Pausing and resuming with no network stands for coming back from the list while offline.
        main.pause().resume(); // back from the list while offline
        network.setActiveNetworkInfo(online);
        main.get().findViewById(R.id.interpreterRejectedRequests).performClick();
        // After that offline return, opening another list must not keep the in-progress rows in
        // the static cache.
        assertTrue(STApplication.newInterpreterRequests.isEmpty());

        // The screen turns while its load is still running: the first one's dialog closes with it.
        Intent approved = new Intent(main.get(), InterpreterViewActivity.class).putExtra("status", "Approved")
                .putExtra("requestTitle", "Approved");
        ActivityController<InterpreterViewActivity> list;
        // Holding the server object's monitor keeps the back end from answering, so the load is
        // still pending when the screen is recreated.
        synchronized (backend.server()) { // the back end answers only after this block
            list = Robolectric.buildActivity(InterpreterViewActivity.class, approved).setup();
            Dialog loading = ShadowDialog.getLatestDialog();
            list.recreate();
            // The first activity's loading dialog is dismissed when that activity is destroyed
            // instead of being left showing.
            assertFalse(loading.isShowing());
        }
        ListView rows = (ListView) list.get().findViewById(R.id.inProgressInterpreterResultsListView);
        BackendRule.idleUntil(() -> rows.getAdapter() != null, 5000);
        // The approved list holds one request, so a single row shows that the load ran once and
        // not once per activity.
        assertEquals(1, rows.getAdapter().getCount());
    }
}
