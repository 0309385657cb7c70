package com.brilabex.app.billing

/**
 * Plain-data copy of the fields of a Play `Purchase` that [BillingMapping] needs.
 */
data class PurchaseSnapshot(
    val productIds: List<String>,
    val purchaseToken: String,
    val purchaseState: Int,
)
