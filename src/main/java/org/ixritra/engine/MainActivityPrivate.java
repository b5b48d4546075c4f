/*
 * Extends the main activity with a purchase started from intent extras on resume, and hands the
 * presenter to TV setup code through a delegate.
 */
package org.ixritra.engine;

import android.text.TextUtils;

import org.ixritra.tvapp.setup.MainActivityContract;
import org.ixritra.tvapp.setup.MainActivityDelegateContainer;
import org.ixritra.tvprovider.MainTvActivityDelegate;

public class MainActivityPrivate extends MainActivity implements MainActivityDelegateContainer {
    private static final String TAG = "AS/Main/P";

    /**
     * Starts at 0 and is not read or written anywhere else in this class.
     */
    private long mLastPurchasesUpdate = 0L;

    @Override
    protected void onResume() {
        super.onResume();

        String action = getIntent().getStringExtra("org.ixritra.EXTRA_ACTION");
        if(TextUtils.equals(action, "org.ixritra.EXTRA_ACTION_DO_PURCHASE")) {
            // Removed before buying so a later resume with the same intent does not start the
            // purchase again; the SKU type and product id are read after it.
            getIntent().removeExtra("org.ixritra.EXTRA_ACTION");
            this.getPresenter().doInAppPurchase(
                    getIntent().getStringExtra("org.ixritra.EXTRA_PURCHASE_SKU_TYPE"),
                    getIntent().getStringExtra("org.ixritra.EXTRA_PURCHASE_PRODUCT_ID")
            );
        }
    }

    /**
     * The engine activation steps reach the presenter through this delegate.
     */
    @Override
    public MainActivityContract getMainActivityDelegate() {
        // Each call builds a new delegate around whichever presenter the latest onStart created.
        return new MainTvActivityDelegate(getPresenter());
    }
}
