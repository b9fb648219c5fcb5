/*
 * Drives GoogleBillingStore end to end under Robolectric against the in-memory PlayStore. It
 * checks outcomes, analytics reports, acknowledgement state and the failed-confirmation list.
 * setUp resets PlayStore and the process-wide runtime flags before each test, since both are
 * shared objects that would leak between tests. It then stocks one in-app product (coins, 0.99
 * USD) and one subscription (premium, 4.99 USD). The helpers build stores with other validators,
 * create a failed confirmation by forcing the next acknowledge to answer ERROR, and join the
 * coroutines the store launched in its own scope so their effects can be asserted.
 */
package pellevan.saykit.billing

import android.app.Activity
import android.app.Application
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pellevan.saykit.feature.purchase.data.db.model.DbFailedConfirmation

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [33])
class GoogleBillingStoreTest {
    private val validator = StandInPurchaseValidator()
    private val analytics = StandInPurchaseAnalytics()
    /**
     * A validator that rejects every purchase and reports no confirmations; tests build a second
     * store with it.
     */
    private val rejecting = object : PurchaseValidator {
        override suspend fun validate(
            amount: Double,
            currency: String,
            productId: String,
            purchaseToken: String,
            receipt: () -> String,
        ) = ValidationRejected

        override fun reportConfirmation(purchaseToken: String, type: ProductKind) {}
    }
    /**
     * Rebuilt in setUp, so each test starts with fresh BillingDependencies, including an empty
     * PurchaseStorage and FailedConfirmationStore.
     */
    private lateinit var store: GoogleBillingStore

    @Before
    fun setUp() {
        PlayStore.reset()
        // RuntimeHolder.instance outlives every test, so both flags are put back here: validation
        // on, strict verification off.
        RuntimeHolder.instance.runtime.validation_enabled = 1
        RuntimeHolder.instance.runtime.strict_verification_enabled = 0
        PlayStore.catalog.add(
            ProductDetails("coins", "inapp", ProductDetails.OneTimePurchaseOfferDetails(990_000, "USD"), null)
        )
        val phases = ProductDetails.PricingPhases(listOf(ProductDetails.PricingPhase(4_990_000, "USD")))
        PlayStore.catalog.add(
            ProductDetails("premium", "subs", null, listOf(ProductDetails.SubscriptionOfferDetails("monthly", phases)))
        )
        store = storeWith(validator)
    }

    private fun storeWith(validator: PurchaseValidator) =
        GoogleBillingStore(BillingDependencies(Application(), validator, analytics))

    private suspend fun product(id: String) =
        (store.fetchProducts(listOf(id)).value as List<*>).single() as StoreProduct

    /**
     * setup() takes the Activity through its lifecycle before it launches the flow. The name
     * "settings" is what the purchase report shows as source.
     */
    private fun source() = PurchaseSource(Robolectric.buildActivity(Activity::class.java).setup().get(), "settings")

    private suspend fun owned(on: GoogleBillingStore = store) = on.queryPurchasedProducts().value as OwnedProducts

    private suspend fun confirm(purchase: Purchase, kind: ProductKind = ProductKind.NonConsumable) =
        store.confirmPurchase(ConfirmationRequest(purchase.purchaseToken, kind))

    /** A purchase whose acknowledgement failed with ERROR, so it waits in the failed confirmations. */
    private suspend fun failedConfirmation(): Purchase {
        val purchase = PlayStore.buy("coins")
        // failNext is removed by the next acknowledge, so later acknowledges answer OK again.
        PlayStore.failNext["acknowledge"] = BillingResponseCode.ERROR
        assertEquals(BillingErrorCode.Error, confirm(purchase).error?.code)
        return purchase
    }

    /** Waits for what the store launched in its scope (pending action, purchase sync runner). */
    private suspend fun launchedWork() = store.dependencies.coroutineScope.coroutineContext.job.children.toList().joinAll()

    @Test
    fun fetchProductsGivesBothTypesThroughBothOverloads() = runTest {
        // "unknown" is not in the catalog and is expected to be left out rather than fail the
        // call.
        val byList = store.fetchProducts(listOf("coins", "premium", "unknown")).value as List<*>
        assertEquals(
            listOf("coins" to 0.99, "premium" to 4.99),
            byList.map { (it as StoreProduct).id to it.price.amount },
        )
        // Passing an ArrayList reaches the other overload, which is expected to answer the same
        // list.
        assertEquals(byList, store.fetchProducts(arrayListOf("coins", "premium", "unknown")).value)
    }

