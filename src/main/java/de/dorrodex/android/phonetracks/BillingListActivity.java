/*
 * Turns billing events into plain abstract methods for subclasses. onCreate builds an anonymous
 * observer that forwards each of its three callbacks to this activity, then registers that
 * observer and this activity as configuration with the static BillingController. It then asks
 * whether billing is supported and restores earlier transactions unless the observer already
 * reports them restored. requestPurchase is the one outgoing call, and its outcome comes back
 * later through the forwarded callbacks.
 */
package de.dorrodex.android.phonetracks;

import android.app.ListActivity;
import android.os.Bundle;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;

/**
 * ListActivity that takes part in in-app billing: it registers an observer that hands the billing
 * events to the abstract methods, checks billing support and restores earlier transactions.
 */
public abstract class BillingListActivity extends ListActivity implements BillingController.IConfiguration {

    private AbstractBillingObserver mBillingObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The BillingListActivity.this prefix is needed: a plain call to onBillingChecked inside
        // the anonymous class would resolve to the observer's own method and call itself.
        mBillingObserver = new AbstractBillingObserver(this) {
            @Override
            public void onBillingChecked(boolean supported) {
                BillingListActivity.this.onBillingChecked(supported);
            }

            @Override
            public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
                BillingListActivity.this.onPurchaseStateChanged(itemId, state);
            }

            @Override
            public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {
                BillingListActivity.this.onRequestPurchaseResponse(itemId, response);
            }
        };
        BillingController.registerObserver(mBillingObserver);
        // The configuration is set before the support check and the restore that follow, so both
        // run with it in place.
        BillingController.setConfiguration(this);
        BillingController.checkBillingSupported(this);
        // The flag belongs to the observer, so the restore request is sent only while it still
        // reads false.
        if (!mBillingObserver.isTransactionsRestored()) {
            BillingController.restoreTransactions(this);
        }
    }

    public abstract void onBillingChecked(boolean supported);

    public abstract void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state);

    public abstract void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response);

    /**
     * Only starts the request; the answer arrives through onRequestPurchaseResponse and
     * onPurchaseStateChanged, and on the test host job23 sees it end in the billing-unavailable
     * toast.
     */
    public void requestPurchase(String itemId) {
        BillingController.requestPurchase(this, itemId);
    }
}
