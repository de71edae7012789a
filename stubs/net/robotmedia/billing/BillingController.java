// Stand-in for the robotmedia in-app billing library's controller: it never reaches a store and
// answers "unpaid" to everything, delivering callbacks at once on the calling thread.
package net.robotmedia.billing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;

public class BillingController {

    public interface IConfiguration {
        byte[] getObfuscationSalt();

        String getPublicKey();
    }

    private static final List<AbstractBillingObserver> observers = new ArrayList<AbstractBillingObserver>();
    private static IConfiguration configuration;

    /** Registering the same observer again does nothing, so it is told each result once. */
    public static synchronized void registerObserver(AbstractBillingObserver observer) {
        if (!observers.contains(observer)) observers.add(observer);
    }

    /**
     * Stored but never read in this stub; the library uses the public key to verify purchase
     * signatures.
     */
    public static void setConfiguration(IConfiguration config) {
        configuration = config;
    }

    /** Billing is never supported here. */
    public static void checkBillingSupported(Context context) {
        for (AbstractBillingObserver observer : snapshot()) observer.onBillingChecked(false);
    }

    /** There is nothing to restore: observers are only marked restored. */
    public static void restoreTransactions(Context context) {
        for (AbstractBillingObserver observer : snapshot()) observer.setTransactionsRestored();
    }

    /** No purchase can be made: every observer hears RESULT_BILLING_UNAVAILABLE for the item. */
    public static void requestPurchase(Context context, String itemId) {
        for (AbstractBillingObserver observer : snapshot()) {
            observer.onRequestPurchaseResponse(itemId, BillingRequest.ResponseCode.RESULT_BILLING_UNAVAILABLE);
        }
    }

    /** No transaction is ever stored, so the list is always empty. */
    public static List<Transaction> getTransactions(Context context, String itemId) {
        return new ArrayList<Transaction>();
    }

    // A copy, so an observer may register another one while being called.
    private static synchronized List<AbstractBillingObserver> snapshot() {
        return new ArrayList<AbstractBillingObserver>(observers);
    }
}
