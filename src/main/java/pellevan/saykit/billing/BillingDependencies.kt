/*
 * Builds the parts the billing store runs on and holds their in-memory state. BillingDependencies
 * creates one of each from a Context and the caller's validator and analytics. ProductInfoSource
 * keeps a reference back to that object. PurchaseStorage records launched requests and per-token
 * analytics flags. FailedConfirmationStore holds confirmations awaiting retry, and
 * PurchaseSyncRunner prunes them against the tokens Play reports. Runtime flags live in one
 * process-wide RuntimeHolder instance, read through FlagChecker.
 */
package pellevan.saykit.billing

import android.content.Context
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import pellevan.saykit.feature.purchase.data.db.model.DbFailedConfirmation
import pellevan.saykit.feature.purchase.data.db.model.DbProductInfo

/** Every part the store uses, built from the host's Context and the caller's validator and analytics. */
internal class BillingDependencies(
    context: Context,
    val purchaseValidator: PurchaseValidator,
    val purchaseAnalytics: PurchaseAnalytics,
) {
    val logger = Logger()
    val billingClient = GoogleBillingClient(context)
    val coroutineContexts = DefaultCoroutineContexts()
    /**
     * With SupervisorJob, one failing child coroutine does not cancel its siblings or the scope
     * itself.
     */
    val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val failedConfirmations = FailedConfirmationStore()
    /**
     * This receives `this` before purchaseStorage is initialised. ProductInfoSource only stores
     * the reference and reads nothing from it during construction.
     */
    val productInfoSource = ProductInfoSource(this)
    val purchaseStorage = PurchaseStorage()
}

internal interface CoroutineContexts {
    val computation: CoroutineContext
}

internal class DefaultCoroutineContexts : CoroutineContexts {
    override val computation: CoroutineContext = Dispatchers.Default
    val io: Lazy<CoroutineContext> = lazy { Dispatchers.IO }
}

internal class Logger {
    fun logEvent(tag: String, method: String, message: String?) {
        println("$tag $method: ${message.orEmpty()}")
    }

    fun logFailure(tag: String, method: String, message: String? = null, throwable: Throwable? = null) {
        println("$tag $method failed: ${message ?: throwable}")
    }
}

/** Runtime flags are Int, 1 = on. */
internal class RuntimeFlags {
    /**
     * These are Ints, not Booleans: FlagChecker treats only 1 as on, so a value such as 2 also
     * counts as off.
     */
    var validation_enabled = 1
    var strict_verification_enabled = 0
}

internal class RuntimeHolder {
    val runtime = RuntimeFlags()

    companion object {
        // One instance is shared by the whole process, so flags set on it reach every store until
        // they are set again.
        val instance = RuntimeHolder()
    }
}

internal object FlagChecker {
    fun isEnabled(flag: Int) = flag == 1
}

internal class FailedConfirmationStore {
    /**
     * replaceAll swaps in a fresh list and the field is volatile, so a reader of getAll gets a
     * whole list as last assigned.
     */
    @Volatile
    private var confirmations = emptyList<DbFailedConfirmation>()

    fun getAll() = confirmations

    /**
     * Gives the first entry with the token; any later duplicate is ignored, and an unknown token
     * gives null.
     */
    fun find(purchaseToken: String) = confirmations.firstOrNull { it.purchaseToken == purchaseToken }

    fun replaceAll(confirmations: List<DbFailedConfirmation>) {
        // The argument is copied, so later changes to the caller's list do not reach the store.
        this.confirmations = confirmations.toList()
    }
}

internal class ProductInfoSource(val dependencies: BillingDependencies) {
    /**
     * Keyed by product id, so a later launch of the same product overwrites the earlier price.
     */
    val products = HashMap<String, DbProductInfo>()
}

/** Gives the stored product info of the given ids. */
internal class ProductInfoLoadTask(private val source: ProductInfoSource, private val productIds: List<String>) {
    /**
     * Ids with no stored info are skipped, so the result can be shorter than productIds while
     * keeping their order.
     */
    fun run(): List<DbProductInfo> = productIds.mapNotNull { source.products[it] }
}

internal class PurchaseStorage {
    class Request(
        val productId: String,
        val placement: String?,
        val source: String,
        val payload: String?,
        val store: PurchaseStore,
    ) {
        var purchaseToken: String? = null
    }

    class Analytics {
        var isPurchaseTracked = false
        var isValidationTracked = false
    }

    /**
     * Requests are kept in insertion order. Both find methods take the last match, so the newest
     * request for a token or product wins.
     */
    private val requests = ArrayList<Request>()
    private val analytics = HashMap<String, Analytics>()

    /**
     * Returns the very object it stores, so the caller can set purchaseToken on it afterwards.
     */
    fun saveRequest(request: Request) = request.also { requests.add(it) }

    fun findRequestByToken(purchaseToken: String, store: PurchaseStore) =
        requests.lastOrNull { it.purchaseToken == purchaseToken && it.store == store }

    fun findRequestByProductId(productId: String, store: PurchaseStore) =
        requests.lastOrNull { it.productId == productId && it.store == store }

    fun getAnalytics(purchaseToken: String): Analytics? = analytics[purchaseToken]

    fun markPurchaseTracked(purchaseToken: String) {
        // getOrPut creates the entry on the first mark, so getAnalytics gives null for a token
        // that was never marked.
        analytics.getOrPut(purchaseToken, ::Analytics).isPurchaseTracked = true
    }

    fun markValidationTracked(purchaseToken: String) {
        analytics.getOrPut(purchaseToken, ::Analytics).isValidationTracked = true
    }
}

/** Keeps in the failed confirmations only those whose token Play still holds as purchased or pending. */
internal class PurchaseSyncRunner(
    private val component: GoogleBillingStore,
    private val pendingTokens: List<String>,
    private val purchasedTokens: List<String>,
) {
    fun run() {
        val failedConfirmations = component.dependencies.failedConfirmations
        // Entries whose token is in neither list are dropped. If both lists are empty, every
        // failed confirmation goes.
        failedConfirmations.replaceAll(
            failedConfirmations.getAll().filter { it.purchaseToken in purchasedTokens || it.purchaseToken in pendingTokens }
        )
    }
}
