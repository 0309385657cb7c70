/*
 * Exposes Google Play Billing subscription operations to a Capacitor web layer: each @PluginMethod
 * takes a PluginCall, goes through withConnection so that one shared startConnection attempt
 * serves every caller waiting for readiness, then resolves or rejects the call from the
 * asynchronous Play callback. Product details fetched by queryProducts are cached in a map that
 * launchPurchase reads, so a product must be queried before it can be bought. launchPurchase parks
 * its call in a single pending slot, and whichever of the purchases listener, the user-choice
 * listener or a launch failure comes first resolves it through finishLaunch and clears the slot.
 * One lock object guards all of this shared mutable state.
 */
package com.brilabex.app.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.UserChoiceBillingListener
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONException

/**
 * Bridges Play Billing to the web layer.
 *
 * Scope: products, purchase launch, purchase restore, and the user-choice
 * alternative-billing callback. This plugin talks only to Play.
 *
 * Channel is fixed at `direct` ([getStoreChannel]).
 */
@CapacitorPlugin(name = "BrilabexBilling")
class BrilabexBillingPlugin : Plugin() {
    /**
     * Assigned only in load(); handleOnDestroy checks isInitialized before touching it, while the
     * other methods assume load() has already run.
     */
    private lateinit var client: BillingClient
    /**
     * Guards products, pendingLaunch and pendingProductId, connecting, and connectionWaiters.
     */
    private val lock = Any()

    // keyed by productId
    private val products = mutableMapOf<String, ProductDetails>()

    // launchPurchase() awaits the PurchasesUpdatedListener callback
    private var pendingLaunch: PluginCall? = null
    /**
     * Set and cleared together with pendingLaunch, so the purchase listener can tie a result to
     * the product being bought; it is null whenever no launch is waiting.
     */
    private var pendingProductId: String? = null

    // concurrent calls share ONE connection attempt instead of racing it
    private var connecting = false
    /**
     * Callbacks queued while a connection attempt is in flight; flushWaiters invokes each one once
     * with the setup result and then drops it.
     */
    private val connectionWaiters = mutableListOf<(Boolean) -> Unit>()

    /**
     * Reads the product id under the lock but leaves clearing it to finishLaunch. If no launch is
     * pending, productId is null and finishLaunch returns without resolving anything.
     */
    private val purchasesListener = PurchasesUpdatedListener { result, purchases ->
        val productId = synchronized(lock) { pendingProductId }
        finishLaunch(
            BillingMapping.purchaseOutcome(
                result.responseCode,
                productId,
                purchases.orEmpty().map(::snapshot),
            ),
        )
    }

    // fires when the user picks the alternative billing option
    private val userChoiceListener = UserChoiceBillingListener { details ->
        notifyListeners(
            "userChoice",
            JSObject()
                .put("externalTransactionToken", details.externalTransactionToken)
                .put("productIds", JSArray(details.products.map { product -> product.id })),
        )
        // The userChoice event is always emitted first; the waiting launchPurchase, if there is
        // one, is then resolved with the external token, and with no launch pending only the event
        // goes out.
        finishLaunch(BillingOutcome.AlternativeChosen(details.externalTransactionToken))
    }

    /**
     * Builds the client once, wiring both listeners and enabling pending one-time purchases,
     * user-choice billing and automatic reconnection; no connection is started here, because
     * withConnection starts one lazily on first use.
     */
    override fun load() {
        client =
            BillingClient.newBuilder(context)
                .setListener(purchasesListener)
                .enablePendingPurchases(
                    PendingPurchasesParams.newBuilder().enableOneTimeProducts().build(),
                )
                .enableUserChoiceBilling(userChoiceListener)
                .enableAutoServiceReconnection()
                .build()
    }

    override fun handleOnDestroy() {
        // Protects against destroy arriving before load() has assigned the lateinit client, which
        // would otherwise throw.
        if (this::client.isInitialized) {
            client.endConnection()
        }
    }

    @PluginMethod
    fun getStoreChannel(call: PluginCall) {
        // Always answers direct without touching Play, so it works even when billing is
        // unavailable.
        call.resolve(JSObject().put("channel", "direct"))
    }

    @PluginMethod
    fun isReady(call: PluginCall) {
        // Resolves ready as true or false instead of rejecting, so callers can probe availability;
        // as a side effect it starts a connection attempt if the client is not ready.
        withConnection { ready -> call.resolve(JSObject().put("ready", ready)) }
    }

