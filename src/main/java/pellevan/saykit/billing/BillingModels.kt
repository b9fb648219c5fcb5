/*
 * Defines the billing module's value types and the conversions from Play's types into them.
 * toBillingError turns a Play result into a BillingError, and toStoreProduct turns product details
 * into a StoreProduct. Each store operation answers a BillingOutcome holding a value or an error.
 * The other types carry requests, results and purchase records. The two interfaces are where the
 * caller's validator and analytics plug in.
 */
package pellevan.saykit.billing

import android.app.Activity
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import kotlin.time.Duration

/** The answer of an operation: its value, or an error. */
internal data class BillingOutcome(val value: Any?, val error: BillingError? = null) {
    /**
     * Sets value to null, so an outcome made this way carries only the error.
     */
    constructor(error: BillingError) : this(null, error)
}

internal data class BillingError(val code: BillingErrorCode, val message: String) {
    /**
     * entries.first() is Unknown, so a message-only error gets code Unknown; reordering the enum
     * would change that.
     */
    constructor(message: String) : this(BillingErrorCode.entries.first(), message)
}

internal enum class BillingErrorCode {
    Unknown,
    Canceled,
    NotOwned,
    AlreadyOwned,
    ServiceUnavailable,
    ItemUnavailable,
    DeveloperError,
    FeatureNotSupported,
    ConnectionFailed,
    LaunchFailed,
    NoPurchase,
    AlreadyAcknowledged,
    ValidationFailed,
    StorageFailed,
    InvalidRequest,
    ServiceDisconnected,
    ServiceTimeout,
    NetworkError,
    Error,
    BillingUnavailable,
}

internal fun BillingResult.toBillingError(message: String): BillingError {
    // Codes without a case, OK among them, map to Unknown.
    val code = when (responseCode) {
        BillingResponseCode.USER_CANCELED -> BillingErrorCode.Canceled
        BillingResponseCode.ITEM_NOT_OWNED -> BillingErrorCode.NotOwned
        BillingResponseCode.ITEM_ALREADY_OWNED -> BillingErrorCode.AlreadyOwned
        BillingResponseCode.SERVICE_UNAVAILABLE -> BillingErrorCode.ServiceUnavailable
        BillingResponseCode.ITEM_UNAVAILABLE -> BillingErrorCode.ItemUnavailable
        BillingResponseCode.DEVELOPER_ERROR -> BillingErrorCode.DeveloperError
        BillingResponseCode.FEATURE_NOT_SUPPORTED -> BillingErrorCode.FeatureNotSupported
        BillingResponseCode.SERVICE_DISCONNECTED -> BillingErrorCode.ServiceDisconnected
        BillingResponseCode.SERVICE_TIMEOUT -> BillingErrorCode.ServiceTimeout
        BillingResponseCode.NETWORK_ERROR -> BillingErrorCode.NetworkError
        BillingResponseCode.ERROR -> BillingErrorCode.Error
        BillingResponseCode.BILLING_UNAVAILABLE -> BillingErrorCode.BillingUnavailable
        else -> BillingErrorCode.Unknown
    }
    // trimEnd drops the trailing space when debugMessage is empty, e.g. a SERVICE_TIMEOUT result
    // gives "<message>, code=-3".
    return BillingError(code, "$message, code=$responseCode $debugMessage".trimEnd())
}

internal enum class GoogleProductType(val value: String) {
    InApp(ProductType.INAPP),
    Subscription(ProductType.SUBS),
}

internal enum class ProductKind(val value: String) {
    Consumable("consumable"),
    NonConsumable("non_consumable"),
    Subscription("subscription");

    /**
     * Consumable and NonConsumable both map to InApp; only Subscription maps to Play's
     * subscription type.
     */
    fun toGoogleProductType() = if (this == Subscription) GoogleProductType.Subscription else GoogleProductType.InApp
}

internal data class Price(val amount: Double, val currency: String)

internal data class StoreProduct(val id: String, val price: Price, val details: ProductDetails)

/**
 * Takes the one-time price (in-app) or the first pricing phase of the first offer (subscription);
 * pricing, when given, replaces it. No price gives null.
 */
internal fun ProductDetails.toStoreProduct(pricing: Price?, type: GoogleProductType): StoreProduct? {
    /**
     * A non-null pricing wins outright, even when Play reports a price of its own.
     */
    val price = pricing ?: when (type) {
        GoogleProductType.InApp -> oneTimePurchaseOfferDetails?.let {
            // Micros are turned into units, e.g. 990_000 / 1_000_000.0 = 0.99, as a Double rather
            // than an exact decimal.
            Price(it.priceAmountMicros / 1_000_000.0, it.priceCurrencyCode)
        }
        // Only the first offer and its first phase are read. A null or empty list at any step
        // gives null, as does a subscription with a later, dearer phase still priced by its first.
        GoogleProductType.Subscription -> subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList
            ?.firstOrNull()?.let { Price(it.priceAmountMicros / 1_000_000.0, it.priceCurrencyCode) }
    } ?: return null
    return StoreProduct(productId, price, this)
}

internal data class OwnedProducts(val inAppIds: List<String>, val subscriptions: List<OwnedSubscription>)

/**
 * purchaseTime holds Play's purchase time as a Duration; the test checks that its
 * inWholeMilliseconds equals Purchase.purchaseTime.
 */
internal data class OwnedSubscription(val id: String, val purchaseTime: Duration, val purchaseToken: String)

/**
 * Sealed, so a when over it needs no else branch. A passed result carries the validation id, and a
 * rejected one carries nothing.
 */
internal sealed interface ValidationResult
internal data class ValidationPassed(val validationId: String) : ValidationResult
internal data object ValidationRejected : ValidationResult

internal sealed interface RetryResult
internal data object NothingToRetry : RetryResult
internal data object RetrySucceeded : RetryResult
internal data object RetryFailed : RetryResult

internal enum class RetryReason { Startup, Manual }

internal data class ConfirmationRequest(val transactionId: String, val type: ProductKind)

internal enum class PurchaseStore { Google }

internal data class PurchaseRequest(val product: StoreProduct, val placement: String?)

internal class PurchaseSource(val activity: Activity, val name: String)

internal data class PurchaseOptions(val payload: String? = null, val offerToken: String? = null)

internal data class PurchaseRecord(
    val storeType: PurchaseStore,
    val productId: String,
    val orderID: String?,
    val userID: String?,
    val receipt: String,
    val signature: String,
    val purchaseToken: String,
    val quantity: Int,
)

internal data class PurchaseEntry(val purchase: PurchaseRecord, val product: StoreProduct)

/** The validation server, handed in by the library's caller. */
internal interface PurchaseValidator {
    /**
     * receipt is a function, so the receipt string is built only if the validator calls it.
     */
    suspend fun validate(
        amount: Double,
        currency: String,
        productId: String,
        purchaseToken: String,
        receipt: () -> String,
    ): ValidationResult

    fun reportConfirmation(purchaseToken: String, type: ProductKind)
}

/** The analytics backend, handed in by the library's caller. */
internal interface PurchaseAnalytics {
    fun reportPurchase(
        productId: String,
        amount: Double,
        currency: String,
        placement: String?,
        source: String?,
        receipt: String,
        signature: String,
        payload: String?,
    )

    fun reportValidatedPurchase(
        amount: Double,
        currency: String,
        purchaseToken: String,
        validationId: String,
        userId: String?,
        quantity: Int,
        restored: Boolean,
    )
}
