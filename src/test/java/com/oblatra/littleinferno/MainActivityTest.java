/*
 * Robolectric tests that drive MainActivity through RecordingActivity, which logs each native
 * callback as a string before passing it on, so each test compares one expected list of calls.
 * launch() builds a set-up activity and runs billing startup. It saves those startup calls in
 * startup and then clears calls, so every test begins with an empty log. The helpers pick,
 * purchase and respond build the inputs: a content-resolver cursor and stream, Purchase JSON, and
 * ProductDetails passed to the private onProductDetailsResponse.
 */
package com.oblatra.littleinferno;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsResult;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * pick registers a cursor and a stream for this Uri, and the picker results carry it as their
     * data.
     */
    private static final Uri PHOTO = Uri.parse("content://photos/1");
    private static final BillingResult OK = result(BillingResponseCode.OK);
    private RecordingActivity activity;
    private List<String> startup;
    private String product;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        // The first key of productIDMap, whatever its iteration order makes it; purchase and
        // respond embed it so MainActivity sees a product it knows.
        product = activity.productIDMap.keySet().iterator().next();
        // Startup is copied out before clearing, so only startupWithoutPlayStore… checks these
        // calls and all other tests see only their own.
        activity.IAP_BackendStartup();
        startup = new ArrayList<>(activity.calls);
        activity.calls.clear();
    }

    @Test
    public void launchesFromTheLauncherIntentWithLibrariesAndArguments() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity launched = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(launched.isResumed());
        assertArrayEquals(new String[]{"SDL2", "main"}, launched.getLibraries());
        assertArrayEquals(new String[0], launched.getArguments());

        // Changing the qualifiers affects only activities built afterwards; with "large" the
        // arguments become {"/large"} instead of empty.
        RuntimeEnvironment.setQualifiers("large");
        assertArrayEquals(new String[]{"/large"}, Robolectric.buildActivity(MainActivity.class, intent).setup().get().getArguments());
    }

    @Test
    public void sensorReadingRotatesTheGame() {
        ShadowSensorManager sensors = shadowOf(activity.getSystemService(SensorManager.class));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        activity.orientationInit();

        // A single event with y = -9.8 must give exactly one rotate call, with 180.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, -9.8f, 0}).build());
        assertEquals(List.of("onNativeDeviceRotate 180"), activity.calls);
    }

    @Test
    public void readingsSnapToTheLowerBucketAndRepeatsAreDropped() {
        // The readings test both edges of each bucket: 46 gives 90 and 135 repeats it; 136 gives
        // 180 and 225 repeats; 226 gives 270 and 315 repeats; 316 gives 0 and 45 repeats; -1 adds
        // nothing. That yields four calls.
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
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());

        // The stream is split into two 2560-byte parts, and a SequenceInputStream read returns
        // bytes from one part at a time. A full 5120-byte result therefore shows the reading goes
        // on past the first part.
        pick(5120, 5120);
        // receiveResult matches the picker intent and delivers the result to onActivityResult.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(PHOTO));
        assertEquals(List.of("onPhotoSelected 1 5120"), activity.calls);
    }

    @Test
    public void cancelledEmptyAndShortPicksGiveNoPhoto() {
        // Cancelled, no data Uri, and 100 bytes against a size of 5120 give "2 0", "2 0" and "1 0"
        // in turn. Every failure still delivers an empty array.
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
        // Starting home must leave the game activity running, not finish it.
        assertFalse(activity.isFinishing());
    }

    /**
     * The cursor answers moveToFirst with true and returns size for any column; close does
     * nothing, so the resolver query succeeds. The stream holds 2 × (length / 2) bytes, so an odd
     * length loses one byte, e.g. 101 gives 100.
     */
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
            public void close() {}
        });
        shadowOf(activity.getContentResolver()).registerInputStream(PHOTO, new SequenceInputStream(
                new ByteArrayInputStream(new byte[length / 2]), new ByteArrayInputStream(new byte[length / 2])));
    }

    @Test
    public void startupWithoutPlayStoreIsUnavailableAndSetupAnswersDecide() {
        assertEquals(List.of("IAPSetStatus 2"), startup);
        // After startup's "IAPSetStatus 2", setup finishing with OK records 1 and a later
        // disconnect records 2 again.
        activity.billingClientStateListener.onBillingSetupFinished(OK);
        activity.billingClientStateListener.onBillingServiceDisconnected();
        assertEquals(List.of("IAPSetStatus 1", "IAPSetStatus 2"), activity.calls);
    }

    @Test
    public void productResponsesSucceedOnlyWithAKnownProduct() throws Exception {
        // A failed response records 3, and an OK answer for an unknown id also records 3. Only the
        // known product records 1, adds it, then records 2. The price is empty because the JSON
        // holds no offer details.
        respond(result(BillingResponseCode.SERVICE_UNAVAILABLE), product);
        respond(OK, "unknown");
        respond(OK, product);
        assertEquals(List.of("IAPSetProductListStatus 3", "IAPSetProductListStatus 3", "IAPSetProductListStatus 1",
                "IAPAddProduct 1 '' Holiday Gift", "IAPSetProductListStatus 2"), activity.calls);
    }

    @Test
    public void productListAndPurchaseFailWithoutAReadyClient() {
        // Setup never finishes here, so fetching records list status 3 and the purchase records
        // status 4 for product 1.
        activity.IAP_BackendFetchProducts();
        activity.IAP_BackendPurchaseProduct(MainActivity.eIAP_ProductID.HOHO_HOLIDAY);
        assertEquals(List.of("IAPSetProductListStatus 3", "IAPSetProductStatus 1 4"), activity.calls);
    }

    @Test
    public void purchaseUpdatesSetStatusesAndAcknowledgeOnlyNewPurchases() throws Exception {
        MainActivity.PurchasesUpdatedAdapter updates = new MainActivity.PurchasesUpdatedAdapter(activity);
        // JSON state 0 already acknowledged gives 3 and state 4 gives 2. User cancel gives 0 and
        // error gives 4. An unacknowledged state 0 gives 3 again.
        updates.onPurchasesUpdated(OK, List.of(purchase(0, true)));
        updates.onPurchasesUpdated(OK, List.of(purchase(4, false)));
        updates.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        updates.onPurchasesUpdated(result(BillingResponseCode.ERROR), null);
        updates.onPurchasesUpdated(OK, List.of(purchase(0, false)));
        assertEquals(List.of("IAPSetProductStatus 1 3", "IAPSetProductStatus 1 2", "IAPSetProductStatus 1 0",
                "IAPSetProductStatus 1 4", "IAPSetProductStatus 1 3"), activity.calls);

        // Only the last is acknowledged; the client answers on its own thread.
        for (int wait = 0; wait < 50 && ShadowLog.getLogsForTag("BILLING").isEmpty(); wait++)
            Thread.sleep(100);
        // The extra wait after the first BILLING entry gives any second acknowledgement time to
        // log before the count.
        Thread.sleep(200);
        // Exactly one entry shows the already-acknowledged purchase was not acknowledged again.
        assertEquals(1, ShadowLog.getLogsForTag("BILLING").size());
    }

    @Test
    public void restoreMarksOwnedPurchasesOnlyOnSuccess() throws Exception {
        // Restore without a ready client records nothing; then a failed query ignores its purchase
        // and only the OK query marks product 1 with 3.
        activity.IAP_BackendRestorePurchases();
        MainActivity.PurchasesResponseAdapter restore = new MainActivity.PurchasesResponseAdapter(activity);
        restore.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_UNAVAILABLE), List.of(purchase(0, true)));
        restore.onQueryPurchasesResponse(OK, List.of(purchase(0, true)));
        assertEquals(List.of("IAPSetProductStatus 1 3"), activity.calls);
    }

    /** Records each call to the native side, then passes it on. */
    public static class RecordingActivity extends MainActivity {
        /**
         * Synchronized because billing callbacks can add from the client's own thread while the
         * test thread reads.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        @Override
        protected void onPhotoSelected(int resultCode, byte[] byteArray) {
            // A null array would throw here, so passing tests also show MainActivity sends an
            // empty array on failure.
            calls.add("onPhotoSelected " + resultCode + " " + byteArray.length);
            super.onPhotoSelected(resultCode, byteArray);
        }

        @Override
        protected void onNativeDeviceRotate(int orientation) {
            calls.add("onNativeDeviceRotate " + orientation);
            super.onNativeDeviceRotate(orientation);
        }

        @Override
        protected void IAPSetStatus(int status) {
            calls.add("IAPSetStatus " + status);
            super.IAPSetStatus(status);
        }

        @Override
        protected void IAPSetProductListStatus(int status) {
            calls.add("IAPSetProductListStatus " + status);
            super.IAPSetProductListStatus(status);
        }

        @Override
        protected void IAPSetProductStatus(int productID, int status) {
            calls.add("IAPSetProductStatus " + productID + " " + status);
            super.IAPSetProductStatus(productID, status);
        }

        @Override
        protected void IAPAddProduct(int productID, String priceString, String productName, String productDescription) {
            // The price is quoted so an empty price shows as ''.
            calls.add("IAPAddProduct " + productID + " '" + priceString + "' " + productName + " " + productDescription);
            super.IAPAddProduct(productID, priceString, productName, productDescription);
        }
    }

    private static BillingResult result(int responseCode) {
        // Only the response code is set; the debug message keeps the builder's default.
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    private Purchase purchase(int purchaseState, boolean acknowledged) throws Exception {
        // The purchase lists only the chosen product; purchaseState and acknowledged come from the
        // caller.
        return new Purchase("{\"productIds\":[\"" + product + "\"],\"purchaseState\":" + purchaseState
                + ",\"purchaseToken\":\"token\",\"acknowledged\":" + acknowledged + "}", "");
    }

    private void respond(BillingResult result, String productId) throws Exception {
        // The constructor is opened with setAccessible so a ProductDetails can be built straight
        // from JSON. Its name and description give "Holiday Gift" in the recorded call.
        Constructor<ProductDetails> details = ProductDetails.class.getDeclaredConstructor(String.class);
        details.setAccessible(true);
        List<ProductDetails> list = List.of(details.newInstance("{\"productId\":\"" + productId
                + "\",\"type\":\"inapp\",\"name\":\"Holiday\",\"description\":\"Gift\"}"));
        // onProductDetailsResponse is reached by reflection and called with no unfetched products.
        Method response = MainActivity.class.getDeclaredMethod("onProductDetailsResponse", BillingResult.class,
                QueryProductDetailsResult.class);
        response.setAccessible(true);
        response.invoke(activity, result, QueryProductDetailsResult.create(list, List.of()));
    }
}