    @PluginMethod
    fun queryProducts(call: PluginCall) {
        val productIds =
            try {
                // A missing or malformed productIds array becomes an empty list. For example, with
                // productIds absent the call resolves with an empty products array and Play is
                // never queried.
                call.getArray("productIds")?.toList<String>().orEmpty()
            } catch (e: JSONException) {
                emptyList()
            }
        if (productIds.isEmpty()) {
            call.resolve(JSObject().put("products", JSArray()))
            return
        }

        withConnection { ready ->
            if (!ready) {
                call.reject("Play Billing is not available", "BILLING_UNAVAILABLE")
                return@withConnection
            }
            // Every id is queried as a subscription product; any id that Play returns no details
            // for is absent from both the cache and the response.
            val params =
                QueryProductDetailsParams.newBuilder()
                    .setProductList(
                        productIds.map { id ->
                            QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(id)
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build()
                        },
                    )
                    .build()
            client.queryProductDetailsAsync(params) { result, queryResult ->
                if (result.responseCode != BillingResponseCode.OK) {
                    call.reject("Product query failed", "QUERY_FAILED")
                    return@queryProductDetailsAsync
                }
                // Cache entries are overwritten per productId and never removed, so a re-query
                // refreshes the ids it returns and keeps the older ones.
                synchronized(lock) {
                    queryResult.productDetailsList.forEach { details ->
                        products[details.productId] = details
                    }
                }
                call.resolve(
                    JSObject().put(
                        "products",
                        JSArray(queryResult.productDetailsList.map(::productJson)),
                    ),
                )
            }
        }
    }

    @PluginMethod
    fun launchPurchase(call: PluginCall) {
        val productId = call.getString("productId")
        val offerToken = call.getString("offerToken")
        val obfuscatedAccountId = call.getString("obfuscatedAccountId")
        // An empty string counts as missing, so an offerToken of "" rejects with INVALID_ARGUMENT
        // just as a null one does.
        if (productId.isNullOrEmpty() || offerToken.isNullOrEmpty() || obfuscatedAccountId.isNullOrEmpty()) {
            call.reject("productId, offerToken and obfuscatedAccountId are required", "INVALID_ARGUMENT")
            return
        }

        // look up before taking the pending slot: a missing product must reject
        // without wedging launchPurchase() for the rest of the process
        val details = synchronized(lock) { products[productId] }
        if (details == null) {
            call.reject("Query the product first", "PRODUCT_NOT_LOADED")
            return
        }
        // The check and the set happen in one locked block, so two concurrent launches cannot both
        // claim the slot; the second one gets BUSY.
        synchronized(lock) {
            if (pendingLaunch != null) {
                call.reject("A purchase is already in progress", "BUSY")
                return
            }
            pendingLaunch = call
            pendingProductId = productId
        }

        withConnection { ready ->
            if (!ready) {
                // Going through finishLaunch releases the slot; the call is resolved with a Failed
                // outcome rather than rejected.
                finishLaunch(BillingOutcome.Failed)
                return@withConnection
            }
            val flow =
                BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(
                        listOf(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(details)
                                .setOfferToken(offerToken)
                                .build(),
                        ),
                    )
                    .setObfuscatedAccountId(obfuscatedAccountId)
                    .build()
            // A non-OK launch result resolves the pending call at once. On OK the call stays
            // pending until the purchases listener or the user-choice listener fires.
            activity.runOnUiThread {
                val result = client.launchBillingFlow(activity, flow)
                if (result.responseCode != BillingResponseCode.OK) {
                    finishLaunch(BillingMapping.launchFailure(result.responseCode))
                }
            }
        }
    }

    @PluginMethod
    fun restore(call: PluginCall) {
        withConnection { ready ->
            if (!ready) {
                call.reject("Play Billing is not available", "BILLING_UNAVAILABLE")
                return@withConnection
            }
            val params =
                QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
            // Returns the subscription purchases Play currently reports, mapped by purchaseJson;
            // nothing is cached or acknowledged here.
            client.queryPurchasesAsync(params) { result, purchases ->
                if (result.responseCode != BillingResponseCode.OK) {
                    call.reject("Purchase query failed", "QUERY_FAILED")
                    return@queryPurchasesAsync
                }
                call.resolve(
                    JSObject().put("purchases", JSArray(purchases.map(::purchaseJson))),
                )
            }
        }
    }

    /**
     * Swaps the pending call out under the lock, so exactly one of the competing completion paths
     * resolves it and later callers find null and return. The resolve itself runs outside the
     * lock.
     */
    private fun finishLaunch(outcome: BillingOutcome) {
        val call =
            synchronized(lock) {
                val pending = pendingLaunch
                pendingLaunch = null
                pendingProductId = null
                pending
            } ?: return
        call.resolve(outcomeJson(outcome))
    }

