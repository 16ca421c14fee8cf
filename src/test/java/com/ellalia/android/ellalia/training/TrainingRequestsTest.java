/*
 * Tests the training screens against a fake backend seeded with four of the customer's training
 * requests in three statuses, plus one open request owned by another account. After signing in,
 * the tests submit a new request through the form's checks and open each status list from the
 * training main screen. They also open the returned list twice in Arabic to check that no rows are
 * duplicated.
 */
package com.ellalia.android.ellalia.training;

import android.content.Intent;
import android.widget.ListView;

import com.ellalia.android.ellalia.AppPreferences;
import com.ellalia.android.ellalia.BackendRule;
import com.ellalia.android.ellalia.STApplication;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ae.ellalia.android.R;

import static com.ellalia.android.ellalia.RequestForms.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrainingRequestsTest {

    @Rule
    public BackendRule backend = new BackendRule(seed("training",
            request(31, "Open", "'month': 'March', 'trainingType': 'Legal translation'"),
            request(32, "Accepted", "'month': 'May', 'trainingType': 'UN Translation'"),
            request(33, "Returned", "'month': 'July', 'trainingType': 'Academic Writing'"),
            request(35, "Returned", "'month': 'Sept', 'trainingType': 'UN Translation'"),
            "{'id': 34, 'owner': 'someone@example.com', 'status': 'Open', 'month': 'June'}"));

    @Before
    public void signIn() {
        // Runs before each test, so every test starts signed in.
        signInWithReferenceData();
    }

    @Test
    public void requestTraining() {
        TrainingMainScreenActivity main = follow(homeCell(3), TrainingMainScreenActivity.class);
        main.findViewById(R.id.trainingNewRequest).performClick();
        RequestTrainingActivity form = follow(main, RequestTrainingActivity.class);

        shadowOf(form).clickMenuItem(R.id.action_submit);
        // Missing fields are reported one at a time, type before date, with no server call.
        assertEquals(form.getString(R.string.choose_training_type), ShadowToast.getTextOfLatestToast());
        choose(form.findViewById(R.id.technicalityType), form.getString(R.string.legal_translation));
        shadowOf(form).clickMenuItem(R.id.action_submit);
        assertEquals(form.getString(R.string.choose_training_date), ShadowToast.getTextOfLatestToast());
        choose(form.findViewById(R.id.trainingDate), form.getString(R.string.March));
        shadowOf(form).clickMenuItem(R.id.action_submit);

        BackendRule.idleUntil(form::isFinishing, 5000);
        // The newly submitted request is the last one stored, and it starts as Open.
        assertEquals("March Legal translation Open", members(lastStored(backend, "training"), "month", "trainingType", "status"));
    }

    @Test
    public void followTrainingRequests() {
        TrainingMainScreenActivity main = Robolectric.buildActivity(TrainingMainScreenActivity.class).setup().get();
        String[][] expected = {{"#31", "Legal translation", "March"}, {"#32", "UN Translation", "May"},
                {"#33", "Academic Writing", "July"}};
        int[] buttons = {R.id.trainingOpenedRequests, R.id.trainingAcceptedRequests, R.id.trainingReturnedRequests};
        for (int i = 0; i < buttons.length; i++) {
            // The last argument is 2 only for the returned list, which holds 33 and 35; the open
            // list has only 31 because 34 has another owner.
            String row = firstRow(main, buttons[i], TrainingViewActivity.class, R.id.trainingResultsListView, i == 2 ? 2 : 1);
            assertShows(row, expected[i]);
        }
    }

    @Test
    public void inArabicAListOpenedTwiceShowsEachRequestOnce() {
        new AppPreferences(RuntimeEnvironment.getApplication()).setLocalLanguage("ar");
        ((STApplication) RuntimeEnvironment.getApplication()).onCreate(); // the next start applies it
        STApplication.returnedTrainingRequests.clear(); // as in a fresh process
        Intent returned = new Intent(RuntimeEnvironment.getApplication(), TrainingViewActivity.class)
                .putExtra("status", "Returned").putExtra("requestTitle", "Returned");
        for (int opening = 0; opening < 2; opening++) { // as two notifications open it
            TrainingViewActivity shown = Robolectric.buildActivity(TrainingViewActivity.class, returned).setup().get();
            ListView rows = (ListView) shown.findViewById(R.id.trainingResultsListView);
            BackendRule.idleUntil(() -> rows.getAdapter() != null, 5000);
            // Both openings show two rows; a list that appended on every opening would show four
            // on the second pass.
            assertEquals(2, rows.getAdapter().getCount());
            // A month the app does not know is shown as sent.
            assertEquals("Sept", text(rows.getAdapter().getView(1, null, rows), R.id.creationDate));
        }
    }
}
