/*
 * Detects a repeated shake from accelerometer readings, then saves the current activity's screen
 * as a PNG on external storage and opens FeedbackActivity with that file's path. A lazily created
 * single instance keeps the state: the activity, supplied by setActivity, is held weakly, and the
 * capturing flag blocks further captures until setCapturing(false) is called. It also hands out
 * the manually entered email, but only when it is a valid address.
 */
package com.lanrilor.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import com.lanrilor.core.AppResources;
import com.lanrilor.ui.activity.FeedbackActivity;
import com.lanrilor.util.FileUtils;
import com.lanrilor.util.StreamUtils;
import com.lanrilor.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ShakeFeedbackManager implements SensorEventListener {

    /**
     * Creation is not synchronized, and the Context from the first caller is kept for the life of
     * the instance.
     */
    public static ShakeFeedbackManager instance;

    /**
     * Held weakly so the manager does not keep the activity alive; takeScreenshot returns early
     * once it is cleared.
     */
    private WeakReference<Activity> activityRef;

    private String screenshotDirName = "Feedback Screenshots";
    private String screenshotPath;

    /**
     * Set true when a capture starts and never cleared in this class; only setCapturing resets it.
     */
    private boolean capturing = false;
    private boolean active = false;
    private int shakeCount;
    private long lastShakeTime;

    private String email;
    private Context context;

    private SensorManager sensorManager;
    private Sensor accelerometer;

    private ShakeFeedbackManager(Context context){
        this.context = context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on a device without an accelerometer.
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }


    public static ShakeFeedbackManager getInstance(Context context){

        if(instance == null){
            instance = new ShakeFeedbackManager(context);
        }

        return instance;

    }

    private void takeScreenshot(){

        // Cleaning runs before the activity check, so the folder is emptied even when no capture
        // follows, and at most the latest screenshot is left.
        cleanScreenshotDirectory();

        if (null == activityRef || null == activityRef.get()) return;

        Toast.makeText(context,
                context.getResources().getString(AppResources.ComplianceErrorCodes.feedback_screenshot_toast),
                Toast.LENGTH_SHORT ).show();
        Activity curActivity = activityRef.get();

        View v1 = curActivity.getWindow().getDecorView().findViewById(android.R.id.content).getRootView();

        v1.setDrawingCacheEnabled(true);
        // The cache is copied before it is disabled, because disabling the drawing cache releases
        // the cached bitmap.
        Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
        v1.setDrawingCacheEnabled(false);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();

        // When storage is not mounted, no file is written and FeedbackActivity is not started, but
        // capturing stays true.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            FileOutputStream fos = null;

            File folder = new File (Environment.getExternalStorageDirectory(), screenshotDirName);
            if (!folder.exists()) {
                folder.mkdir();
            }
            File screenshotFile = new File (folder, System.currentTimeMillis() + ".png");
            screenshotPath = screenshotFile.getAbsolutePath();

            try {
                fos = new FileOutputStream(screenshotFile);
                fos.write(byteArray);
                fos.flush();
            } catch (IOException e) {
                Logger.error("Exception while taking Screenshot for Feedback",e.getMessage());
            } finally {
                StreamUtils.closeQuietly(fos);
            }

            Intent i = new Intent(context, FeedbackActivity.class);
            // NEW_TASK is needed because the stored context may not be an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("screenshot_path", screenshotPath);
            context.startActivity(i);

        }

    }

    private void cleanScreenshotDirectory(){

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File folder = new File (Environment.getExternalStorageDirectory(), screenshotDirName);
            if (folder.exists()) {
                try {
                    FileUtils.cleanDirectory(folder);
                } catch (IOException e) {
                    Logger.error("Exception", e);
                }
            }
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // not needed but overridden

    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Acceleration minus Gx on the x-axis
        float x = event.values[0];
        // Acceleration minus Gy on the y-axis
        float y = event.values[1];
        // Acceleration minus Gz on the z-axis
        float z = event.values[2];

        float Gforce = SensorManager.GRAVITY_EARTH;

        // Express acceleration in units of g
        float gX = x / Gforce;
        float gY = y / Gforce;
        float gZ = z / Gforce;

        // gForce will be close to 1 when there is no movement.
        float gForce = (float) Math.sqrt(gX * gX + gY * gY + gZ * gZ);

        // At rest the magnitude is about 9.81 / 9.81 = 1, so the 2.7 threshold needs roughly 26.5
        // m/s² in total.
        if (gForce > 2.7F) { // 2.7 is shake sensitivity

            long now = System.currentTimeMillis();

            // A reading within 500 ms of the last counted shake is dropped without moving
            // lastShakeTime.
            if (lastShakeTime + 500 > now) {
                // ignore shake events too close to each other (500ms)
                return;
            }

            // E.g. shakes at 0 ms and 800 ms count 1 and 2 and trigger a capture, but shakes at 0
            // and 5000 ms reset the count, so the second counts as 1.
            if (lastShakeTime + 4000 < now) {
                // reset the shake count after 4 seconds of no shakes
                shakeCount = 0;
            }

            lastShakeTime = now;
            shakeCount++;

            // The second counted shake within the window starts a capture, unless one is already
            // flagged.
            if (shakeCount > 1 && !this.capturing) {
                this.capturing = true;
                takeScreenshot();
            }

        }

    }

    /**
     * Returns null when the address is unset or does not match Patterns.EMAIL_ADDRESS.
     */
    public String getEmail(){

        if(email != null){
            if(Patterns.EMAIL_ADDRESS.matcher(email).matches()){
                return email;
            }
        }
        return null;
    }

    public void setActivity(Activity activity) {
        this.activityRef = new WeakReference<Activity>(activity);
    }

    /**
     * The caller must pass false to allow another shake-triggered capture.
     */
    public void setCapturing(boolean val){
        this.capturing = val;
    }

    public boolean isActive() {
        return this.active;
    }
}