    @Test
    fun purchaseIsReportedValidatedAndOwned() = runTest {
        // With pays set, the flow answers a new paid purchase instead of USER_CANCELED.
        PlayStore.pays = true
        val request = PurchaseRequest(product("premium"), "paywall")
        assertEquals(BillingOutcome(true), store.purchase(request, source(), PurchaseOptions("campaign", "monthly")))
        assertEquals("purchase premium 4.99 USD placement=paywall source=settings payload=campaign", analytics.reports[0])
        assertTrue(analytics.reports[1].startsWith("validated"))
        assertEquals(2, analytics.reports.size)
        // Purchasing alone is expected not to acknowledge: Play's record of the subscription still
        // has acknowledged false.
        assertFalse(PlayStore.owned["subs"]!!.single().getBoolean("acknowledged"))
    }

    @Test
    fun cancelledAndRejectedPurchasesAreErrors() = runTest {
        val request = PurchaseRequest(product("coins"), null)
        // pays is still false here, so the flow is cancelled and no report is expected.
        assertTrue(store.purchase(request, source(), PurchaseOptions()).error != null)
        assertTrue(analytics.reports.isEmpty())
        PlayStore.pays = true
        assertTrue(storeWith(rejecting).purchase(request, source(), PurchaseOptions()).error != null)
        // The rejected purchase still gets its purchase report, but no validated report follows,
        // so there is one report in all.
        assertEquals(1, analytics.reports.size)
    }

    @Test
    fun confirmConsumesConsumablesAndAcknowledgesOthersOnce() = runTest {
        val consumable = PlayStore.buy("coins")
        val durable = PlayStore.buy("coins")
        // Both purchases are coins. The consumed one leaves Play and the acknowledged one stays,
        // so coins is owned once. Confirming the durable one again is expected to fail.
        assertEquals(BillingOutcome(true), confirm(consumable, ProductKind.Consumable))
        assertEquals(BillingOutcome(true), confirm(durable))
        assertEquals(listOf("coins"), owned().inAppIds)
        assertTrue(confirm(durable).error != null)
    }

    @Test
    fun ownedProductsListInAppIdsAndSubscriptions() = runTest {
        val coins = PlayStore.buy("coins")
        val premium = PlayStore.buy("premium")
        confirm(coins)
        confirm(premium, ProductKind.Subscription)
        val owned = owned()
        assertEquals(listOf("coins"), owned.inAppIds)
        assertEquals(listOf("premium" to premium.purchaseToken), owned.subscriptions.map { it.id to it.purchaseToken })
        // Compares the Duration's whole milliseconds with Play's purchase time in milliseconds.
        assertEquals(premium.purchaseTime, owned.subscriptions.single().purchaseTime.inWholeMilliseconds)
    }

    @Test
    fun ownedProductsKeepUnacknowledgedOnlyWhileFailedAndDropRejected() = runTest {
        PlayStore.buy("coins")
        // An unacknowledged purchase with no failed confirmation is expected not to count as
        // owned.
        assertEquals(emptyList<String>(), owned().inAppIds)
        failedConfirmation()
        // Once its acknowledgement has failed and it waits for a retry, the purchase is expected
        // to count as owned.
        assertEquals(listOf("coins"), owned().inAppIds)
        val rejectingStore = storeWith(rejecting)
        rejectingStore.confirmPurchase(ConfirmationRequest(PlayStore.buy("coins").purchaseToken, ProductKind.NonConsumable))
        // After the rejecting validator's confirmation, the purchase is expected to be left out of
        // owned products.
        assertEquals(emptyList<String>(), owned(rejectingStore).inAppIds)
    }

    @Test
    fun failedQueryIsAnErrorAndCanceledSkipsHandleError() {
        val printed = ByteArrayOutputStream()
        val out = System.out
        // System.out is redirected to count the logged failures. The finally block restores it
        // even when the block throws.
        System.setOut(PrintStream(printed, true))
        val (canceled, failed) = try {
            runBlocking {
                PlayStore.failNext["queryPurchases"] = BillingResponseCode.USER_CANCELED
                val canceled = store.queryPurchasedProducts().error?.code
                PlayStore.failNext["queryPurchases"] = BillingResponseCode.SERVICE_TIMEOUT
                canceled to store.queryPurchasedProducts().error?.code
            }
        } finally {
            System.setOut(out)
        }
        assertEquals(BillingErrorCode.Canceled to BillingErrorCode.ServiceTimeout, canceled to failed)
        // Only SERVICE_TIMEOUT is expected to be logged; a Canceled error skips logging, so
        // exactly one printed line says failed.
        assertEquals(1, printed.toString().lines().count { "failed" in it })
    }

