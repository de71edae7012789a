// Stand-in for the robotmedia in-app billing library's observer base class: subclasses get the
// controller's callbacks; it remembers whether transactions were restored.
package net.robotmedia.billing.helper;

import android.app.Activity;

import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.model.Transaction;

public abstract class AbstractBillingObserver {

    protected final Activity activity;
    /**
     * Memory only; the library keeps this flag in shared preferences.
     */
    private boolean transactionsRestored;

    public AbstractBillingObserver(Activity activity) {
        this.activity = activity;
    }

    public abstract void onBillingChecked(boolean supported);

    public abstract void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state);

    public abstract void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response);

    public boolean isTransactionsRestored() {
        return transactionsRestored;
    }

    /** Called by the controller once it has restored (here: found no) transactions. */
    public void setTransactionsRestored() {
        transactionsRestored = true;
    }
}
