/*
 * Holds the billing store's shared base: a flag check, error logging that becomes a
 * BillingOutcome, and the launch of a purchase flow for a PurchaseRequest. Before the flow, launch
 * writes a request record into PurchaseStorage and the product's price into ProductInfoSource.
 * Afterwards it copies the returned purchase's token onto that record, so a later lookup by token
 * can find the placement, source and payload.
 */
package pellevan.saykit.billing

import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.Purchase
import pellevan.saykit.feature.purchase.data.db.model.DbProductInfo

internal abstract class BillingClientBase(val dependencies: BillingDependencies) {
    /**
     * The flag is read again on every access, so a change to RuntimeHolder's validation_enabled
     * takes effect at once, and only the value 1 counts as enabled.
     */
    val validationEnabled: Boolean
        get() = FlagChecker.isEnabled(RuntimeHolder.instance.runtime.validation_enabled)

    /** Logs the failure when asked and answers it as an error outcome. */
    fun handleError(error: BillingError, method: String, operation: String, log: Boolean): BillingOutcome {
        if (log) dependencies.logger.logFailure("GoogleBilling", method, "error=$error operation=$operation")
        return BillingOutcome(error)
    }

    /**
     * Saves the request and the product's price, launches the flow from the source's Activity and
     * gives this product's purchase, or null when the flow was cancelled or failed.
     */
    suspend fun PurchaseRequest.launch(source: PurchaseSource, options: PurchaseOptions): Purchase? {
        val request = dependencies.purchaseStorage.saveRequest(
            PurchaseStorage.Request(product.id, placement, source.name, options.payload, PurchaseStore.Google)
        )
        dependencies.productInfoSource.products[product.id] = DbProductInfo(product.id, product.price)
        // An offer token is passed only for subscriptions; for an in-app product it becomes null
        // even when options carry one.
        val offerToken = options.offerToken.takeIf { product.details.productType == ProductType.SUBS }
        val (result, purchases) = dependencies.billingClient.launchBillingFlow(source.activity, product.details, offerToken)
        dependencies.logger.logEvent("GoogleBilling", "launch", "product=${product.id} code=${result.responseCode}")
        // Of several purchases, only the first naming this product is taken. A null list
        // (cancelled or failed flow) or no match returns null, and the saved request keeps a null
        // token.
        val purchase = purchases?.firstOrNull { product.id in it.products } ?: return null
        // Setting the token lets findRequestByToken reach this request later.
        request.purchaseToken = purchase.purchaseToken
        return purchase
    }
}
