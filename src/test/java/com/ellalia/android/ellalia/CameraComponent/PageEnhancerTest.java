/*
 * Robolectric tests for the page enhancer: crop, effects, sliders, expand, rotate, delete and
 * discard, checked through the files it writes and the upload queue. Pages are synthetic JPEGs
 * with a dark left half and a light right half, so a crop or an effect shows up as changed pixel
 * values at known points. The static open and accept wait for PageEnhancerActivity.processing to
 * clear, and the screen is then drawn once so the cropper places its bounds. runUntil does the
 * waiting by running the main looper and fails after 300 rounds. The folder field is shared by
 * page and open, so all pages of one test go into one folder.
 */
package com.ellalia.android.ellalia.CameraComponent;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellalia.android.ellalia.AppConfig;
import com.ellalia.android.ellalia.CameraComponent.Enhancer.ImageCropper;
import com.ellalia.android.ellalia.CameraComponent.Enhancer.PageEnhancerActivity;
import com.ellalia.android.ellalia.CameraComponent.camera.CameraActivity;
import com.ellalia.android.ellalia.STApplication;
import com.ellalia.android.ellalia.translation.TranslationRequestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import ae.ellalia.android.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageEnhancerTest {

    @Test
    public void acceptWritesTheCroppedPageAndKeepsTheOriginal() throws Exception {
        // A camera folder as TranslationRequestActivity makes it: the page and an "original" folder.
        File folder = new File(AppConfig.getStorageDirectory() + System.currentTimeMillis());
        // The original subfolder has to exist; the accepted page's unedited bytes are expected in
        // it.
        new File(folder, "original").mkdirs();
        File page = new File(folder, "Image_1.jpg");
        // 400x300, with the left 200 columns set to black.
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 200; x++)
                photo.setPixel(x, y, Color.BLACK);
        try (FileOutputStream out = new FileOutputStream(page)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // Read back so that the copy in original can be compared byte for byte.
        byte[] photoBytes = Files.readAllBytes(page.toPath());

        // The second path is empty; after the first accept the test waits for the activity to
        // finish.
        Intent intent = new Intent().putExtra("IMAGES", new String[] {page.getAbsolutePath(), ""})
                .putExtra("FOLDER_NAME", folder.getAbsolutePath());
        final ActivityController<PageEnhancerActivity> controller =
                Robolectric.buildActivity(PageEnhancerActivity.class, intent).setup();
        // processing is static, so it is shared by every enhancer instance in the JVM.
        runUntil(new Callable<Boolean>() {
            public Boolean call() { return !PageEnhancerActivity.processing; }
        });

        // One frame drawn, as the device does: the cropper places its corners when it draws.
        View screen = controller.get().getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        // The user drags the left side of the crop to the middle of the page: the dark half is cut off.
        View cropper = controller.get().findViewById(R.id.imageCropper);
        // imageBounds is private to the cropper and is read by reflection after the draw.
        Rect bounds = (Rect) field(cropper, "imageBounds");
        float middleY = bounds.exactCenterY();
        // Down on the left edge at mid height, moved to the horizontal center, then up.
        cropper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bounds.left, middleY, 0));
        cropper.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, bounds.exactCenterX(), middleY, 0));
        cropper.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, bounds.exactCenterX(), middleY, 0));

        shadowOf(controller.get()).clickMenuItem(R.id.action_acceptEditing);
        runUntil(new Callable<Boolean>() {
            public Boolean call() { return controller.get().isFinishing(); }
        });

        // The original is copied unchanged before the page is overwritten.
        assertArrayEquals(photoBytes, Files.readAllBytes(new File(folder, "original/Image_1.jpg").toPath()));
        Bitmap cropped = BitmapFactory.decodeFile(page.getAbsolutePath());
        // About 200x300 after a crop at the middle of a 400-wide page; the delta of 8 allows for
        // where the edge lands.
        assertEquals(200, cropped.getWidth(), 8);
        assertEquals(300, cropped.getHeight(), 8);
        // Black has red 0 and white has red 255, so both samples above 200 show the black half is
        // gone.
        assertTrue(Color.red(cropped.getPixel(10, 150)) > 200);
        assertTrue(Color.red(cropped.getPixel(190, 150)) > 200);
        // Accepting queues the page's path for upload.
        assertTrue(STApplication.uploadQueue.contains(page.getAbsolutePath()));
    }

    @Test
    public void effectsAndSlidersShowOnThePageAndGoIntoIt() throws Exception {
        // Dark half rgb(60, 40, 120), light half 230 gray.
        File page = page(1, Color.rgb(60, 40, 120)), next = page(2, Color.rgb(60, 40, 120));
        PageEnhancerActivity enhancer = open(page, next);
        ImageCropper cropper = (ImageCropper) enhancer.findViewById(R.id.imageCropper);
        // The effects menu's first child holds one button per effect; the child index is the
        // effect index used below.
        ViewGroup effects = (ViewGroup) ((ViewGroup) enhancer.findViewById(R.id.quickaction)).getChildAt(0);
        // dark and light half as shown after each effect: lighten, magic color, gray, black and
        // white, white and black, original
        String[] shown = new String[6];
        // Original (0) is applied last, so its check shows the page goes back to its starting
        // colors after the other five.
        for (int effect : new int[] {1, 2, 3, 4, 5, 0}) {
            // Kept to spot the switch; the identity check needs the effect to produce a new Bitmap
            // object.
            final Bitmap before = cropper.getCurrentImage();
            enhancer.findViewById(R.id.quickaction).performClick();
            effects.getChildAt(effect).performClick();
            runUntil(() -> cropper.getCurrentImage() != before);
            Bitmap image = cropper.getCurrentImage();
            // Samples at a quarter and three quarters of the width, at mid height: one in the dark
            // half and one in the light half.
            shown[effect] = rgb(image.getPixel(image.getWidth() / 4, image.getHeight() / 2)) + " "
                    + rgb(image.getPixel(image.getWidth() * 3 / 4, image.getHeight() / 2));
        }
        // About (60,40,120) and (230,230,230), with room for JPEG error.
        assertTrue(shown[0], shown[0].matches("(5|6).,(3|4).,1(1|2). 2[2-4].,2[2-4].,2[2-4]."));
        // Lighten raises the dark half's red above 100.
        assertTrue(shown[1], Integer.parseInt(shown[1].split(",")[0]) > 100);
        // Magic color has to differ from the original and must not leave the dark sample with
        // three equal channels.
        assertTrue(shown[2], !shown[2].equals(shown[0]) && !shown[2].matches("(\\d+),\\1,\\1 .*"));
        // Gray gives equal channels at both samples.
        assertTrue(shown[3], shown[3].matches("(\\d+),\\1,\\1 (\\d+),\\2,\\2"));
        // Black and white takes the dark half to black and the light half to white; the next
        // effect is the reverse.
        assertEquals("0,0,0 255,255,255", shown[4]);
        assertEquals("255,255,255 0,0,0", shown[5]);

        // Contrast to 0%, brightness to 100%, detail to 0%: a flat light page.
        enhancer.findViewById(R.id.seekbar_quickaction).performClick();
        ViewGroup sliders = (ViewGroup) ((ViewGroup) enhancer.findViewById(R.id.seekbar_quickaction)).getChildAt(0);
        // The label shows the name and value of the slider moved last.
        TextView label = (TextView) ((ViewGroup) sliders.getChildAt(0)).getChildAt(0);
        String[] labels = {"Contrast 0%", "Brightness 100%", "Details 0%"};
        // Sliders are children 1 to 3 of the panel; child 2 of each row is its bar.
        for (int slider = 1; slider <= 3; slider++) {
            shadowOf(Looper.getMainLooper()).idle();
            View bar = ((ViewGroup) sliders.getChildAt(slider)).getChildAt(2);
            // Brightness (slider 2) is touched at its right end and the others at x 0, giving 100%
            // and 0%.
            float x = slider == 2 ? bar.getWidth() : 0;
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.getHeight() / 2f, 0));
            }
            assertEquals(labels[slider - 1], label.getText().toString());
        }
        Bitmap adjusted = cropper.getLastImage();
        // The dark half's red above 150 shows that the adjustment lightened it.
        assertTrue(Color.red(adjusted.getPixel(adjusted.getWidth() / 4, adjusted.getHeight() / 2)) > 150);
        accept(enhancer);
        Bitmap written = BitmapFactory.decodeFile(page.getAbsolutePath());
        // On the 300x200 page, (75,100) lies in the dark half and (225,100) in the light half;
        // both come out near 227, within 3.
        assertEquals(227, Color.red(written.getPixel(75, 100)), 3);
        assertEquals(227, Color.blue(written.getPixel(225, 100)), 3);
        // The next page opens with the same values and is written with them too.
        accept(enhancer);
        written = BitmapFactory.decodeFile(next.getAbsolutePath());
        assertEquals(227, Color.red(written.getPixel(75, 100)), 3);
        assertEquals(227, Color.blue(written.getPixel(225, 100)), 3);
    }

    @Test
    public void expandRotateSkipAndDiscard() throws Exception {
        File first = page(1, Color.BLACK), second = page(2, Color.BLACK);
        PageEnhancerActivity enhancer = open(first, second);
        // The left side dragged in, then the whole page taken again and turned left.
        View cropper = enhancer.findViewById(R.id.imageCropper);
        Rect bounds = (Rect) field(cropper, "imageBounds");
        // The left edge is dragged to the center.
        drag(cropper, bounds.left, bounds.exactCenterY(), bounds.exactCenterX());
        ImageView expand = (ImageView) enhancer.findViewById(R.id.expand);
        // Expand takes the whole page again, and its icon switches to the crop icon.
        expand.performClick();
        assertEquals(R.drawable.btn_crop, shadowOf(expand.getDrawable()).getCreatedFromResId());
        enhancer.findViewById(R.id.rotateLeftBtn).performClick();
        // Rotating left from 0 gives 270 degrees.
        assertEquals(270, ((ImageCropper) cropper).getRotationAngle());
        accept(enhancer);
        Bitmap written = BitmapFactory.decodeFile(first.getAbsolutePath());
        // 200x300 from a 300x200 page: the page was turned and not cropped.
        assertEquals(200, written.getWidth(), 8);
        assertEquals(300, written.getHeight(), 8);

        // The second page deleted: gone, not queued.
        enhancer.findViewById(R.id.unCropBtn).performClick();
        // Confirms the delete dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the last page finishes the enhancer.
        runUntil(enhancer::isFinishing);
        assertFalse(second.exists());
        // Only the first page is left in the queue; open cleared it beforehand.
        assertEquals(Arrays.asList(first.getAbsolutePath()), STApplication.uploadQueue);

        // Discard all on a camera's pages: they are deleted and the camera opens again.
        TranslationRequestActivity form = Robolectric.buildActivity(TranslationRequestActivity.class).setup().get();
        // Next followed by item 0 of the chooser leads to a camera intent.
        shadowOf(form).clickMenuItem(R.id.next);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent toCamera = shadowOf(form).getNextStartedActivity();
        // Reassigning folder makes page write into the camera's folder.
        folder = new File(toCamera.getStringExtra("FolderName"));
        File shot = page(1, Color.BLACK);
        // Returning RESULT_OK from the camera makes the form start the enhancer.
        shadowOf(form).receiveResult(toCamera, Activity.RESULT_OK, new Intent());
        Intent toEnhancer = shadowOf(form).getNextStartedActivity();
        PageEnhancerActivity discarding = open(toEnhancer);
        // Back opens the discard dialog, and its positive button discards all pages.
        discarding.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Run once before the files are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shot.exists() || folder.exists());
        // Passes the enhancer's own result code back to the form, with no data.
        shadowOf(form).receiveResult(toEnhancer, shadowOf(discarding).getResultCode(), null);
        // After a discard the form opens the camera again.
        assertEquals(CameraActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    private File folder;

    /** A camera page as TranslationRequestActivity's folder holds it, 300x200, its left half dark. */
    private File page(int number, int dark) throws Exception {
        // Made once per test, since JUnit creates a new instance for each test.
        if (folder == null) {
            folder = new File(AppConfig.getStorageDirectory() + System.currentTimeMillis());
        }
        new File(folder, "original").mkdirs();
        File page = new File(folder, "Image_" + number + ".jpg");
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        // Light half 230 gray; quality 100 keeps the colors close for the pixel checks.
        photo.eraseColor(Color.rgb(230, 230, 230));
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 150; x++)
                photo.setPixel(x, y, dark);
        try (FileOutputStream out = new FileOutputStream(page)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return page;
    }

    private PageEnhancerActivity open(File... pages) throws Exception {
        // Clears the static upload queue so the assertions see only this test's pages.
        STApplication.uploadQueue.clear();
        String[] paths = new String[pages.length];
        for (int i = 0; i < pages.length; i++)
            paths[i] = pages[i].getAbsolutePath();
        // folder must already be set, so page has to be called first.
        return open(new Intent().putExtra("IMAGES", paths).putExtra("FOLDER_NAME", folder.getAbsolutePath()));
    }

    /** Opens the enhancer and waits for its first page, drawn once as the device does. */
    public static PageEnhancerActivity open(Intent intent) throws Exception {
        PageEnhancerActivity enhancer = Robolectric.buildActivity(PageEnhancerActivity.class, intent).setup().get();
        runUntil(() -> !PageEnhancerActivity.processing);
        View screen = enhancer.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        return enhancer;
    }

    /** Accepts the page shown; waits for the next one (drawn once) or the end. */
    public static void accept(PageEnhancerActivity enhancer) throws Exception {
        shadowOf(enhancer).clickMenuItem(R.id.action_acceptEditing);
        // Ends when the activity finishes or the next page has loaded.
        runUntil(() -> enhancer.isFinishing() || !PageEnhancerActivity.processing);
        View screen = enhancer.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /**
     * A one-finger drag along a horizontal line from x to toX.
     */
    private static void drag(View view, float x, float y, float toX) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /**
     * e.g. white gives "255,255,255".
     */
    private static String rgb(int color) {
        return Color.red(color) + "," + Color.green(color) + "," + Color.blue(color);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, not at its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    public static void runUntil(Callable<Boolean> done) throws Exception {
        // Up to 300 rounds, each moving the looper clock 100 ms and sleeping 10 ms: about 30 s of
        // looper time and at least 3 s of real time.
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Checked once more, so a timeout ends in a failed assertion.
        assertTrue(done.call());
    }
}
