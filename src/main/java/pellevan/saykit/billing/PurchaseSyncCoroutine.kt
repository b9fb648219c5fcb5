package pellevan.saykit.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pellevan.saykit.feature.purchase.data.db.model.DbProductInfo

internal class PurchaseSyncCoroutine(
    private val owner: GoogleBillingStore,
    private val tag: String,
    private val operation: String,
) {
    suspend fun run(): BillingOutcome {
        val collectedPurchases = ArrayList<PurchaseEntry>()
        val purchasedTokens = ArrayList<String>()
        val pendingTokens = ArrayList<String>()

        owner.dependencies.logger.logEvent("GoogleBilling", tag, null)

        for (kind in GoogleProductType.entries) {
            val purchasesResult = owner.dependencies.billingClient.queryPurchases(kind)
            val billingResult = purchasesResult.billingResult
            val purchases = purchasesResult.purchasesList
            val ctx = "$tag, query purchases ${kind.value}"

            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                val error = billingResult.toBillingError(ctx)
                if (error.code == BillingErrorCode.Canceled) {
                    owner.dependencies.logger.logEvent(
                        "GoogleBilling", tag,
                        "error=$error operation=$operation"
                    )
                    return BillingOutcome(error)
                }
                val errorOutcome = owner.handleError(error, tag, operation, true)
                if (errorOutcome != null) return errorOutcome
            }

            for (purchase in purchases) {
                when (purchase.purchaseState) {
                    1 -> purchasedTokens.add(purchase.purchaseToken)
                    2 -> pendingTokens.add(purchase.purchaseToken)
                }
            }

            val unacknowledged = purchases.filter {
                !it.isAcknowledged && it.purchaseState == 1
            }

            val acknowledgedPurchases = ArrayList<Purchase>()
            for (purchase in unacknowledged) {
                val acknowledgeResult = withContext(
                    (owner.dependencies.coroutineContexts as DefaultCoroutineContexts).io.value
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
                ackProductIds.addAll(purchase.products)
            }
            if (ackProductIds.isEmpty()) continue

            val detailsResult = owner.dependencies.billingClient.queryProductDetails(ackProductIds, kind)
            val detailsBillingResult = detailsResult.billingResult
            val productDetailsList = detailsResult.productDetailsList
            val detailsCtx = "$tag, query products ${kind.value}"

            if (detailsBillingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                val error2 = detailsBillingResult.toBillingError(detailsCtx)
                if (error2.code == BillingErrorCode.Canceled) {
                    owner.dependencies.logger.logEvent(
                        "GoogleBilling", tag,
                        "error=$error2 operation=$operation"
                    )
                    return BillingOutcome(error2)
                }
                val errorOutcome2 = owner.handleError(error2, tag, operation, true)
                if (errorOutcome2 != null) return errorOutcome2
            }

            val productInfoSource = owner.dependencies.productInfoSource
            val dbProducts = withContext(
                (productInfoSource.dependencies.coroutineContexts as DefaultCoroutineContexts).io.value
            ) {
                OrderSaveTask(
                    productInfoSource,
                    ackProductIds,
                ).run()
            }

            // For each yielded product: find matching purchase, get DB pricing,
            // convert to StoreProduct, record and report purchase, build purchase entry.
            for (productId in ackProductIds) {
                val deferredProduct = matchPurchase(
                    purchases = purchases,
                    dbItems = dbProducts,
                    details = productDetailsList,
                    kind = kind,
                    productId = productId,
                ) ?: continue

                val billingProduct = deferredProduct.first
                val purchase = deferredProduct.second

                owner.trackPurchase(
                    product = billingProduct,
                    purchase = purchase,
                )

                val purchaseProcessResult = owner.validate(
                    purchase = purchase,
                    product = billingProduct,
                )

                // With strict verification only a confirmed purchase counts,
                // otherwise any result other than ValidationRejected does
                val isConfirmed = if (
                    FlagChecker.isEnabled(RuntimeHolder.instance.runtime.strict_verification_enabled)
                ) {
                    purchaseProcessResult is ValidationPassed
                } else {
                    purchaseProcessResult != ValidationRejected
                }
                if (isConfirmed) {
                    val product = billingProduct
                    val purchaseModel = PurchaseRecord(
                        storeType = PurchaseStore.Google,
                        productId = product.id,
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
                            product = product,
                        )
                    )
                }
            }
        }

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
            val purchase = purchases.firstOrNull { productId in it.products } ?: return null

            // Pricing from the stored product info, if any
            val dbItem = dbItems.firstOrNull { it.productId == productId }
            val pricing = dbItem?.pricing

            if (details == null) return null  // null details -> null product
            val detail = details.firstOrNull { it.productId == productId } ?: return null

            val product = detail.toStoreProduct(
                pricing = pricing,
                type = kind,
            ) ?: return null
            return Pair(product, purchase)
        }
    }
}
