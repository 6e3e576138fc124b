// Stand-in for Play Billing's AcknowledgePurchaseResponseListener: the answer to an acknowledgement.
package billing;

import com.android.billingclient.api.BillingResult;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
