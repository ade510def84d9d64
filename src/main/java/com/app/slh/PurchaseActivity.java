/*
 * Shows the purchase screen and keeps it in step with the billing service. onCreate reads the
 * stored product from PurchaseProvider and starts a BillingManager whose BillingListener callbacks
 * call back into this activity. An OVERRIDE_FULL value is shown at once and is not replaced in
 * onBillingInitialized. Otherwise the initialized, history-restored, purchased and error callbacks
 * work out a PurchasedProduct and pass it to setVisiblity on the UI thread. setVisiblity swaps the
 * visible view group and rebuilds the options menu, which offers Buy or OK depending on the field
 * mPurchasedProduct.
 */
package com.app.slh;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.Purchase;
import com.app.slh.billing.BillingManager;
import com.app.slh.contentprovider.PurchaseProvider;

public class PurchaseActivity extends AppCompatActivity implements BillingManager.BillingListener {
    private static final String TAG = "PurchaseActivity";

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    private BillingManager billingManager;

    /**
     * When radio_full is checked the Buy action uses the second catalog entry; any other checked
     * button, or none at all, uses the first.
     */
    private RadioGroup mRadioGroup;
    public static final int BUY_BASIC_REQEST_CODE = 112;
    public static final int BUY_FULL_REQEST_CODE = 111;

    // Which product the user has purchased
    Consts.PurchasedProduct mPurchasedProduct = Consts.PurchasedProduct.NONE;

    MyApplication mApp = null;
    View mPurchasedView;
    View mScrollView;
    View mBasicView;
    View mFullView;
    View mLoadingView;
    View mInvalidPlaystoreView;
    /**
     * Set only by setVisiblity. Until it is true the options menu stays empty, and onBillingError
     * shows a view itself.
     */
    boolean mFinishedLoading = false;

    // Preference key
    private static final String DB_INITIALIZED = "db_initialized";
    // Dialog identifiers
    private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    private static final int DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID = 3;
    private ProgressDialog mProgressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set up before super.onCreate and setContentView, so whatever it applies to
        // this activity is in place before the layout is inflated.
        mApp = ((MyApplication) getApplication());
        mApp.initTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mRadioGroup = findViewById(R.id.radio_subscribe);
        mPurchasedView = findViewById(R.id.purchased_view);
        mScrollView = findViewById(R.id.scroll_view);
        mBasicView = findViewById(R.id.basic_subscription_owned);
        mFullView = findViewById(R.id.full_subscription_owned);
        mLoadingView = findViewById(R.id.loading_view);
        mInvalidPlaystoreView = findViewById(R.id.google_play_na);

        mHandler = new Handler();
        // This activity is passed both as the context and as the BillingListener. initialize
        // starts the connection, and its results come back through the callbacks below.
        billingManager = new BillingManager(this, this);
        billingManager.initialize();

        Log.d(this.getClass().getName(), "Creating billing manager.");
        Log.d(this.getClass().getName(), "Starting setup.");

