/*
 * Follows the device's rotation sensor, snaps each angle to 0, 90, 180 or 270 and tells native
 * code through MainActivity only when that value changes; MainActivity.curOrientation holds the
 * last value sent.
 */
package com.oblatra.littleinferno;

import android.content.Context;
import android.view.OrientationEventListener;

class OrientationListener extends OrientationEventListener {
    final MainActivity mainActivity;

    OrientationListener(MainActivity activity, Context ctx) {
        super(ctx);
        this.mainActivity = activity;
    }

    // Snaps a sensor angle to the nearest multiple of 90 degrees.
    private int normalizeOrientation(int orientation) {
        if (orientation > 315 || orientation <= 45) return 0;
        else if (orientation <= 135) return 90;
        else if (orientation <= 225) return 180;
        else return 270;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        final int normalized = normalizeOrientation(orientation);
        // The sensor reports -1 when the device lies flat, and normalizeOrientation maps that to
        // 0.
        if (normalized != mainActivity.curOrientation) {
            mainActivity.curOrientation = normalized;
            mainActivity.onNativeDeviceRotate(normalized);
        }
    }
}
