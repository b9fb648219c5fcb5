// The library's example: the host's and the caller's part around GoogleBillingStore, on the stand-ins.
package pellevan.saykit.billing

import android.app.Application
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.ProductDetails
import kotlinx.coroutines.runBlocking

/**
 * runBlocking runs the calls in order, so each store call finishes before the next line prints.
 */
fun main() = runBlocking {
    // Adds the two ids that fetchProducts asks for below: "coins" as an "inapp" product with a
    // one-time offer, then "premium" as a "subs" product with one monthly offer.
    PlayStore.catalog.add(
        ProductDetails("coins", "inapp", ProductDetails.OneTimePurchaseOfferDetails(990_000, "USD"), null)
    )
    PlayStore.catalog.add(
        ProductDetails(
            "premium", "subs", null,
            listOf(
                ProductDetails.SubscriptionOfferDetails(
                    "premium-monthly",
                    ProductDetails.PricingPhases(listOf(ProductDetails.PricingPhase(4_990_000, "USD"))),
                )
            ),
        )
    )
    // The validator passes a purchase only when its receipt JSON carries the same token and
    // product id, and the analytics prints each report it records.
    val dependencies = BillingDependencies(Application(), StandInPurchaseValidator(), StandInPurchaseAnalytics())
    val store = GoogleBillingStore(dependencies)

    println("fetchProducts: ${store.fetchProducts(listOf("coins", "premium")).value}")
    println("queryPurchasedProducts: ${store.queryPurchasedProducts()}")
    println("restorePurchases: ${store.restorePurchases()}")
    println("queryNonConfirmedPurchases: ${store.queryNonConfirmedPurchases()}")
    // Retries with RetryReason.Manual.
    println("retryFailedConfirmations: ${store.retryFailedConfirmations(RetryReason.Manual)}")
    println("syncPurchases: ${store.syncPurchases()}")
}
