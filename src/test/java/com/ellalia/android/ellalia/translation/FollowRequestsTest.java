/*
 * Robolectric tests that follow existing translation requests from the main screen into their
 * status lists and details, reopen a rejected one, and check how uploads fail and recover. The
 * BackendRule field seeds one request per status, and the helpers chain together: list clicks a
 * card on the main activity opened in signInAndOpen and waits for its rows, open checks a row's
 * texts and clicks it, and details does both for a one-row list. STApplication.uploadQueue is
 * static and outlives a test, so each path that uploads clears it first. sendPage and jpeg supply
 * pages, and opened fetches over HTTP whatever a download button points at.
 */
package com.ellalia.android.ellalia.translation;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alexbbb.uploadservice.UploadService;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Locale;
import java.util.TimeZone;

import ae.ellalia.android.R;

import static com.ellalia.android.ellalia.RequestForms.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FollowRequestsTest {

    /**
     * Created when the class loads so the seed below can embed its path as request 44's translated
     * file; the completed-details check later compares the bytes served for that link with this
     * file.
     */
    private static final File TRANSLATED = translatedFile();
    /**
     * Shared fragment for every seeded request; it ends with a comma and a space so each request's
     * own members can follow it directly. All times carry +0000, which the UTC default set before
     * each test shows unshifted.
     */
    private static final String DATES = "'created_at': '2026-03-01T08:30:00+0000', 'delivery_date': '2026-03-05T14:00:00+0000', ";

    /**
     * One request per status, with 41 seeded first. Each list keeps only its own statuses, so the
     * in-progress list gets 40 (New) and 42 (Processing) as its two rows, and every other card's
     * list gets one row.
     */
    @Rule
    public BackendRule backend = new BackendRule(seed("translation",
            request(41, "Rejected", DATES + "'sourceLanguage': 'English', 'destLanguagesCollection': ['Arabic', 'French'], 'rejectReason': 'Poor scanning quality'"),
            request(40, "New", DATES + "'sourceLanguage': 'English', 'destLanguagesCollection': ['German']"),
            request(42, "Processing", DATES + "'sourceLanguage': 'Arabic', 'destLanguagesCollection': ['English'], 'isLegal': true, 'offered_amount': 150"),
            request(43, "Reviewed", DATES + "'sourceLanguage': 'German', 'destLanguagesCollection': ['English']"),
            request(44, "Completed", DATES + "'sourceLanguage': 'French', 'destLanguagesCollection': ['Arabic'], 'translatedFile': '" + TRANSLATED + "'"),
            request(45, "Approved", DATES + "'sourceLanguage': 'English', 'destLanguagesCollection': ['French'], 'offered_amount': 80")));

    private TranslationsMainScreenActivity main;

    @Before
    public void signInAndOpen() {
        // Times are stored at +0000, so with UTC as the default zone 14:00 displays as 02:00 PM;
        // any other zone would shift every expected time.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        signInWithReferenceData();
        main = Robolectric.buildActivity(TranslationsMainScreenActivity.class).setup().get();
    }

    @Test
    public void followRequests() throws Exception {
        // The rejected row's joined texts must hold its id, the creation time with a weekday, and
        // the reason; the details screen then repeats the time without the weekday.
        TranslationRequestDetailsActivity rejected = details(R.id.rejectedTranslationCardView, RejectedTranslationsRequestsActivity.class,
                R.id.rejectedTranslationResultsListView, "ID: #41", "Sun 01/03/2026 08:30 AM", "Poor scanning quality");
        assertDetails(rejected, "ID: #41", "Rejected", "English -> Arabic,French", "01/03/2026 08:30 AM", "05/03/2026 02:00 PM");
        // Only the rejected request offers reopening. 41 has no isLegal member, so its legal
        // layout is hidden, whereas 42 below has isLegal true and shows the legal-stamp text.
        assertEquals(View.VISIBLE, rejected.findViewById(R.id.reopenButton).getVisibility());
        assertEquals(View.GONE, rejected.findViewById(R.id.isLegalLayout).getVisibility());

        // New and Processing requests share this one list, so it must load exactly two rows, 40 at
        // position 0 and 42 at position 1.
        Activity inProgressList = list(R.id.inProgressTranslationsRequestedCardView, UnRejectedTranslationRequestsActivity.class,
                R.id.translationResultsListView, 2);
        TranslationRequestDetailsActivity fresh = open(inProgressList, R.id.translationResultsListView, 0, "ID: #40", "English -> German");
        assertDetails(fresh, "ID: #40", "New", "English -> German", "01/03/2026 08:30 AM", "05/03/2026 02:00 PM");
        TranslationRequestDetailsActivity inProgress = open(inProgressList, R.id.translationResultsListView, 1,
                "ID: #42", "Arabic -> English", "Sun 01/03/2026 08:30 AM");
        assertDetails(inProgress, "ID: #42", "Processing", "Arabic -> English", "01/03/2026 08:30 AM", "05/03/2026 02:00 PM");
        // offered_amount 150 is shown with a trailing dollar sign.
        assertEquals("150$", shown(inProgress, R.id.offerAmount));
        assertEquals(View.VISIBLE, inProgress.findViewById(R.id.offerAmountLayout).getVisibility());
        assertEquals(inProgress.getString(R.string.requires_Legal_Stamp), shown(inProgress, R.id.isLegal));

        TranslationRequestDetailsActivity reviewed = details(R.id.reviewedTranslationRequestsCardView, UnRejectedTranslationRequestsActivity.class,
                R.id.translationResultsListView, "ID: #43", "German -> English");
        assertDetails(reviewed, "ID: #43", "Reviewed", "German -> English", "01/03/2026 08:30 AM", "05/03/2026 02:00 PM");
        // 43 has no offered_amount; this check accepts both GONE and INVISIBLE.
        assertNotEquals(View.VISIBLE, reviewed.findViewById(R.id.offerAmountLayout).getVisibility());

        // Must run before the download below: it puts exactly one page on the server for 44, and
        // the original-file button is expected to serve that page back byte for byte.
        sendPage(44);
        TranslationRequestDetailsActivity completed = details(R.id.completedTranslationRequestsCardView, UnRejectedTranslationRequestsActivity.class,
                R.id.translationResultsListView, "ID: #44", "French -> Arabic");
        assertDetails(completed, "ID: #44", "Completed", "French -> Arabic", "01/03/2026 08:30 AM", "05/03/2026 02:00 PM");
        assertEquals(View.VISIBLE, completed.findViewById(R.id.translatedFileLayout).getVisibility());
        // downloadBtn serves the uploaded page, and translatedFilesDownloadBtn serves the seeded
        // translated file.
        assertArrayEquals(Files.readAllBytes(backend.server().uploads(44).get(0).toPath()), opened(completed, R.id.downloadBtn));
        assertArrayEquals(Files.readAllBytes(TRANSLATED.toPath()), opened(completed, R.id.translatedFilesDownloadBtn));
    }

    @Test
    public void reopenRejectedRequest() throws Exception {
        TranslationRequestDetailsActivity rejected = details(R.id.rejectedTranslationCardView, RejectedTranslationsRequestsActivity.class,
                R.id.rejectedTranslationResultsListView, "ID: #41");
        // Reopening finishes the details screen and starts the request form prefilled from 41:
        // source English, with targets Arabic and French as the second and third children of the
        // form's main layout.
        rejected.findViewById(R.id.reopenButton).performClick();
        assertTrue(rejected.isFinishing());
        TranslationRequestActivity form = follow(rejected, TranslationRequestActivity.class);
        assertEquals("English", shown(form, R.id.sourceLanguage));
        ViewGroup targets = (ViewGroup) form.findViewById(R.id.translationMainLayout);
        assertEquals("Arabic", text(targets.getChildAt(1), R.id.targetLanguage));
        assertEquals("French", text(targets.getChildAt(2), R.id.targetLanguage));

        // The pages are done (PageEnhancerActivity's accept queued one): the request is sent,
        // refused once by the server, then sent again.
        choose(form.findViewById(R.id.sourceLanguage), "English");
        // Exactly one page is queued, as if the enhancer had accepted it; the static queue is
        // cleared first so no page from an earlier step joins the batch.
        STApplication.uploadQueue.clear();
        STApplication.uploadQueue.add(jpeg().getPath());
        // With a wrong password the server refuses the first send; the test waits up to 5000 for
        // the network-error toast, then signs in properly and sends again.
        BackendRule.signIn(EMAIL, "wrong password");
        // Request code 1 with RESULT_OK is how the enhancer's return reaches the form, and that
        // return triggers the send.
        shadowOf(form).callOnActivityResult(1, Activity.RESULT_OK, null);
        BackendRule.idleUntil(() -> form.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()), 5000);
        BackendRule.signIn(EMAIL, PASSWORD);
        shadowOf(form).callOnActivityResult(1, Activity.RESULT_OK, null);
        BackendRule.idleUntil(form::isFinishing, 5000);
        JSONObject sent = lastStored(backend, "translation");
        // The resent request must point back to 41 and carry source id 1, target ids 2 and 6, and
        // status New.
        assertEquals("41 1 [\"2\",\"6\"] New", members(sent, "initialTranslationRequest", "sourceLanguage", "destLanguagesCollection", "status"));
    }

    @Test
    public void reopenUnderArabicARequestWhoseDatesCannotBeRead() throws Exception {
        // Gives the creation time a -0500 offset. The test relies on stored returning the server's
        // own object, so this put changes what the list and the details receive.
        stored(41).put("created_at", "2026-03-01T03:30:00-0500");
        // Both the default locale and the resource qualifiers switch to Arabic, so the row's id
        // appears in Arabic-Indic digits.
        Locale.setDefault(new Locale("ar"));
        RuntimeEnvironment.setQualifiers("ar");
        // As the start screen loads them: each language name keyed to its id.
        for (String[] language : new String[][]{{"English", "1"}, {"Arabic", "2"}, {"French", "6"}}) {
            STApplication.languageIdsByName.put(language[0], language[1]);
        }
        TranslationRequestDetailsActivity rejected = details(R.id.rejectedTranslationCardView, RejectedTranslationsRequestsActivity.class,
                R.id.rejectedTranslationResultsListView, "#٤١");
        // Both dates are expected to show as empty strings, yet reopening must still work.
        assertEquals("", shown(rejected, R.id.requestCreationDate) + shown(rejected, R.id.requestDeliveryDate));
        rejected.findViewById(R.id.reopenButton).performClick();
        TranslationRequestActivity form = follow(rejected, TranslationRequestActivity.class);
        // A delivery time is picked afresh because the reopened request's dates could not be read;
        // the sent deliveryDate must end with that 12:30.
        pick(form.findViewById(R.id.translationDeliveryTime), 12, 30);
        STApplication.uploadQueue.clear();
        STApplication.uploadQueue.add(jpeg().getPath());
        shadowOf(form).callOnActivityResult(1, Activity.RESULT_OK, null);
        BackendRule.idleUntil(form::isFinishing, 5000);
        JSONObject sent = lastStored(backend, "translation");
        // 41 has no isLegal member, and the form sends isLegal as false.
        assertEquals("41 1 [\"2\",\"6\"] false", members(sent, "initialTranslationRequest", "sourceLanguage", "destLanguagesCollection", "isLegal"));
        assertTrue(sent.getString("deliveryDate"), sent.getString("deliveryDate").endsWith(" 12:30"));
    }

    @Test
    public void acceptedAndCompletedListsShowEachRequestWithItsOwnFiles() throws Exception {
        // Opened directly with a status extra rather than from a card. Only request 45 (Approved)
        // belongs in this list, so it has one row.
        Activity accepted = Robolectric.buildActivity(UnRejectedTranslationRequestsActivity.class, new Intent()
                .putExtra("title", "").putExtra("status", "Accepted Requests")).setup().get();
        ListView list = (ListView) accepted.findViewById(R.id.translationResultsListView);
        BackendRule.idleUntil(() -> list.getAdapter() != null, 5000);
        assertEquals(1, list.getAdapter().getCount());
        TranslationRequestDetailsActivity approved = open(accepted, R.id.translationResultsListView, 0, "ID: #45", "English -> French");
        assertEquals(approved.getString(R.string.approved), shown(approved, R.id.requestStatus));

        // Completed after one with a translated file, a request without one gets no link to that file.
        stored(45).put("status", "Completed");
        // Once 45 is Completed, the completed list holds 44 and 45, with 45 second.
        Activity completed = list(R.id.completedTranslationRequestsCardView, UnRejectedTranslationRequestsActivity.class, R.id.translationResultsListView, 2);
        TranslationRequestDetailsActivity details = open(completed, R.id.translationResultsListView, 1, "ID: #45");
        details.findViewById(R.id.translatedFilesDownloadBtn).performClick();
        // The link for 45 must not reuse 44's translated file: the server answers 404 for it.
        URL link = new URL(shadowOf(details).getNextStartedActivity().getDataString());
        assertEquals(404, ((HttpURLConnection) link.openConnection()).getResponseCode());
    }

    @Test
    public void listRefusedByServerShowsNetworkError() {
        // After signing in with a wrong password the list's load is refused, so the list activity
        // finishes and shows the network-error toast.
        BackendRule.signIn(EMAIL, "wrong password");
        main.findViewById(R.id.completedTranslationRequestsCardView).performClick();
        Activity list = follow(main, UnRejectedTranslationRequestsActivity.class);
        BackendRule.idleUntil(list::isFinishing, 5000);
        assertEquals(list.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPageThatFailsEndsItsBatchAndTheNextStartsAfresh() {
        Application app = RuntimeEnvironment.getApplication();
        // A queued page that is gone is not replaced by an empty file: its upload fails.
        File gone = jpeg();
        // The page is deleted, but its path stays first in the queue, ahead of a real page.
        assertTrue(gone.delete());
        STApplication.uploadQueue.clear();
        STApplication.uploadQueue.add(gone.getPath());
        STApplication.uploadQueue.add(jpeg().getPath());
        ((STApplication) app).uploadPhoto(app, 40, "0", "0");
        // uploadPhoto must not recreate the missing file.
        assertFalse(gone.exists());
        // Runs the upload service once. Its failure on the missing page must empty the whole
        // queue, including the second page.
        Robolectric.buildIntentService(UploadService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        BackendRule.idleUntil(STApplication.uploadQueue::isEmpty, 5000);
        // sendPage asserts exactly one upload for 40, so the second page of the failed batch never
        // reached the server, and the new batch starts with its own single page.
        sendPage(40);
    }

    /** Opens a list from its card, checks its one row and opens the row's details. */
    private TranslationRequestDetailsActivity details(int card, Class<? extends Activity> screen, int list, String... row) {
        return open(list(card, screen, list, 1), list, 0, row);
    }

    /** Opens a list from its card and checks that it loads count rows. */
    private Activity list(int card, Class<? extends Activity> screen, int list, int count) {
        main.findViewById(card).performClick();
        Activity shown = follow(main, screen);
        ListView view = (ListView) shown.findViewById(list);
        // The adapter is set only once the server's answer arrives, so a non-null adapter marks
        // the load as done; the wait lasts up to 5000.
        BackendRule.idleUntil(() -> view.getAdapter() != null, 5000);
        assertEquals(count, view.getAdapter().getCount());
        return shown;
    }

    /** Checks a row of a loaded list and opens the row's details. */
    private TranslationRequestDetailsActivity open(Activity shown, int list, int position, String... row) {
        ListView view = (ListView) shown.findViewById(list);
        // Builds a fresh row view from the adapter (a null convertView means nothing is reused),
        // independent of what the ListView has laid out.
        View rowView = view.getAdapter().getView(position, null, view);
        StringBuilder texts = new StringBuilder();
        // Covers the ids of both row layouts, rejected and normal. Ids missing from this row are
        // skipped, and each text found is followed by " | ", so for 40 the joined text holds its
        // id, languages and date.
        for (int id : new int[]{R.id.rejectedTranslationRequestId, R.id.rejectedRequestDate, R.id.rejectionReason,
                R.id.translationRequestId, R.id.translationLanguages, R.id.translationRequestDate}) {
            texts.append(rowView.findViewById(id) != null ? text(rowView, id) + " | " : "");
        }
        // assertShows receives the whole joined text along with the expected pieces.
        assertShows(texts.toString(), row);
        // The row's position also serves as its item id.
        view.performItemClick(rowView, position, position);
        return follow(shown, TranslationRequestDetailsActivity.class);
    }

    /**
     * Searches the server's stored translation requests by id one by one; an unknown id fails the
     * test with an AssertionError instead of returning null.
     */
    private JSONObject stored(int id) {
        for (JSONObject request : backend.server().requests("translation")) {
            if (request.optInt("id") == id) {
                return request;
            }
        }
        throw new AssertionError("no request " + id);
    }

    private static void assertDetails(Activity details, String number, String status, String languages, String created, String delivery) {
        // All five fields are joined into one string so a single failure shows every field at
        // once.
        assertEquals(number + " " + status + " " + languages + " " + created + " " + delivery,
                shown(details, R.id.requestNumber) + " " + shown(details, R.id.requestStatus) + " " + shown(details, R.id.fromToLanguages)
                        + " " + shown(details, R.id.requestCreationDate) + " " + shown(details, R.id.requestDeliveryDate));
    }

    private static String shown(Activity activity, int id) {
        // Looks the id up from the decor view, so the whole window is searched.
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Clicks a download button and fetches the URL that the started viewer was given. */
    private static byte[] opened(Activity details, int button) throws IOException {
        details.findViewById(button).performClick();
        Intent view = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Fetches the link over real HTTP; any answer but 200 fails before the body is read.
        HttpURLConnection connection = (HttpURLConnection) new URL(view.getDataString()).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** Sends a page of the request as the app uploads the pages of a new request. */
    private void sendPage(int requestId) {
        Application app = RuntimeEnvironment.getApplication();
        // Exactly one page is queued, so the server must end with one upload for this id; an
        // earlier successful upload for the same id would break the count below.
        STApplication.uploadQueue.clear();
        STApplication.uploadQueue.add(jpeg().getPath());
        ((STApplication) app).uploadPhoto(app, requestId, "0", "1");
        Intent upload = shadowOf(app).getNextStartedService();
        // The started service runs through handleIntent, and the count below expects the upload to
        // have finished when that call returns.
        Robolectric.buildIntentService(UploadService.class, upload).create().handleIntent();
        assertEquals(1, backend.server().uploads(requestId).size());
    }

    private static File jpeg() {
        try {
            // Each call makes a new temp file holding a 60x80 single-colour JPEG at quality 90.
            File page = File.createTempFile("page", ".jpg");
            Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xFF336699);
            try (FileOutputStream out = new FileOutputStream(page)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            return page;
        } catch (IOException e) {
            // Rethrown unchecked so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    private static File translatedFile() {
        try {
            File file = File.createTempFile("translated", ".pdf");
            Files.write(file.toPath(), "%PDF-1.4 the translated pages".getBytes());
            return file;
        } catch (IOException e) {
            // Rethrown unchecked because this runs from a static field initializer, which cannot
            // throw a checked exception.
            throw new UncheckedIOException(e);
        }
    }
}
