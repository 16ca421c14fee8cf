/*
 * Walks the equipment request screens against a BackendRule seeded with equipment requests in
 * three states. It covers filling and submitting the request form, opening each status list, and
 * reading and accepting offered requests on the details screen. Form tests read the stored JSON
 * back through lastStored and compare its fields as one space-joined string built by members.
 * Every test first signs in with the reference data, so country and language names resolve to the
 * ids that the back end stores.
 */
package com.ellalia.android.ellalia.equipment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ellalia.android.ellalia.AppPreferences;
import com.ellalia.android.ellalia.BackendRule;
import com.ellalia.android.ellalia.STApplication;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ae.ellalia.android.R;

import static com.ellalia.android.ellalia.RequestForms.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EquipmentRequestsTest {

    /**
     * Shared by the two approved requests 22 and 24, so the details screen can show one offer and
     * then move to the next one with identical fields.
     */
    private static final String OFFER = "'country': '9', 'offered_amount': 2400, 'created_at': '2026-03-02T10:00:00+0000',"
            + " 'eventDateFrom': '2027-03-05', 'eventDateTo': '2027-03-06', 'eventTimeFrom': '14:05', 'eventTimeTo': '18:30',"
            + " 'address': 'Hall 2', 'numHeadsets': 500, 'hasSoundSystem': true, 'numSpeakers': 4, 'numMicrophones': 12,"
            + " 'languageSets': [{'sourceLanguage': '1', 'destLanguage': '6'}, {'sourceLanguage': '2', 'destLanguage': '3'}]";

    /**
     * One New, two Approved and two Rejected requests, the counts that followEquipmentRequests
     * expects per list; request 25's creation time carries a -0500 offset, unlike the others.
     */
    @Rule
    public BackendRule backend = new BackendRule(seed("equipment",
            request(21, "New", "'country': '2', 'created_at': '2026-03-01T10:00:00+0000'"),
            request(22, "Approved", OFFER), request(24, "Approved", OFFER),
            request(23, "Rejected", "'country': '2', 'created_at': '2026-03-03T10:00:00+0000'"),
            request(25, "Rejected", "'country': '2', 'created_at': '2026-03-04T10:00:00-0500'")));

    @Before
    public void signIn() {
        signInWithReferenceData();
    }

    @Test
    public void requestEquipment() {
        EquipmentsMainScreenActivity main = follow(homeCell(2), EquipmentsMainScreenActivity.class);
        main.findViewById(R.id.equipmentRequest).performClick();
        EquipmentRequestActivity form = follow(main, EquipmentRequestActivity.class);
        MenuItem submit = submitItem(form, R.id.submit);

        // The month passed to pick is zero-based: 2 is expected to reach the back end as month 03.
        pick(form.findViewById(R.id.datefrom), 2027, 2, 5);
        pick(form.findViewById(R.id.dateto), 2027, 2, 6);
        pick(form.findViewById(R.id.timefrom), 9, 30);
        pick(form.findViewById(R.id.timeto), 14, 5);
        choose(form.findViewById(R.id.location), "United Arab Emirates");
        type(form, R.id.address, "Hall 2, Dubai");
        type(form, R.id.numberofheadsets, "500");
        type(form, R.id.numberofspeakers, "4");
        // The first language pair sits at child 7 of this layout; each added pair is inserted
        // after it, at 8, 9 and so on.
        LinearLayout rows = (LinearLayout) form.findViewById(R.id.mainlayout);
        choose(rows.getChildAt(7).findViewById(R.id.firstLanguage), "English");
        choose(rows.getChildAt(7).findViewById(R.id.secondLanguage), "French");
        // Every field except the microphone count is filled at this point, so the submit item
        // stays disabled until that last field is typed.
        assertFalse(submit.isEnabled());
        type(form, R.id.numberofmicrophones, "12");
        assertTrue(submit.isEnabled());

        // A second pair (Arabic-German), a third (German-English), then the second removed.
        rows.getChildAt(7).findViewById(R.id.btnadd).performClick();
        // A newly added pair with no languages yet disables submit again until its languages are
        // chosen.
        assertFalse(submit.isEnabled());
        choose(rows.getChildAt(8).findViewById(R.id.firstLanguage), "Arabic");
        choose(rows.getChildAt(8).findViewById(R.id.secondLanguage), "German");
        rows.getChildAt(8).findViewById(R.id.btnadd).performClick();
        choose(rows.getChildAt(9).findViewById(R.id.firstLanguage), "German");
        choose(rows.getChildAt(9).findViewById(R.id.secondLanguage), "English");
        // Pressing the button on a pair that already has a successor removes that pair instead of
        // adding one, so the Arabic-German pair at child 8 goes and the German-English pair moves
        // up.
        rows.getChildAt(8).findViewById(R.id.btnadd).performClick();
        assertTrue(submit.isEnabled());
        // The back end refuses the first submit (the stored password is no longer valid): the
        // form stays and says so; the second is sent.
        AppPreferences preferences = new AppPreferences(form);
        // With a changed stored password the back end refuses the request; the form reports it
        // with the network error text and does not finish.
        preferences.setPassword("changed");
        shadowOf(form).clickMenuItem(R.id.submit);
        // Waits for either outcome, so that a form that wrongly closes fails the asserts below
        // instead of timing out.
        BackendRule.idleUntil(() -> form.isFinishing() || ShadowToast.shownToastCount() > 0, 5000);
        assertFalse(form.isFinishing());
        assertEquals(form.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        preferences.setPassword(PASSWORD);
        shadowOf(form).clickMenuItem(R.id.submit);

        BackendRule.idleUntil(form::isFinishing, 5000);
        JSONObject sent = lastStored(backend, "equipment");
        // The country name is sent as id 9, and the times picked as 9:30 and 14:05 go out
        // zero-padded in 24-hour form.
        assertEquals("2027-03-05 2027-03-06 09:30 14:05 9 Hall 2, Dubai 500 true 4 12", members(sent, "eventDateFrom",
                "eventDateTo", "eventTimeFrom", "eventTimeTo", "country", "address", "numHeadsets", "hasSoundSystem",
                "numSpeakers", "numMicrophones"));
        // The removed pair is absent: English-French as ids 1 and 6, then German-English as 3 and
        // 1. Double quotes are swapped for single ones only to compare against this literal.
        assertEquals("[{'sourceLanguage':'1','destLanguage':'6'},{'sourceLanguage':'3','destLanguage':'1'}]",
                sent.opt("languageSets").toString().replace('"', '\''));
    }

    @Test
    public void followEquipmentRequests() {
        EquipmentsMainScreenActivity main = Robolectric.buildActivity(EquipmentsMainScreenActivity.class).setup().get();
        int[] buttons = {R.id.equipmentInProgress, R.id.equipmentApprovedRequests, R.id.equipmentRejectedRequests};
        // In progress holds request 21, Approved holds 22 and 24, and Rejected holds 23 and 25.
        int[] counts = {1, 2, 2};
        String[][] expected = {{"#21", "Egypt", "01/03/2026"}, {"#22", "United Arab Emirates", "02/03/2026", "2400"},
                {"#23", "Egypt", "03/03/2026"}};
        for (int i = 0; i < buttons.length; i++) {
            String row = firstRow(main, buttons[i], EquipmentViewActivity.class, R.id.equipmentResultsListView, counts[i]);
            assertShows(row, expected[i]);
            // Only the approved list shows the offered amount label; the row text is passed as the
            // failure message.
            assertEquals(row, i == 1, row.contains(main.getString(R.string.offer_amount)));
        }
    }

    @Test
    public void offeredRequestDetails() {
        // Emptying the static cache makes the details screen fetch the approved requests itself,
        // as it must when it is opened from a notification.
        STApplication.equipmentItems.clear(); // as in a fresh process
        Intent notification = new Intent(RuntimeEnvironment.getApplication(), EquipmentDetailsActivity.class)
                .putExtra("status", "Approved").putExtra("source", "notification").putExtra("requestTitle", "Approved");
        EquipmentDetailsActivity details = Robolectric.buildActivity(EquipmentDetailsActivity.class, notification).setup().get();
        // The progress dialog is up while the load runs; the wait below ends once the request
        // number is filled in.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        BackendRule.idleUntil(() -> ((TextView) details.findViewById(R.id.offerRequestNumber)).length() > 0, 5000);

        // The day-first dates and 12-hour times are derived from the 24-hour values in OFFER, so
        // 14:05 shows as 02:05 PM and 18:30 as 06:30 PM.
        String[] expected = {"ID: #22", "05/03/2027", "06/03/2027", "02:05 PM", "06:30 PM", "500", "4", "12", "Hall 2", "2400 $"};
        int[] fields = {R.id.offerRequestNumber, R.id.eventDateFrom, R.id.eventDateTo, R.id.eventTimeFrom, R.id.eventTimeTo,
                R.id.numberofheadsets, R.id.numberofspeakers, R.id.numberofmicrophones, R.id.address, R.id.amount_offer};
        for (int i = 0; i < fields.length; i++) {
            assertEquals(expected[i], text(details.getWindow().getDecorView(), fields[i]));
        }
        LinearLayout languages = (LinearLayout) details.findViewById(R.id.languagesLayout);
        assertEquals(2, languages.getChildCount());
        // The second set's ids 2 and 3 are shown by name, joined with a two-way arrow.
        assertEquals("Arabic <-> German", text(languages.getChildAt(1), R.id.languagesItem));

        // Accepting shows the next offered request; accepting the last one closes the screen.
        details.findViewById(R.id.acceptButton).performClick();
        assertFalse(details.isFinishing());
        assertEquals("ID: #24", text(details.getWindow().getDecorView(), R.id.offerRequestNumber));
        details.findViewById(R.id.acceptButton).performClick();
        assertTrue(details.isFinishing());
    }

    @Test
    public void inArabicANoonRequestIsSentAndARowWithAnUnreadDateIsShown() {
        // This only stores the choice; the resources switch when onCreate runs on the next line.
        new AppPreferences(RuntimeEnvironment.getApplication()).setLocalLanguage("ar");
        ((STApplication) RuntimeEnvironment.getApplication()).onCreate(); // the next start applies it
        EquipmentRequestActivity form = Robolectric.buildActivity(EquipmentRequestActivity.class).setup().get();
        pick(form.findViewById(R.id.datefrom), 2027, 2, 5);
        pick(form.findViewById(R.id.dateto), 2027, 2, 5);
        // Hour 12 with minute 30 must still be sent as 12:30 in 24-hour form with Western digits
        // while the interface is in Arabic.
        pick(form.findViewById(R.id.timefrom), 12, 30);
        pick(form.findViewById(R.id.timeto), 14, 5);
        choose(form.findViewById(R.id.location), form.getString(R.string.emirates));
        choose(form.findViewById(R.id.firstLanguage), form.getString(R.string.english));
        choose(form.findViewById(R.id.secondLanguage), form.getString(R.string.french));
        type(form, R.id.address, "Hall 2, Dubai");
        type(form, R.id.numberofheadsets, "500");
        type(form, R.id.numberofspeakers, "4");
        type(form, R.id.numberofmicrophones, "12");
        shadowOf(form).clickMenuItem(R.id.submit);
        BackendRule.idleUntil(form::isFinishing, 5000);
        assertEquals("2027-03-05 12:30 14:05", members(lastStored(backend, "equipment"), "eventDateFrom",
                "eventTimeFrom", "eventTimeTo"));

        Intent rejected = new Intent(form, EquipmentViewActivity.class).putExtra("status", "Rejected")
                .putExtra("requestTitle", "Rejected");
        EquipmentViewActivity list = Robolectric.buildActivity(EquipmentViewActivity.class, rejected).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.equipmentResultsListView);
        BackendRule.idleUntil(() -> rows.getAdapter() != null, 5000);
        // Row 1 of the rejected list is request 25, the one with the -0500 offset; its creation
        // date is expected to show empty while the rest of the list still builds.
        assertEquals("", text(rows.getAdapter().getView(1, null, rows), R.id.creationDate));
    }

    @Test
    public void countsAreCappedAndANewPairNeedsItsLanguages() {
        EquipmentRequestActivity form = Robolectric.buildActivity(EquipmentRequestActivity.class).setup().get();
        int[] fields = {R.id.numberofheadsets, R.id.numberofspeakers, R.id.numberofmicrophones};
        // The caps are 3000 headsets, 20 speakers and 100 microphones, and a keystroke that would
        // pass a cap is dropped; typing 215 into speakers keeps 2, because 21 and 25 are both
        // refused.
        String[][] typedShown = {{"3000", "3000"}, {"3001", "300"}, {"20", "20"}, {"215", "2"}, {"100", "100"}, {"101", "10"}};
        for (int i = 0; i < typedShown.length; i++) {
            // Each field has two entries in typedShown, one at its cap and one past it, hence
            // fields[i / 2].
            type(form, fields[i / 2], typedShown[i][0]);
            assertEquals(typedShown[i][1], text(form.getWindow().getDecorView(), fields[i / 2]));
        }

        LinearLayout rows = (LinearLayout) form.findViewById(R.id.mainlayout);
        int children = rows.getChildCount();
        // While the first pair's languages are still empty, adding is refused with a toast and no
        // row appears.
        form.findViewById(R.id.btnadd).performClick();
        assertEquals(form.getString(R.string.Insert_the_required_languages_first), ShadowToast.getTextOfLatestToast());
        assertEquals(children, rows.getChildCount());
    }
}
