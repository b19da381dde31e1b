/*
 * Extends the SDL activity so a native game library can reach Android services: photo picking,
 * sending the app home, device rotation and Google Play Billing in-app purchases. Native code
 * starts billing, fetches products, restores and buys through the IAP_Backend methods. Billing
 * replies arrive on small adapter objects and are turned into status codes sent back through the
 * native IAPSet methods and IAPAddProduct. Calls depend on order: startup builds billingClient,
 * and a purchase needs details that only a successful fetch puts in productDetailsMap.
 * productIDMap links store product ids to native product codes in both directions of this flow.
 */
package com.oblatra.littleinferno;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.libsdl.app.SDLActivity;

public class MainActivity extends SDLActivity {
    /**
     * Tags the picker request so onActivityResult can ignore other results; it shares the value 1
     * with PHOTO_SELECTED, but the two are unrelated.
     */
    static final int REQUEST_IMAGE_GET = 1;
    static final int PHOTO_SELECTED = 1;
    static final int PHOTO_CANCELED = 2;

    /**
     * The constants in these annotation types are the int codes exchanged with native code;
     * product codes are the values of productIDMap.
     */
    public @interface eIAP_ProductID {
        int HOHO_HOLIDAY = 1;
    }

    public @interface eIAP_Status {
        int UNKNOWN = 0;
        int AVAILABLE = 1;
        int UNAVAILABLE = 2;
    }

    /**
     * onProductDetailsResponse reports either FAILED alone, or WAITING then SUCCESS around the
     * IAPAddProduct calls.
     */
    public @interface eIAP_ProductListStatus {
        int UNKNOWN = 0;
        int WAITING = 1;
        int SUCCESS = 2;
        int FAILED = 3;
    }

    public @interface eIAP_PurchaseStatus {
        int NOT_PURCHASED = 0;
        int WAITING = 1;
        int WAITING_PENDING = 2;
        int OWNED = 3;
        int FAILED = 4;
    }

    void orientationInit() {
        // The activity is passed twice: once as the target for rotation callbacks and once as the
        // Context the sensor listener needs; enable() starts delivery.
        new OrientationListener(this, this).enable();
    }

