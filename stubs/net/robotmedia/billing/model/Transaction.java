// Stand-in for the robotmedia in-app billing library's stored purchase; the stand-in controller
// never creates one.
package net.robotmedia.billing.model;

public class Transaction {

    public enum PurchaseState {
        PURCHASED, CANCELLED, REFUNDED
    }

    public PurchaseState purchaseState;
}
