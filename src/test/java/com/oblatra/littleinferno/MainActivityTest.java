package com.oblatra.littleinferno;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private static MainActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void launchesFromTheLauncherIntentWithLibrariesAndArguments() {
        MainActivity activity = launch();
        assertTrue(activity.isResumed());
        assertArrayEquals(new String[]{"SDL2", "main"}, activity.getLibraries());
        assertArrayEquals(new String[0], activity.getArguments());

        RuntimeEnvironment.setQualifiers("large");
        assertArrayEquals(new String[]{"/large"}, launch().getArguments());
    }
}