    @Test
    fun restoreGivesOwnedProductsThenRunsPendingAction() = runTest {
        confirm(PlayStore.buy("coins"))
        var ran = false
        // The store is expected to run pendingAction in its own scope, so the test joins that work
        // before checking ran.
        store.pendingAction = { ran = true }
        assertEquals(listOf("coins"), (store.restorePurchases().value as OwnedProducts).inAppIds)
        launchedWork()
        assertTrue(ran)
    }

    @Test
    fun failedConfirmationsAreListedAsNonConfirmed() = runTest {
        val purchase = failedConfirmation()
        assertEquals(
            listOf(DbFailedConfirmation(purchase.purchaseToken, ProductKind.NonConsumable)),
            store.queryNonConfirmedPurchases().value,
        )
    }

    @Test
    fun retryConfirmsFailedConfirmationsAgain() = runTest {
        val purchase = failedConfirmation()
        // failNext was used up by the first acknowledge, so the retry's acknowledge answers OK.
        assertEquals(RetrySucceeded, store.retryFailedConfirmations(RetryReason.Manual))
        assertEquals(listOf(purchase.purchaseToken to ProductKind.NonConsumable), validator.confirmations)
        assertEquals(listOf("coins"), owned().inAppIds)
        assertEquals(emptyList<DbFailedConfirmation>(), store.queryNonConfirmedPurchases().value)
    }

    @Test
    fun retryKeepsOnlyTransientFailures() = runTest {
        // With no failed confirmations stored, the retry is expected to answer NothingToRetry.
        assertEquals(NothingToRetry, store.retryFailedConfirmations(RetryReason.Startup))
        val purchase = failedConfirmation()
        // Both codes are expected to count as transient: the retry fails and the entry stays for
        // the next one.
        for (code in listOf(BillingResponseCode.SERVICE_UNAVAILABLE, BillingResponseCode.NETWORK_ERROR)) {
            PlayStore.failNext["acknowledge"] = code
            assertEquals(RetryFailed, store.retryFailedConfirmations(RetryReason.Manual))
            assertEquals(1, (store.queryNonConfirmedPurchases().value as List<*>).size)
        }
        // DEVELOPER_ERROR is expected to end the retry as succeeded: the entry is dropped and the
        // confirmation is reported although acknowledge failed.
        PlayStore.failNext["acknowledge"] = BillingResponseCode.DEVELOPER_ERROR
        assertEquals(RetrySucceeded, store.retryFailedConfirmations(RetryReason.Manual))
        assertEquals(listOf(purchase.purchaseToken to ProductKind.NonConsumable), validator.confirmations)
        assertEquals(emptyList<DbFailedConfirmation>(), store.queryNonConfirmedPurchases().value)
    }

    @Test
    fun syncAcknowledgesWhatPlayHoldsAndAnswersIt() = runTest {
        val purchase = PlayStore.buy("coins")
        // Sync is expected to acknowledge the waiting coins purchase and answer it with its
        // catalog price, 0.99.
        val entries = store.syncPurchases().value as List<*>
        val entry = entries.single() as PurchaseEntry
        assertEquals(purchase.purchaseToken to 0.99, entry.purchase.purchaseToken to entry.product.price.amount)
        assertEquals(listOf("coins"), owned().inAppIds)
    }

    @Test
    fun syncWithStrictVerificationCountsOnlyPassedValidation() = runTest {
        // With validation off and strict verification on, the purchase is expected to be left out
        // of sync's answer.
        RuntimeHolder.instance.runtime.validation_enabled = 0
        RuntimeHolder.instance.runtime.strict_verification_enabled = 1
        PlayStore.buy("coins")
        assertEquals(emptyList<PurchaseEntry>(), store.syncPurchases().value)
        RuntimeHolder.instance.runtime.strict_verification_enabled = 0
        PlayStore.buy("coins")
        // With strict verification off, one entry is expected even though validation is still off.
        assertEquals(1, (store.syncPurchases().value as List<*>).size)
    }

    @Test
    fun syncDropsFailedConfirmationsPlayNoLongerHolds() = runTest {
        val held = failedConfirmation()
        // No purchase has this token, so consuming it answers ITEM_NOT_OWNED, which is expected to
        // add a second failed confirmation.
        store.confirmPurchase(ConfirmationRequest("refunded", ProductKind.Consumable))
        assertEquals(2, (store.queryNonConfirmedPurchases().value as List<*>).size)
        store.syncPurchases()
        // Sync is expected to launch the pruning of failed confirmations in the store's scope, so
        // that work is joined before only the held token is checked.
        launchedWork()
        assertEquals(
            listOf(DbFailedConfirmation(held.purchaseToken, ProductKind.NonConsumable)),
            store.queryNonConfirmedPurchases().value,
        )
    }
}
