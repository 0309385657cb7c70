package com.brilabex.app.billing

/**
 * Pure mapping from Play Billing results to a [BillingOutcome], kept free of the
 * BillingClient SDK types. Callers extract the raw values and delegate here.
 */
object BillingMapping {

    /**
     * Maps a purchases-updated response to an outcome.
     *  - responseCode OK (0): classify the purchase that matches [productId] by its
     *    purchaseState —
     *      1 PURCHASED        -> PlayPurchased
     *      2 PENDING          -> Pending
     *      other/unknown      -> Failed
     *    A purchase with no matching productId, or an empty list, -> Failed.
     *  - responseCode USER_CANCELED (1): Cancelled.
     *  - all other codes -> Failed.
     */
    fun purchaseOutcome(
        responseCode: Int,
        productId: String?,
        purchases: List<PurchaseSnapshot>
    ): BillingOutcome {
        // Non-OK codes go through launchFailure, so USER_CANCELED still yields Cancelled here.
        if (responseCode != 0) {
            return launchFailure(responseCode)
        }
        // A null productId matches nothing, so the result is Failed. When several purchases carry
        // the product, only the first in list order is classified.
        val match = purchases.firstOrNull { snapshot ->
            productId != null && snapshot.productIds.contains(productId)
        } ?: return BillingOutcome.Failed
        // Any state other than 1 or 2 yields Failed, never Pending.
        return when (match.purchaseState) {
            1 -> BillingOutcome.PlayPurchased(match.purchaseToken)
            2 -> BillingOutcome.Pending(match.purchaseToken)
            else -> BillingOutcome.Failed
        }
    }

    /** Maps a launchBillingFlow immediate result code to a Cancelled/Failed outcome. */
    fun launchFailure(responseCode: Int): BillingOutcome {
        return when (responseCode) {
            // USER_CANCELED
            1 -> BillingOutcome.Cancelled
            else -> BillingOutcome.Failed
        }
    }

    /** Maps a Play purchase state int to its canonical name. */
    fun purchaseStateName(purchaseState: Int): String {
        // Every state other than 1 and 2 shares the name "UNSPECIFIED".
        return when (purchaseState) {
            1 -> "PURCHASED"
            2 -> "PENDING"
            else -> "UNSPECIFIED"
        }
    }
}
