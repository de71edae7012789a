// Stand-in for the robotmedia in-app billing library's request class: only the response codes
// that observers receive.
package net.robotmedia.billing;

public class BillingRequest {

    public enum ResponseCode {
        RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR
    }
}
