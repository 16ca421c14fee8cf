/*
 * Stores camera and page enhancer choices as typed entries in one private SharedPreferences file,
 * which the constructor opens. Each setter builds its own Editor and commits it synchronously,
 * either directly or through putInt and putBoolean. Each getter reads with a fixed default, so a
 * value that was never set still returns something usable. The keys are private constants, so
 * every instance reads and writes the same entries, and the first-run and completed flags share
 * the file with the picture and slider settings.
 */
package com.ellalia.android.ellalia.CameraComponent;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Camera and page enhancer settings, kept in their own private SharedPreferences file. Every
 * setter commits at once, so a value set here is stored when the next screen reads it.
 */
public class CameraSettings {

    /**
     * Every instance opens this same file name, so instances created on different screens see each
     * other's writes.
     */
    private static final String preferencesFileName = "cameraSettings";
    /**
     * Each key must always be read with the getter type its setter writes, because
     * SharedPreferences throws ClassCastException when a key is read as a different type.
     */
    private static final String flashModeKey = "flashMode";
    private static final String balancerKey = "balancerEnabled";
    private static final String gridModeKey = "gridMode";
    private static final String pictureWidthKey = "pictureWidth";
    private static final String pictureHeightKey = "pictureHeight";
    private static final String contrastKey = "contrast";
    private static final String brightnessKey = "brightness";
    private static final String detailKey = "detail";
    private static final String effectTypeKey = "effectType";
    private static final String cancelledKey = "cancelled";
    private static final String firstRunKey = "firstRun";
    private static final String activeKey = "active";
    private static final String timestampKey = "timestamp";
    private static final String dateKey = "date";
    private static final String completedKey = "completed";

    /**
     * Opened once in the constructor and used for every read and write that follows.
     */
    private SharedPreferences preferences;

    public CameraSettings(Context context) {
        preferences = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
    }

    /**
     * Used by the int setters: each call gets a new Editor and commits it synchronously, so the
     * value is on disk before the method returns; the boolean that commit returns is dropped.
     */
    private void putInt(String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Boolean counterpart of putInt, with the same synchronous commit.
     */
    private void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Writes the string directly rather than through a helper, but commits synchronously in the
     * same way.
     */
    public void setFlashMode(String flashMode) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(flashModeKey, flashMode);
        editor.commit();
    }

    public String getFlashMode() {
        // "" until a mode is saved: the callers then keep the camera's own mode.
        return preferences.getString(flashModeKey, "");
    }

    public void setBalancerEnabled(boolean enabled) {
        putBoolean(balancerKey, enabled);
    }

    public boolean isBalancerEnabled() {
        return preferences.getBoolean(balancerKey, false);
    }

    /**
     * The int is stored exactly as given; no range is checked here.
     */
    public void setGridMode(int mode) {
        putInt(gridModeKey, mode);
    }

    public int getGridMode() {
        // Returns 0 when no grid mode has been saved.
        return preferences.getInt(gridModeKey, 0);
    }

    /**
     * Width and height use separate keys and separate commits, so both must be set before a size
     * is read back.
     */
    public void setPictureWidth(int width) {
        putInt(pictureWidthKey, width);
    }

    public int getPictureWidth() {
        // 0 until a resolution is chosen: CameraActivity then takes the largest size.
        return preferences.getInt(pictureWidthKey, 0);
    }

    public void setPictureHeight(int height) {
        putInt(pictureHeightKey, height);
    }

    /**
     * Returns 0 until a height is set, like the width.
     */
    public int getPictureHeight() {
        return preferences.getInt(pictureHeightKey, 0);
    }

    // The slider values are SeekBar progresses; the defaults are the positions the page enhancer
    // puts its bars at (contrast 50, brightness 50, detail 100).
    public void setContrast(int contrast) {
        putInt(contrastKey, contrast);
    }

    public int getContrast() {
        return preferences.getInt(contrastKey, 50);
    }

    public void setBrightness(int brightness) {
        putInt(brightnessKey, brightness);
    }

    public int getBrightness() {
        return preferences.getInt(brightnessKey, 50);
    }

    public void setDetail(int detail) {
        putInt(detailKey, detail);
    }

    public int getDetail() {
        return preferences.getInt(detailKey, 100);
    }

    /**
     * The getter returns effect type 0 when nothing has been stored.
     */
    public void setEffectType(int effectType) {
        putInt(effectTypeKey, effectType);
    }

    public int getEffectType() {
        return preferences.getInt(effectTypeKey, 0);
    }

    /**
     * This class writes the cancelled flag but never reads it back.
     */
    public void setCancelled(boolean cancelled) {
        putBoolean(cancelledKey, cancelled);
    }

    /**
     * True until save() has run once.
     */
    public boolean isFirstRun() {
        // The default of true makes a fresh install, or cleared app data, count as a first run.
        return preferences.getBoolean(firstRunKey, true);
    }

    public void setActive(boolean active) {
        putBoolean(activeKey, active);
    }

    /**
     * Stored as a long under its own key; this class has no getter for it.
     */
    public void setTimestamp(long timestamp) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(timestampKey, timestamp);
        editor.commit();
    }

    /**
     * The date string is stored exactly as given, without being parsed.
     */
    public void setDate(String date) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(dateKey, date);
        editor.commit();
    }

    public String getDate() {
        return preferences.getString(dateKey, "");
    }

    /**
     * Marks the first run as done.
     */
    public void save() {
        // Writing false makes isFirstRun return false from then on; nothing in this class sets it
        // back to true.
        putBoolean(firstRunKey, false);
    }

    /**
     * Like setActive and setCancelled, this flag is written here but never read by this class.
     */
    public void setCompleted(boolean completed) {
        putBoolean(completedKey, completed);
    }
}
