package com.ellalia.android.ellalia.CameraComponent;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.ellalia.android.ellalia.AppConfig;
import com.ellalia.android.ellalia.CameraComponent.Enhancer.PageEnhancerActivity;
import com.ellalia.android.ellalia.STApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import ae.ellalia.android.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageEnhancerTest {

    @Test
    public void acceptWritesTheCroppedPageAndKeepsTheOriginal() throws Exception {
        // A camera folder as TranslationRequestActivity makes it: the page and an "original" folder.
        File folder = new File(AppConfig.getStorageDirectory() + System.currentTimeMillis());
        new File(folder, "original").mkdirs();
        File page = new File(folder, "Image_1.jpg");
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 200; x++)
                photo.setPixel(x, y, Color.BLACK);
        try (FileOutputStream out = new FileOutputStream(page)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        byte[] photoBytes = Files.readAllBytes(page.toPath());

        Intent intent = new Intent().putExtra("IMAGES", new String[] {page.getAbsolutePath(), ""})
                .putExtra("FOLDER_NAME", folder.getAbsolutePath());
        final ActivityController<PageEnhancerActivity> controller =
                Robolectric.buildActivity(PageEnhancerActivity.class, intent).setup();
        runUntil(new Callable<Boolean>() {
            public Boolean call() { return !PageEnhancerActivity.processing; }
        });

        // One frame drawn, as the device does: the cropper places its corners when it draws.
        View screen = controller.get().getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        // The user drags the left side of the crop to the middle of the page: the dark half is cut off.
        View cropper = controller.get().findViewById(R.id.imageCropper);
        Rect bounds = (Rect) field(cropper, "imageBounds");
        float middleY = bounds.exactCenterY();
        cropper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bounds.left, middleY, 0));
        cropper.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, bounds.exactCenterX(), middleY, 0));
        cropper.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, bounds.exactCenterX(), middleY, 0));

        shadowOf(controller.get()).clickMenuItem(R.id.action_acceptEditing);
        runUntil(new Callable<Boolean>() {
            public Boolean call() { return controller.get().isFinishing(); }
        });

        assertArrayEquals(photoBytes, Files.readAllBytes(new File(folder, "original/Image_1.jpg").toPath()));
        Bitmap cropped = BitmapFactory.decodeFile(page.getAbsolutePath());
        assertEquals(200, cropped.getWidth(), 8);
        assertEquals(300, cropped.getHeight(), 8);
        assertTrue(Color.red(cropped.getPixel(10, 150)) > 200);
        assertTrue(Color.red(cropped.getPixel(190, 150)) > 200);
        assertTrue(STApplication.uploadQueue.contains(page.getAbsolutePath()));
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void runUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }
}
