/*
 * Robolectric tests for making a new translation request. The form is reached from the main
 * screen; languages, legal stamp and delivery date and time are set; Next asks for camera or
 * gallery; pages go through the enhancer; then the form sends the request and starts the uploads.
 * The helpers follow that order: newForm, then next to pick a source, acceptPages to approve each
 * page until the form finishes, and uploadPages to run the upload service once per page. The
 * server starts with no translation requests, and the static upload queue is cleared before every
 * test.
 */
package com.ellalia.android.ellalia.translation;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alexbbb.uploadservice.UploadService;
import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.models.Image;
import com.ellalia.android.ellalia.BackendRule;
import com.ellalia.android.ellalia.CameraComponent.CameraControlsTest;
import com.ellalia.android.ellalia.CameraComponent.Enhancer.PageEnhancerActivity;
import com.ellalia.android.ellalia.CameraComponent.PageEnhancerTest;
import com.ellalia.android.ellalia.CameraComponent.camera.CameraActivity;
import com.ellalia.android.ellalia.STApplication;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

import ae.ellalia.android.R;

import static com.ellalia.android.ellalia.RequestForms.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera shadow from CameraControlsTest is installed for every test here, and setUpCamera runs
 * before each one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraControlsTest.PhotoCamera.class)
public class TranslationRequestTest {

    @Rule
    public BackendRule backend = new BackendRule(seed("translation"));

    @Before
    public void signIn() {
        signInWithReferenceData();
        CameraControlsTest.setUpCamera();
        // the queue starts empty with the app's process
        STApplication.uploadQueue.clear();
    }

