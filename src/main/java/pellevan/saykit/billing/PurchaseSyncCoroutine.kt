/*
 * Syncs Google Play purchases by handling each product type in turn. For each type it queries
 * owned purchases, acknowledges the purchased ones not yet acknowledged, and loads store details
 * and stored pricing for the acknowledged products. It then tracks and validates each of those
 * products and collects the confirmed ones into the returned outcome. Any non-OK query result ends
 * the whole run early: a canceled error is logged and returned as is, and other errors go to the
 * owner's error handler. Purchase tokens, split by state, are passed to a background runner that
 * is launched only after every type succeeds.
 */
package pellevan.saykit.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pellevan.saykit.feature.purchase.data.db.model.DbProductInfo

/**
 * Runs one sync pass for the owner's store; method and operation only label the log events and
 * errors.
 */
internal class PurchaseSyncCoroutine(
    private val owner: GoogleBillingStore,
    private val method: String,
    private val operation: String,
) {
    suspend fun run(): BillingOutcome {
        val collectedPurchases = ArrayList<PurchaseEntry>()
        // Tokens are gathered from every purchase of every type, whether or not it is acknowledged
        // here, and are grouped by state.
        val purchasedTokens = ArrayList<String>()
        val pendingTokens = ArrayList<String>()

        owner.dependencies.logger.logEvent("GoogleBilling", method, null)

        for (kind in GoogleProductType.entries) {
            val purchasesResult = owner.dependencies.billingClient.queryPurchases(kind)
            val billingResult = purchasesResult.billingResult
            val purchases = purchasesResult.purchasesList
            val queryMessage = "$method, query purchases ${kind.value}"

            // The first failing type stops the loop, so entries collected for earlier types are
            // dropped and the runner is never launched.
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                val error = billingResult.toBillingError(queryMessage)
                if (error.code == BillingErrorCode.Canceled) {
                    owner.dependencies.logger.logEvent(
                        "GoogleBilling", method,
                        "error=$error operation=$operation"
                    )
                    return BillingOutcome(error)
                }
                return owner.handleError(error, method, operation, true)
            }

            for (purchase in purchases) {
                when (purchase.purchaseState) {
                    // Purchases in any other state add no token.
                    Purchase.PurchaseState.PURCHASED -> purchasedTokens.add(purchase.purchaseToken)
                    Purchase.PurchaseState.PENDING -> pendingTokens.add(purchase.purchaseToken)
                }
            }

            // Purchases already acknowledged in an earlier pass are left out here, so their
            // products never reach the outcome.
            val unacknowledged = purchases.filter {
                !it.isAcknowledged && it.purchaseState == Purchase.PurchaseState.PURCHASED
            }

            val acknowledgedPurchases = ArrayList<Purchase>()
            for (purchase in unacknowledged) {
                // The acknowledge call runs on the io context. A non-OK result just leaves the
                // purchase out of this pass, with no retry.
                val acknowledgeResult = withContext(
                    owner.dependencies.coroutineContexts.io.value
                ) {
                    owner.dependencies.billingClient.acknowledge(
                        purchase.purchaseToken,
                    )
                }
                // An OK result means the purchase was acknowledged
                if (acknowledgeResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    acknowledgedPurchases.add(purchase)
                }
            }

            val ackProductIds = ArrayList<String>()
            for (purchase in acknowledgedPurchases) {
                // A purchase with several products adds every one of them. Ids are not
                // deduplicated, so two purchases of the same id add it twice and it is processed
                // twice.
                ackProductIds.addAll(purchase.products)
            }
            // If nothing was acknowledged for this type, the details query is skipped.
            if (ackProductIds.isEmpty()) continue

            val detailsResult = owner.dependencies.billingClient.queryProductDetails(ackProductIds, kind)
            val detailsBillingResult = detailsResult.billingResult
            val productDetailsList = detailsResult.productDetailsList
            val detailsMessage = "$method, query products ${kind.value}"

            // A failed details query is handled the same way as a failed purchase query, ending
            // the whole run.
            if (detailsBillingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                val detailsError = detailsBillingResult.toBillingError(detailsMessage)
                if (detailsError.code == BillingErrorCode.Canceled) {
                    owner.dependencies.logger.logEvent(
                        "GoogleBilling", method,
                        "error=$detailsError operation=$operation"
                    )
                    return BillingOutcome(detailsError)
                }
                return owner.handleError(detailsError, method, operation, true)
            }

            val productInfoSource = owner.dependencies.productInfoSource
            // The stored product info for the acknowledged ids is loaded on the product source's
            // io context.
            val dbProducts = withContext(
                productInfoSource.dependencies.coroutineContexts.io.value
            ) {
                ProductInfoLoadTask(
                    productInfoSource,
                    ackProductIds,
                ).run()
            }

            // For each acknowledged product: find matching purchase, get DB pricing,
            // convert to StoreProduct, record and report purchase, build purchase entry.
            for (productId in ackProductIds) {
                // A product is skipped when it has no purchase or store details, or when it cannot
                // be converted.
                val match = matchPurchase(
                    purchases = purchases,
                    dbItems = dbProducts,
                    details = productDetailsList,
                    kind = kind,
                    productId = productId,
                ) ?: continue

                val billingProduct = match.first
                val purchase = match.second

                // Tracking happens before validation, so products whose validation is later
                // rejected are still tracked.
                owner.trackPurchase(
                    product = billingProduct,
                    purchase = purchase,
                )

                val validationResult = owner.validate(
                    purchase = purchase,
                    product = billingProduct,
                )

                // With strict verification only a confirmed purchase counts,
                // otherwise any result other than ValidationRejected does
                val isConfirmed = if (
                    FlagChecker.isEnabled(RuntimeHolder.instance.runtime.strict_verification_enabled)
                ) {
                    validationResult is ValidationPassed
                } else {
                    validationResult != ValidationRejected
                }
                if (isConfirmed) {
                    // The record carries no user id, and its receipt is the purchase's raw JSON.
                    val purchaseModel = PurchaseRecord(
                        storeType = PurchaseStore.Google,
                        productId = billingProduct.id,
                        orderID = purchase.orderId,
                        userID = null,
                        receipt = purchase.originalJson,
                        signature = purchase.signature,
                        purchaseToken = purchase.purchaseToken,
                        quantity = purchase.quantity,
                    )
                    collectedPurchases.add(
                        PurchaseEntry(
                            purchase = purchaseModel,
                            product = billingProduct,
                        )
                    )
                }
            }
        }

        // The runner is launched without waiting, so the outcome returns before the runner
        // finishes.
        owner.dependencies.coroutineScope.launch {
            PurchaseSyncRunner(
                component = owner,
                pendingTokens = pendingTokens,
                purchasedTokens = purchasedTokens,
            ).run()
        }

        return BillingOutcome(collectedPurchases)
    }

    companion object {
        fun matchPurchase(
            purchases: List<Purchase>,
            dbItems: List<DbProductInfo>,
            details: List<ProductDetails>?,
            kind: GoogleProductType,
            productId: String,
        ): Pair<StoreProduct, Purchase>? {
            // The search covers every purchase of this type, not only the acknowledged ones, so
            // the first purchase listing the id is paired with it.
            val purchase = purchases.firstOrNull { productId in it.products } ?: return null

            // Pricing from the stored product info, if any
            val dbItem = dbItems.firstOrNull { it.productId == productId }
            // When no stored row matches, the pricing is null and is passed on as null.
            val pricing = dbItem?.pricing

            if (details == null) return null  // null details -> null product
            val detail = details.firstOrNull { it.productId == productId } ?: return null

            // The conversion may return null, and in that case no match is returned.
            val product = detail.toStoreProduct(
                pricing = pricing,
                type = kind,
            ) ?: return null
            return Pair(product, purchase)
        }
    }
}