        // Only OVERRIDE_FULL is shown straight from storage. Any other stored value is overwritten
        // once onBillingInitialized reads the state from the billing manager.
        mPurchasedProduct = PurchaseProvider.getPurchasedItem(this.getContentResolver());
        if (mPurchasedProduct == Consts.PurchasedProduct.OVERRIDE_FULL) {
            // The override doesn't require the googlemanager to be open
            setVisiblity(mPurchasedProduct);
        }
        // Restore flags
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        boolean value = preferences.getBoolean(DB_INITIALIZED, false);

    }

    /**
     * The parameter shadows the field, and the menu that is rebuilt afterwards reads the field,
     * not this argument. Each branch shows one group and hides the rest. For example, BASIC shows
     * the purchased and basic views and hides the plan list (scroll view), the full view and the
     * loading view. Setting mFinishedLoading before invalidateOptionsMenu is what lets
     * onCreateOptionsMenu add an item.
     */
    private void setVisiblity(Consts.PurchasedProduct mPurchasedProduct) {
        if (mPurchasedProduct == Consts.PurchasedProduct.BASIC) {
            mPurchasedView.setVisibility(View.VISIBLE);
            mBasicView.setVisibility(View.VISIBLE);
            mScrollView.setVisibility(View.GONE);
            mFullView.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.GONE);
        } else if (mPurchasedProduct == Consts.PurchasedProduct.FULL || mPurchasedProduct == Consts.PurchasedProduct.OVERRIDE_FULL) {
            mPurchasedView.setVisibility(View.VISIBLE);
            mFullView.setVisibility(View.VISIBLE);
            mScrollView.setVisibility(View.GONE);
            mBasicView.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.GONE);
        } else if (mPurchasedProduct == Consts.PurchasedProduct.INVALID_PLAY_STORE) {
            mPurchasedView.setVisibility(View.VISIBLE);
            mInvalidPlaystoreView.setVisibility(View.VISIBLE);
            mScrollView.setVisibility(View.GONE);
            mBasicView.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.GONE);
        } else {
            mScrollView.setVisibility(View.VISIBLE);
            mBasicView.setVisibility(View.GONE);
            mFullView.setVisibility(View.GONE);
            mPurchasedView.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.GONE);
        }
        mFinishedLoading = true;
        super.invalidateOptionsMenu();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Releases the billing connection before the activity is torn down.
        if (billingManager != null) {
            billingManager.release();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean isLight = mApp.getTheTheme() == Consts.THEME_LIGHT;
        // Until a view has been chosen the menu is left empty, and returning true still displays
        // it.
        if (mFinishedLoading) {
            if (mPurchasedProduct == Consts.PurchasedProduct.FULL || mPurchasedProduct == Consts.PurchasedProduct.BASIC || mPurchasedProduct == Consts.PurchasedProduct.OVERRIDE_FULL) {
                // Owned states (FULL, BASIC and OVERRIDE_FULL) get an OK item, with the icon
                // picked by the theme. The two action flags are separate bits, so adding them
                // gives the same value as OR-ing them: WITH_TEXT 4 plus ALWAYS 2 makes 6.
                menu.add(0, R.id.menu_ok, 0, android.R.string.ok)
                        .setIcon(isLight ? R.drawable.ic_accept : R.drawable.ic_accept_dark)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT + MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                // Every other state, including NONE and INVALID_PLAY_STORE, gets the Buy action.
                menu.add(0, R.id.menu_buy, 0, R.string.buy).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT + MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == android.R.id.home) {
            // Navigate back to the parent screen
            Intent myWeeklyAppIntent = new Intent(PurchaseActivity.this, MainActivity.class);
            startActivity(myWeeklyAppIntent);
            finish();
        } else if (id == R.id.menu_buy) {
            // The id of the selected plan
            Consts.CatalogEntry sku = Consts.CATALOG[0];
            mPurchasedProduct = Consts.PurchasedProduct.BASIC;
            sku = Consts.CATALOG[0];
            if (mRadioGroup.getCheckedRadioButtonId() == R.id.radio_full) {
                sku = Consts.CATALOG[1];
                mPurchasedProduct = Consts.PurchasedProduct.FULL;
            }

            // When one-time purchases are not supported, tapping Buy starts nothing.
            if (billingManager.isOneTimePurchaseSupported()) {
                billingManager.purchase(this, sku.sku);
            }

        } else if (id == R.id.menu_cancel) {
            Intent myWeeklyAppIntent = new Intent(getApplicationContext(), MainActivity.class);
            startActivityForResult(myWeeklyAppIntent, 0);
            finish();
        } else if (id == R.id.menu_ok) {
            // OK behaves like Cancel: it opens MainActivity and closes this screen.
            Intent myWeeklyAppIntent = new Intent(getApplicationContext(), MainActivity.class);
            startActivityForResult(myWeeklyAppIntent, 0);
            finish();
        }
        return true; // boolean expected to be returned
    }

    /**
     * Shows an alert with the given message.
     *
     * @param message The message to show.
     */
    void alert(String message) {

        // Any exception thrown while building or showing the dialog is caught and ignored, so a
        // failure simply shows nothing.
        try {
            AlertDialog.Builder bld = new AlertDialog.Builder(this);
            bld.setMessage(message);
            bld.setNeutralButton("OK", null);
            AlertDialog alertDialog = bld.create();
            if (alertDialog != null) {
                alertDialog.show();
            }
        } catch (Exception ex) {
        }
    }

    private Handler mHandler;

    @Override
    public void onBillingInitialized() {
        Log.d("PurchaseActivity", "onBillingInitialized: ");
        // read the purchased items
        if (mPurchasedProduct == Consts.PurchasedProduct.OVERRIDE_FULL) return;
        mPurchasedProduct = readPurchaseStateFromBillingManager(billingManager);
        // runOnUiThread runs the view update directly when the call is already on the UI thread,
        // and queues it otherwise. The lambda reads the field at the moment it runs.
        runOnUiThread(() -> setVisiblity(mPurchasedProduct));
    }

    @Override
    public void onProductPurchased(String productId, Purchase purchaseInfo) {
        Log.d("PurchaseActivity", "onProductPurchased: " + productId);

        // update the database
        Consts.PurchasedProduct purchasedProduct = updateAppPurchaseState(this.getContentResolver(), productId, purchaseInfo);

        // update the UI
        runOnUiThread(() -> setVisiblity(purchasedProduct));
    }

    /**
     * Returns NONE whenever one-time purchases are not supported. If both products are owned, FULL
     * wins: owning both lyricandsetlist and setlist gives FULL, and owning setlist alone gives
     * BASIC.
     */
    public static Consts.PurchasedProduct readPurchaseStateFromBillingManager(BillingManager billingManager) {
        Consts.PurchasedProduct purchasedProduct = Consts.PurchasedProduct.NONE;
        Log.d("PurchaseActivity", "readPurchaseStateFromBillingManager: ");
        if (billingManager.isOneTimePurchaseSupported()) {
            boolean hasFullPurchase = billingManager.hasPurchase("lyricandsetlist");
            boolean hasBasicPurchase = billingManager.hasPurchase("setlist");
            purchasedProduct = hasFullPurchase ? Consts.PurchasedProduct.FULL : (hasBasicPurchase ? Consts.PurchasedProduct.BASIC : Consts.PurchasedProduct.NONE);
        }
        return purchasedProduct;
    }

    /**
     * Writes to PurchaseProvider only for a non-null purchase in the PURCHASED state. A null or
     * pending purchase writes nothing and returns NONE. An unknown product id is stored as
     * CANCELED and also returns NONE. productId must be non-null whenever the purchase is
     * PURCHASED, because equals is called on it.
     */
    public static Consts.PurchasedProduct updateAppPurchaseState(ContentResolver contentResolver, String productId, Purchase purchase) {
        Log.d("PurchaseActivity", "updateAppPurchaseState: " + productId);
        Consts.PurchasedProduct purchasedProduct = Consts.PurchasedProduct.NONE;
        Consts.PurchaseState purchaseState = Consts.PurchaseState.CANCELED;

        // we are interested in purchased items only
        if (null != purchase && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (productId.equals("lyricandsetlist")) {
                purchasedProduct = Consts.PurchasedProduct.FULL;
                purchaseState = Consts.PurchaseState.PURCHASED;
            } else if (productId.equals("setlist")) {
                purchasedProduct = Consts.PurchasedProduct.BASIC;
                purchaseState = Consts.PurchaseState.PURCHASED;
            } else {
                purchasedProduct = Consts.PurchasedProduct.NONE;
                purchaseState = Consts.PurchaseState.CANCELED;
            }
            // update the tables
            PurchaseProvider.updatePurchasedItems(contentResolver, productId, purchaseState, purchase.getOrderId(), purchase.getPurchaseTime());
        }
        return purchasedProduct;
    }

    @Override
    public void onPurchaseHistoryRestored() {
        Log.d("PurchaseActivity", "onPurchaseHistoryRestored: ");
        // read the purchased items
        mPurchasedProduct = readPurchaseStateFromBillingManager(billingManager);
        runOnUiThread(() -> setVisiblity(mPurchasedProduct));
    }

    @Override
    public void onBillingError(int errorCode, String errorMessage) {
        Log.d("PurchaseActivity", String.format("onBillingError: %d - %s", errorCode, errorMessage));
        // If no view has been chosen yet, the current product's view is shown, so the screen does
        // not stay on the loading view.
        if (!mFinishedLoading) setVisiblity(mPurchasedProduct);
        // Codes of 1 or more show the declined toast. A code of 0 or below is only logged.
        if (errorCode >= 1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PurchaseActivity.this, R.string.error_payment_declined, Toast.LENGTH_LONG).show();
                }
            });

        }
    }
}