    void selectPhoto() {
        // Lets any content provider offer one image; the answer comes back in onActivityResult
        // under REQUEST_IMAGE_GET.
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_IMAGE_GET);
    }

    void navigateToHome() {
        // Shows the home screen, which moves this app to the background without finishing the
        // activity.
        startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
    }

    void IAP_BackendStartup() {
        billingStart();
    }

    void IAP_BackendFetchProducts() {
        // Fails at once if billing was never started or is not connected, so the native side is
        // not left waiting.
        if (!IAP_IsReady()) {
            IAPSetProductListStatus(eIAP_ProductListStatus.FAILED);
            return;
        }
        final List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        // Each key of productIDMap is queried as a one-time (INAPP) product; the reply goes to
        // onProductDetailsResponse.
        for (final String productId : productIDMap.keySet())
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP).build());
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                this::onProductDetailsResponse);
    }

    void IAP_BackendRestorePurchases() {
        // Asks for the INAPP purchases the account already holds; the reply reaches
        // onRestorePurchasesResponse through PurchasesResponseAdapter.
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesResponseAdapter(this));
    }

    void IAP_BackendPurchaseProduct(@eIAP_ProductID int productID) {
        // Details exist only for products returned by the last successful fetch; any other product
        // fails here.
        final ProductDetails productDetails = productDetailsMap.get(productID);
        if (!IAP_IsReady() || productDetails == null) {
            IAPSetProductStatus(productID, eIAP_PurchaseStatus.FAILED);
            return;
        }
        // WAITING is set before the purchase screen opens; the final status comes later through
        // PurchasesUpdatedAdapter and IAP_ProcessPurchases.
        IAPSetProductStatus(productID, eIAP_PurchaseStatus.WAITING);
        billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build())).build());
    }

    @Override
    protected String[] getLibraries() {
        try {
            // SDLActivity loads these in array order, so SDL2 comes before the library named by
            // the main_library entry in the manifest metadata.
            return new String[]{
                    "SDL2",
                    getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA).metaData.getString("main_library")
            };
        } catch (PackageManager.NameNotFoundException ex) {
            // An override cannot add a checked exception, so the lookup failure is rethrown
            // unchecked.
            throw new RuntimeException(ex);
        }
    }

    @Override
    protected String[] getArguments() {
        // Keeps only the size bits of screenLayout: LARGE (3) and XLARGE (4) pass the test below,
        // NORMAL (2) and SMALL (1) do not.
        final int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        final boolean isLarge = (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE);

        // Large screens give native main the single argument "/large"; other screens keep the
        // arguments SDLActivity supplies.
        if (isLarge)
            return new String[]{"/large"};
        else
            return super.getArguments();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_IMAGE_GET)
            return;
        // A cancel, a failed pick or a result without a URI all reach native code as
        // PHOTO_CANCELED with an empty array.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            onPhotoCanceled();
            return;
        }
        final Uri selectedImage = data.getData();
        int size = 0;
        // The provider's SIZE column sets the buffer size; with no cursor or no row, size stays 0
        // and loadFileStream returns an empty array.
        try (Cursor cursor = getContentResolver().query(selectedImage, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst())
                size = cursor.getInt(0);
        }
        onPhotoSelected(PHOTO_SELECTED, loadFileStream(selectedImage, size));
    }

    /**
     * Implemented in native code; this class always passes a non-null array, which may be empty
     * even with PHOTO_SELECTED.
     */
    protected native void onPhotoSelected(int resultCode, byte[] byteArray);

    private void onPhotoCanceled() {
        onPhotoSelected(PHOTO_CANCELED, new byte[0]);
    }

    /**
     * A purchase may hold several store ids; each one found in productIDMap gets the status, and
     * unknown ids are skipped.
     */
    private void markProductStatuses(List<Purchase> purchases, final int status) {
        for (final Purchase purchase : purchases)
            for (final String productId : purchase.getProducts()) {
                final Integer productID = productIDMap.get(productId);
                if (productID != null)
                    IAPSetProductStatus(productID, status);
            }
    }

    private void acknowledgePurchase(Purchase purchase) {
        // Play Billing refunds purchases that stay unacknowledged; the reply here is only logged
        // and changes no status.
        billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                new AcknowledgeResponseAdapter());
    }

    /**
     * Sorts purchases by state: PURCHASED ones are acknowledged when needed and become OWNED,
     * PENDING ones become WAITING_PENDING, and any other state changes nothing.
     */
    private void processPurchases(List<Purchase> purchaseList) {
        final List<Purchase> owned = new ArrayList<>();
        final List<Purchase> pending = new ArrayList<>();
        for (final Purchase purchase : purchaseList) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged())
                    acknowledgePurchase(purchase);
                owned.add(purchase);
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                pending.add(purchase);
            }
        }
        // OWNED is written first, so a product found in both lists ends as WAITING_PENDING.
        markProductStatuses(owned, eIAP_PurchaseStatus.OWNED);
        markProductStatuses(pending, eIAP_PurchaseStatus.WAITING_PENDING);
    }

    protected native void IAPSetStatus(@eIAP_Status int status);

    protected native void IAPSetProductListStatus(@eIAP_ProductListStatus int status);

    protected native void IAPSetProductStatus(int productID, @eIAP_PurchaseStatus int status);

    protected native void IAPAddProduct(@eIAP_ProductID int productID, String priceString, String productName,
                                        String productDescription);

    /**
     * Handles the result of a purchase screen: OK with a list processes it; OK with a null list
     * and every other code fall through to the bulk update below.
     */
    protected void IAP_ProcessPurchases(BillingResult billingResult, List<Purchase> purchases) {
        final int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            processPurchases(purchases);
            return;
        }
        // The list may be null, so no product is left WAITING.
        final int status = responseCode == BillingClient.BillingResponseCode.USER_CANCELED
                ? eIAP_PurchaseStatus.NOT_PURCHASED : eIAP_PurchaseStatus.FAILED;
        // Every known product gets the status, not only the one being bought; for example, code
        // ERROR sets HOHO_HOLIDAY to FAILED.
        for (final int productID : productIDMap.values())
            IAPSetProductStatus(productID, status);
    }

    protected void billingStart() {
        // Pending purchases are enabled for one-time products, which is why PENDING can reach
        // processPurchases; the listener receives every purchase update.
        billingClient = BillingClient.newBuilder(this)
                .setListener(new PurchasesUpdatedAdapter(this))
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        billingClientStateListener = new BillingSetupListener(this);
        // Connecting is asynchronous; readiness is reported later through BillingSetupListener,
        // and until then IAP_IsReady is false.
        billingClient.startConnection(billingClientStateListener);
    }

    protected void finishIAPStartup() {
        IAPSetStatus(eIAP_Status.AVAILABLE);
    }

    protected native void onNativeDeviceRotate(int orientation);

    static final class PurchasesUpdatedAdapter implements PurchasesUpdatedListener {
        public final MainActivity activity;

        PurchasesUpdatedAdapter(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            activity.IAP_ProcessPurchases(billingResult, purchases);
        }
    }

    /**
     * Only logs the outcome; a failed acknowledgment does not change any product status.
     */
    static void acknowledgePurchaseCallback(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
            Log.d("BILLING", "Acknowledge successful");
        else
            Log.d("BILLING", "Acknowledge failed: " + billingResult);
    }


    static final class AcknowledgeResponseAdapter implements AcknowledgePurchaseResponseListener {
        @Override
        public final void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            acknowledgePurchaseCallback(billingResult);
        }
    }

    static final class PurchasesResponseAdapter implements PurchasesResponseListener {
        public final MainActivity activity;

        PurchasesResponseAdapter(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
            activity.onRestorePurchasesResponse(billingResult, purchases);
        }
    }

    /**
     * Setup failure and a later disconnect both report UNAVAILABLE; neither path reconnects here.
     */
    class BillingSetupListener implements BillingClientStateListener {
        final MainActivity mainActivity;

        BillingSetupListener(final MainActivity mainActivity) {
            this.mainActivity = mainActivity;
        }

        @Override
        public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                mainActivity.finishIAPStartup();
            else
                mainActivity.IAPSetStatus(eIAP_Status.UNAVAILABLE);
        }

        @Override
        public void onBillingServiceDisconnected() {
            mainActivity.IAPSetStatus(eIAP_Status.UNAVAILABLE);
        }
    }

    /**
     * ITEM_ALREADY_OWNED is accepted like OK; any other code returns and leaves every status as it
     * was.
     */
    void onRestorePurchasesResponse(@NonNull BillingResult result, @NonNull List<Purchase> purchases) {
        final int responseCode = result.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK && responseCode != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            return;
        }

        processPurchases(purchases);
    }

    /**
     * Both stay null until billingStart runs.
     */
    BillingClientStateListener billingClientStateListener = null;
    BillingClient billingClient = null;

    /**
     * Store product id to native product code; keys drive the fetch, values drive the bulk update
     * in IAP_ProcessPurchases. The double braces create an anonymous HashMap subclass.
     */
    Map<String, Integer> productIDMap = new HashMap<String, Integer>() {{
        put("little_inferno_ho_ho_holiday_game_of_the_decade_edition", eIAP_ProductID.HOHO_HOLIDAY);
    }};
    /**
     * Filled by onProductDetailsResponse and read by IAP_BackendPurchaseProduct.
     */
    Map<Integer, ProductDetails> productDetailsMap = new HashMap<>();

    private boolean IAP_IsReady() {
        return billingClient != null && billingClient.isReady();
    }

    private void onProductDetailsResponse(@NonNull BillingResult result, @NonNull QueryProductDetailsResult details) {
        Log.d("BILLING", "Product fetch result: " + result);

        // Cleared first, so details from an earlier fetch never survive a failed one.
        productDetailsMap.clear();
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.d("BILLING", "Products " + details.getProductDetailsList());
            for (final ProductDetails productDetails : details.getProductDetailsList()) {
                Integer product = productIDMap.get(productDetails.getProductId());
                if (product != null) {
                    productDetailsMap.put(product, productDetails);
                }
            }
        }

        // Empty when the response was not OK or when no returned id is in productIDMap.
        if (productDetailsMap.isEmpty()) {
            IAPSetProductListStatus(eIAP_ProductListStatus.FAILED);
        } else {
            IAPSetProductListStatus(eIAP_ProductListStatus.WAITING);
            for (final Map.Entry<Integer, ProductDetails> pair : productDetailsMap.entrySet()) {
                final ProductDetails productDetails = pair.getValue();
                final ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
                // A product with no one-time offer is sent with an empty price string.
                final String priceString = offerDetails == null ? "" : offerDetails.getFormattedPrice();
                IAPAddProduct(pair.getKey(), priceString, productDetails.getName(), productDetails.getDescription());
            }
            IAPSetProductListStatus(eIAP_ProductListStatus.SUCCESS);
        }
    }

    /**
     * Last normalized angle sent to native code; it starts at UNSPECIFIED (-1), which no
     * normalized angle equals, so the first reading is always sent.
     */
    int curOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    private byte[] loadFileStream(Uri selectedImage, int size) {
        try (InputStream is = getContentResolver().openInputStream(selectedImage)) {
            if (is != null) {
                // The loop is needed because read may return fewer bytes than asked; with size
                // 1000, reads of 600 and 400 give read == 1000 and the full array.
                byte[] bytes = new byte[size];
                int read = 0, count;
                // A stream that ends before size bytes are read gives an empty array.
                while (read < size && (count = is.read(bytes, read, size - read)) > 0)
                    read += count;
                if (read == size) {
                    return bytes;
                }
            }
        } catch (Exception ignored) {}
        // Exceptions, a null stream and short streams all end here. The result is never null, but it
        // may be empty.
        return new byte[0];
    }
}