    /**
     * When already connected the block runs synchronously. Otherwise it is queued, and only a
     * caller that finds connecting false starts a connection. For example, three calls made during
     * setup produce one startConnection and three block(ready) invocations from flushWaiters.
     */
    private fun withConnection(block: (Boolean) -> Unit) {
        if (client.isReady) {
            block(true)
            return
        }
        synchronized(lock) {
            connectionWaiters.add(block)
            if (connecting) return
            connecting = true
        }
        client.startConnection(
            object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    flushWaiters(result.responseCode == BillingResponseCode.OK)
                }

                // A disconnect also flushes with false, so queued waiters are not left hanging; if
                // nothing is queued, it only resets connecting.
                override fun onBillingServiceDisconnected() {
                    flushWaiters(false)
                }
            },
        )
    }

    /**
     * Copies and clears the queue under the lock, then invokes the waiters outside it. A waiter
     * that calls withConnection again therefore lands in a fresh list, which may start a new
     * attempt, instead of being run in this round.
     */
    private fun flushWaiters(ready: Boolean) {
        val waiters: List<(Boolean) -> Unit>
        synchronized(lock) {
            connecting = false
            waiters = connectionWaiters.toList()
            connectionWaiters.clear()
        }
        waiters.forEach { waiter -> waiter(ready) }
    }

    /**
     * Used by the purchases listener to convert each Play purchase before the list is passed to
     * BillingMapping.purchaseOutcome.
     */
    private fun snapshot(purchase: Purchase): PurchaseSnapshot =
        PurchaseSnapshot(
            productIds = purchase.products,
            purchaseToken = purchase.purchaseToken,
            purchaseState = purchase.purchaseState,
        )

    /**
     * Every outcome carries kind; token fields are added only for the variants that have one, and
     * Cancelled and Failed send kind alone.
     */
    private fun outcomeJson(outcome: BillingOutcome): JSObject {
        val json = JSObject().put("kind", outcome.kind)
        when (outcome) {
            is BillingOutcome.PlayPurchased -> json.put("purchaseToken", outcome.purchaseToken)
            is BillingOutcome.Pending -> json.put("purchaseToken", outcome.purchaseToken)
            is BillingOutcome.AlternativeChosen ->
                json.put("externalTransactionToken", outcome.externalTransactionToken)
            BillingOutcome.Cancelled, BillingOutcome.Failed -> Unit
        }
        return json
    }

    /**
     * A product without subscription offers yields an empty offers array, and offerId is left out
     * when it is null. priceAmountMicros is the price times 1,000,000, so 4.99 is sent as 4990000.
     */
    private fun productJson(details: ProductDetails): JSObject =
        JSObject()
            .put("productId", details.productId)
            .put("title", details.title)
            .put(
                "offers",
                JSArray(
                    details.subscriptionOfferDetails.orEmpty().map { offer ->
                        JSObject()
                            .put("basePlanId", offer.basePlanId)
                            .put("offerToken", offer.offerToken)
                            .put(
                                "pricingPhases",
                                JSArray(
                                    offer.pricingPhases.pricingPhaseList.map { phase ->
                                        JSObject()
                                            .put("formattedPrice", phase.formattedPrice)
                                            .put("priceAmountMicros", phase.priceAmountMicros)
                                            .put("priceCurrencyCode", phase.priceCurrencyCode)
                                            .put("billingPeriod", phase.billingPeriod)
                                    },
                                ),
                            )
                            .also { json ->
                                offer.offerId?.let { offerId -> json.put("offerId", offerId) }
                            }
                    },
                ),
            )

    /**
     * purchaseState is sent as a name from BillingMapping rather than as the raw int. The account
     * id is added only when Play returns account identifiers with that field set.
     */
    private fun purchaseJson(purchase: Purchase): JSObject =
        JSObject()
            .put("productIds", JSArray(purchase.products))
            .put("purchaseToken", purchase.purchaseToken)
            .put("purchaseState", BillingMapping.purchaseStateName(purchase.purchaseState))
            .put("acknowledged", purchase.isAcknowledged)
            .put("autoRenewing", purchase.isAutoRenewing)
            .also { json ->
                purchase.accountIdentifiers?.obfuscatedAccountId?.let { accountId ->
                    json.put("obfuscatedAccountId", accountId)
                }
            }
}
