package com.oblatra.littleinferno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private static final Uri PHOTO = Uri.parse("content://photos/1");
    private RecordingActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();
    }

    @Test
    public void sensorReadingRotatesTheGame() {
        ShadowSensorManager sensors = shadowOf(activity.getSystemService(SensorManager.class));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        activity.orientationInit();

        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, -9.8f, 0}).build());
        assertEquals(List.of("onNativeDeviceRotate 180"), activity.calls);
        assertEquals(180, activity.curOrientation);
    }

    @Test
    public void readingsSnapToTheLowerBucketAndRepeatsAreDropped() {
        OrientationListener listener = new OrientationListener(activity, activity);
        for (int reading : new int[]{46, 135, 136, 225, 226, 315, 316, 45, -1})
            listener.onOrientationChanged(reading);
        assertEquals(List.of("onNativeDeviceRotate 90", "onNativeDeviceRotate 180",
                "onNativeDeviceRotate 270", "onNativeDeviceRotate 0"), activity.calls);
    }

    @Test
    public void pickedPhotoReachesTheGameWhole() {
        activity.selectPhoto();
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_IMAGE_GET, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());

        pick(5120, 5120);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(PHOTO));
        assertEquals(List.of("onPhotoSelected 1 5120"), activity.calls);
    }

    @Test
    public void cancelledEmptyAndShortPicksGiveNoPhoto() {
        activity.onActivityResult(MainActivity.REQUEST_IMAGE_GET, Activity.RESULT_CANCELED, new Intent().setData(PHOTO));
        activity.onActivityResult(MainActivity.REQUEST_IMAGE_GET, Activity.RESULT_OK, new Intent());
        pick(5120, 100);
        activity.onActivityResult(MainActivity.REQUEST_IMAGE_GET, Activity.RESULT_OK, new Intent().setData(PHOTO));
        assertEquals(List.of("onPhotoSelected 2 0", "onPhotoSelected 2 0", "onPhotoSelected 1 0"), activity.calls);
    }

    @Test
    public void homeIsStartedInFrontOfTheGame() {
        activity.navigateToHome();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
    }

    /** The content resolver reports size bytes for the photo, and its stream holds length bytes. */
    private void pick(int size, int length) {
        shadowOf(activity.getContentResolver()).setCursor(PHOTO, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getInt(int column) {
                return size;
            }

            @Override
            public void close() {
            }
        });
        shadowOf(activity.getContentResolver()).registerInputStream(PHOTO, new ByteArrayInputStream(new byte[length]));
    }
}