    @Test
    public void requestATranslationWithTheCamera() throws Exception {
        TranslationRequestActivity form = newForm();
        ViewGroup rows = (ViewGroup) form.findViewById(R.id.translationMainLayout);
        choose(form.findViewById(R.id.sourceLanguage), "English");
        choose(form.findViewById(R.id.targetLanguage), "Arabic");
        // A second target (French) and a third (German), then the second removed.
        form.findViewById(R.id.addLanguageBtn).performClick();
        // The added row is the form layout's third child; clicking its add button once adds
        // another row after it.
        choose(rows.getChildAt(2).findViewById(R.id.targetLanguage), "French");
        rows.getChildAt(2).findViewById(R.id.btnadd).performClick();
        // Next stays disabled while the newest target is empty.
        assertFalse(submitItem(form, R.id.next).isEnabled());
        choose(rows.getChildAt(3).findViewById(R.id.targetLanguage), "German");
        // Clicking the same button again removes the French row, leaving three children with
        // German third.
        rows.getChildAt(2).findViewById(R.id.btnadd).performClick();
        assertEquals(3, rows.getChildCount());
        choose(form.findViewById(R.id.legalStamp), "Legal Stamp Required");
        // A past date is refused with a toast. Months count from 0, so 2 displays as Mar and is
        // sent as 03.
        pick(form.findViewById(R.id.translationDeliveryDate), 2020, 0, 10);
        assertEquals(form.getString(R.string.date_selection_error), ShadowToast.getTextOfLatestToast());
        pick(form.findViewById(R.id.translationDeliveryDate), 2027, 2, 5);
        // 14:05 shows as 02:05 PM and is sent as 14:05.
        pick(form.findViewById(R.id.translationDeliveryTime), 14, 5);
        assertEquals("2027 Mar 05 02:05 PM", text(form.getWindow().getDecorView(), R.id.translationDeliveryDate)
                + " " + text(form.getWindow().getDecorView(), R.id.translationDeliveryTime));
        assertTrue(submitItem(form, R.id.next).isEnabled());

        // Next, Camera: two pages in a batch
        ShadowActivity.IntentForResult toCamera = next(form, 0, CameraActivity.class);
        CameraActivity camera = CameraControlsTest.openCamera(toCamera.intent);
        camera.findViewById(R.id.btnCapture).performClick();
        camera.findViewById(R.id.btnCapture).performClick();
        camera.findViewById(R.id.btnSaveBatch).performClick();
        // Saving the batch returns IS_BATCH_MODE true, and the result is handed to the form as the
        // system would deliver it.
        assertTrue(shadowOf(camera).getResultIntent().getBooleanExtra("IS_BATCH_MODE", false));
        shadowOf(form).receiveResult(toCamera.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

        // After two accepted pages, the sent request has source id 1, the two remaining targets,
        // isLegal true from the stamp choice, the picked time, documentType Others and status New.
        acceptPages(form, 2);
        JSONObject sent = lastStored(backend, "translation");
        assertEquals("1 [\"2\",\"3\"] true 2027-03-05 14:05 Others New", members(sent, "sourceLanguage",
                "destLanguagesCollection", "isLegal", "deliveryDate", "documentType", "status"));
        // The server id of the new request ties the uploads to it.
        uploadPages(sent.getInt("id"), 2);
    }

    @Test
    public void requestATranslationFromTheGallery() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // One JPEG and one PNG in the public pictures folder, so both formats reach the picker.
        photo(new File(pictures, "letter.jpg"), Bitmap.CompressFormat.JPEG);
        photo(new File(pictures, "stamp.png"), Bitmap.CompressFormat.PNG);
        TranslationRequestActivity form = newForm();
        choose(form.findViewById(R.id.sourceLanguage), "Arabic");
        choose(form.findViewById(R.id.targetLanguage), "English");

        ShadowActivity.IntentForResult toPicker = next(form, 1, AlbumSelectActivity.class);
        AlbumSelectActivity picker = Robolectric.buildActivity(AlbumSelectActivity.class, toPicker.intent).setup().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) screen.getChildAt(0);
        // The picker's first list must show both pictures; clicking positions 0 and 1 selects
        // them, and the screen's second child confirms.
        assertEquals(2, list.getCount());
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        screen.getChildAt(1).performClick();
        shadowOf(form).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        acceptPages(form, 2);
        JSONObject sent = lastStored(backend, "translation");
        // No legal-stamp choice was made, so isLegal goes out false. Source 2 and target 1 are the
        // Arabic and English ids.
        assertEquals("2 [\"1\"] false", members(sent, "sourceLanguage", "destLanguagesCollection", "isLegal"));
        uploadPages(sent.getInt("id"), 2);
    }

    @Test
    public void anEmptyTargetAddsNoRowAndOnlyImagesAreImported() throws Exception {
        TranslationRequestActivity form = newForm();
        ViewGroup rows = (ViewGroup) form.findViewById(R.id.translationMainLayout);
        form.findViewById(R.id.addLanguageBtn).performClick();
        // Adding with no target chosen only shows the toast; the layout stays at two children.
        assertEquals(form.getString(R.string.insert_language_first), ShadowToast.getTextOfLatestToast());
        assertEquals(2, rows.getChildCount());

        // A picked file that is no JPEG or PNG is refused with its message; the images go on.
        ShadowActivity.IntentForResult toPicker = next(form, 1, AlbumSelectActivity.class);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        ArrayList<Image> picked = new ArrayList<>();
        // Both files hold JPEG data and only the names differ, so notes.pdf is refused by its
        // extension while scan.JPEG passes despite the upper-case extension.
        for (String name : new String[] {"notes.pdf", "scan.JPEG"}) {
            photo(new File(pictures, name), Bitmap.CompressFormat.JPEG);
            picked.add(new Image(new File(pictures, name).getAbsolutePath()));
        }
        // The picker's result is delivered straight to the form, without running the picker.
        shadowOf(form).receiveResult(toPicker.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", picked));
        assertEquals(form.getString(R.string.files_not_supported), ShadowToast.getTextOfLatestToast());
        Intent toEnhancer = shadowOf(form).getNextStartedActivityForResult().intent;
        // The accepted image is copied into the enhancer's folder as Image_1.jpg with the same
        // length, and that copy is the only path in IMAGES.
        File copy = new File(toEnhancer.getStringExtra("FOLDER_NAME"), "Image_1.jpg");
        assertEquals(copy.length(), new File(pictures, "scan.JPEG").length());
        assertEquals(copy.getAbsolutePath(), String.join("", toEnhancer.getStringArrayExtra("IMAGES")));
    }

    @Test
    public void aPickedDateIsSentUnderADisplayLanguageNeitherEnglishNorArabic() throws Exception {
        // French display must not change the sent date, which still has to start with 2027-03-05.
        Locale.setDefault(Locale.FRENCH);
        // As the start screen loads them: each language name keyed to its id.
        STApplication.languageIdsByName.put("English", "1");
        STApplication.languageIdsByName.put("Arabic", "2");
        TranslationRequestActivity form = newForm();
        choose(form.findViewById(R.id.sourceLanguage), "English");
        choose(form.findViewById(R.id.targetLanguage), "Arabic");
        pick(form.findViewById(R.id.translationDeliveryDate), 2027, 2, 5);
        File page = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "page.jpg");
        photo(page, Bitmap.CompressFormat.JPEG);
        // The page is queued directly and request code 1 is fed to the form, so the enhancer is
        // skipped.
        STApplication.uploadQueue.add(page.getPath());
        shadowOf(form).callOnActivityResult(1, Activity.RESULT_OK, null);
        BackendRule.idleUntil(form::isFinishing, 5000);
        JSONObject sent = lastStored(backend, "translation");
        assertEquals("1 [\"2\"] 2027-03-05", members(sent, "sourceLanguage", "destLanguagesCollection")
                + " " + sent.getString("deliveryDate").substring(0, 10));
    }

    private TranslationRequestActivity newForm() {
        TranslationsMainScreenActivity main = Robolectric.buildActivity(TranslationsMainScreenActivity.class).setup().get();
        main.findViewById(R.id.newTranslationRequestsCardView).performClick();
        return follow(main, TranslationRequestActivity.class);
    }

    /** Clicks Next and picks where the pages come from (0 camera, 1 gallery); returns what that started. */
    private static ShadowActivity.IntentForResult next(Activity form, int source, Class<?> screen) {
        shadowOf(form).clickMenuItem(R.id.next);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
        ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
        // The started activity is checked by class name before its intent is returned.
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /** Accepts each page on the enhancer that the form opens; the form then sends the request. */
    private void acceptPages(TranslationRequestActivity form, int pages) throws Exception {
        ShadowActivity.IntentForResult toEnhancer = shadowOf(form).getNextStartedActivityForResult();
        PageEnhancerActivity enhancer = PageEnhancerTest.open(toEnhancer.intent);
        for (int page = 0; page < pages; page++) {
            PageEnhancerTest.accept(enhancer);
        }
        assertTrue(enhancer.isFinishing());
        // Each accept queues one page, so once the enhancer finishes the queue must hold exactly
        // pages entries.
        assertEquals(pages, STApplication.uploadQueue.size());
        // Only the result code goes back; the form takes the pages from the queue rather than from
        // the intent.
        shadowOf(form).receiveResult(toEnhancer.intent, shadowOf(enhancer).getResultCode(), null);
        // The form finishing marks that the request was sent.
        BackendRule.idleUntil(form::isFinishing, 5000);
    }

    /** Runs the upload service for each page it is started for, as the system would. */
    private void uploadPages(int id, int pages) {
        Application app = RuntimeEnvironment.getApplication();
        for (int page = 1; page <= pages; page++) {
            // A one-element array lets the lambda store the started intent, since a captured local
            // must be effectively final.
            Intent[] upload = {null};
            BackendRule.idleUntil(() -> (upload[0] = shadowOf(app).getNextStartedService()) != null, 5000);
            // Runs the service for one page, using the page number as the start id.
            Robolectric.buildIntentService(UploadService.class, upload[0]).create().startCommand(0, page);
            // A copy of the loop counter for the lambda; the wait lasts up to 10000 until the
            // server holds that many uploads.
            int uploaded = page;
            BackendRule.idleUntil(() -> backend.server().uploads(id).size() == uploaded, 10000);
        }
        // Once all pages are sent the queue is empty, and no further service may have been
        // started.
        BackendRule.idleUntil(STApplication.uploadQueue::isEmpty, 5000);
        assertNull(shadowOf(app).getNextStartedService());
    }

    private static void photo(File file, Bitmap.CompressFormat format) throws Exception {
        // Creates the folder when it is missing; the result is ignored.
        file.getParentFile().mkdirs();
        // A white 300x400 image, compressed at quality 95 in the given format.
        Bitmap page = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            page.compress(format, 95, out);
        }
    }
}
