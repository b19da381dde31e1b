package com.oblatra.littleinferno;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** MainActivity with each call to the native side recorded as a line, then passed on to it. */
public class RecordingActivity extends MainActivity {
    final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Override
    protected void onPhotoSelected(int resultCode, byte[] byteArray) {
        calls.add("onPhotoSelected " + resultCode + " " + byteArray.length);
        super.onPhotoSelected(resultCode, byteArray);
    }

    @Override
    protected void onNativeDeviceRotate(int orientation) {
        calls.add("onNativeDeviceRotate " + orientation);
        super.onNativeDeviceRotate(orientation);
    }
}
