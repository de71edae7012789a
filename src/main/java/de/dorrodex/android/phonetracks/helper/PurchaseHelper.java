/*
 * Answers whether the billing library holds any transaction for the "add.ten.contacts" item in the
 * PURCHASED state. Any other state does not count, and an empty transaction list gives false.
 */
package de.dorrodex.android.phonetracks.helper;

import android.content.Context;

import java.util.List;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.model.Transaction;

public class PurchaseHelper {

	public static boolean hasPurchasedAdditionalContacts(Context context) {
		List<Transaction> transactions = BillingController.getTransactions(context, "add.ten.contacts");
		for(Transaction transaction : transactions) {
			if(transaction.purchaseState.equals(Transaction.PurchaseState.PURCHASED)) return true;
		}
		return false;
	}
}
