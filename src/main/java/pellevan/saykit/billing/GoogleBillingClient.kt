/*
 * Wraps Play's BillingClient in suspend functions that each make sure of a connection first.
 * connect answers OK at once when the client is ready, and otherwise suspends until setup
 * finishes. A failed setup result is handed back in the call's own result type, so callers check
 * one response code. Purchase flows are answered through PurchasesUpdatedListener, so
 * launchBillingFlow parks a CompletableDeferred in flowAnswer for onPurchasesUpdated to complete.
 * Only one flow can be awaited at a time.
 */
package pellevan.saykit.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The project's adapter over Play's BillingClient. Each call connects first when the client is not
 * ready, and a failed connection is answered as that call's result.
 */
internal class GoogleBillingClient(context: Context) : PurchasesUpdatedListener {
    /**
     * This object is the client's listener, so every purchase update arrives in
     * onPurchasesUpdated.
     */
    private val client = BillingClient.newBuilder(context).setListener(this).build()
    /**
     * The field is never cleared. Updates after a flow has been answered complete an already
     * completed deferred, and that call is ignored.
     */
    private var flowAnswer: CompletableDeferred<Pair<BillingResult, List<Purchase>?>>? = null

    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        // An update that arrives before any launch is dropped, because flowAnswer is still null.
        flowAnswer?.complete(result to purchases)
    }

    private suspend fun connect(): BillingResult {
        if (client.isReady) return BillingResult()
        // Suspends until onBillingSetupFinished; with no timeout, a setup that never answers keeps
        // the caller waiting until it is cancelled.
        return suspendCancellableCoroutine { continuation ->
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    // The isActive check keeps a second setup callback from resuming the
                    // continuation again, which would throw.
                    if (continuation.isActive) continuation.resume(result)
                }

                // A disconnect resumes nothing; the next call's connect checks isReady again.
                override fun onBillingServiceDisconnected() {}
            })
        }
    }

    suspend fun queryPurchases(type: GoogleProductType): PurchasesResult {
        val connection = connect()
        // After a failed connection the purchase list is empty, not null, so failure shows only in
        // the response code.
        if (connection.responseCode != BillingResponseCode.OK) return PurchasesResult(connection, emptyList())
        return client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type.value).build())
    }

    suspend fun queryProductDetails(productIds: List<String>, type: GoogleProductType): ProductDetailsResult {
        val connection = connect()
        // Unlike queryPurchases, a failed connection gives a null details list here.
        if (connection.responseCode != BillingResponseCode.OK) return ProductDetailsResult(connection, null)
        val products = productIds.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(type.value).build()
        }
        return client.queryProductDetails(QueryProductDetailsParams.newBuilder().setProductList(products).build())
    }

    suspend fun consume(purchaseToken: String): BillingResult {
        val connection = connect()
        if (connection.responseCode != BillingResponseCode.OK) return connection
        return client.consumePurchase(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()).billingResult
    }

    suspend fun acknowledge(purchaseToken: String): BillingResult {
        val connection = connect()
        if (connection.responseCode != BillingResponseCode.OK) return connection
        return client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build())
    }

    /** Launches the purchase flow and suspends until the listener answers it. */
    suspend fun launchBillingFlow(
        activity: Activity,
        details: ProductDetails,
        offerToken: String?,
    ): Pair<BillingResult, List<Purchase>?> {
        val connection = connect()
        if (connection.responseCode != BillingResponseCode.OK) return connection to null
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details)
        // setOfferToken is called only when a token is given; BillingClientBase passes one only
        // for subscriptions.
        offerToken?.let { productParams.setOfferToken(it) }
        val answer = CompletableDeferred<Pair<BillingResult, List<Purchase>?>>()
        // The deferred is installed before the launch. An answer given during launchBillingFlow
        // would otherwise find the previous deferred, or none.
        flowAnswer = answer
        val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productParams.build())).build()
        val launched = client.launchBillingFlow(activity, params)
        // A launch refused at once returns its own result with no purchases, and flowAnswer is
        // left holding a deferred nobody awaits.
        if (launched.responseCode != BillingResponseCode.OK) return launched to null
        // Suspends with no timeout until onPurchasesUpdated completes the deferred.
        return answer.await()
    }
}
