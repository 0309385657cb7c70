package com.brilabex.app.billing

/**
 * Result of a purchase attempt, mapped from the Play Billing result.
 * Pure value type — no BillingClient types.
 */
sealed class BillingOutcome(val kind: String) {
    /** Play purchase completed (purchaseState PURCHASED). */
    data class PlayPurchased(val purchaseToken: String) : BillingOutcome("PLAY_PURCHASED")
    /** Play purchase is pending (purchaseState PENDING). */
    data class Pending(val purchaseToken: String) : BillingOutcome("PENDING")
    /** The user left the Play sheet without buying. */
    data object Cancelled : BillingOutcome("CANCELLED")
    /** Play returned an error or an unrecognized result. */
    data object Failed : BillingOutcome("FAILED")

    /**
     * The buyer chose alternative billing, identified by an external transaction token.
     * This outcome is not produced by [BillingMapping.purchaseOutcome].
     */
    data class AlternativeChosen(val externalTransactionToken: String) : BillingOutcome("ALTERNATIVE_CHOSEN")
}
