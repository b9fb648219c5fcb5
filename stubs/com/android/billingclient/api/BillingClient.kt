// Stand-in for Google Play Billing, which no registry here serves: the library's names, only the
// members this project calls, and one small in-memory Play store (PlayStore) behind them.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import org.json.JSONObject
import java.util.UUID

/**
 * The in-memory Play store: the host fills the catalog; a flow answers USER_CANCELED (unpaid) unless
 * a test's own call sets [pays]; [failNext] makes the next call of a kind answer a response code.
 */
object PlayStore {
    val catalog = ArrayList<ProductDetails>()
    val owned = HashMap<String, MutableList<JSONObject>>()
    val failNext = HashMap<String, Int>()
    var pays = false

    fun reset() {
        catalog.clear(); owned.clear(); failNext.clear(); pays = false
    }

    /** Adds a new unacknowledged purchase of a catalog product, as a payment would. */
    fun buy(productId: String, state: Int = Purchase.PurchaseState.PURCHASED): Purchase {
        val type = catalog.first { it.productId == productId }.productType
        val json = JSONObject()
            .put("orderId", "GPA.${UUID.randomUUID()}")
            .put("productId", productId)
            .put("purchaseTime", System.currentTimeMillis())
            .put("purchaseState", state)
            .put("purchaseToken", UUID.randomUUID().toString())
            .put("quantity", 1)
            .put("acknowledged", false)
        owned.getOrPut(type) { ArrayList() }.add(json)
        return Purchase(json.toString(), "")
    }

    internal fun answer(kind: String) = BillingResult(failNext.remove(kind) ?: BillingClient.BillingResponseCode.OK)

    internal fun find(token: String) = owned.values.flatten().firstOrNull { it.getString("purchaseToken") == token }
}

class BillingResult(val responseCode: Int = BillingClient.BillingResponseCode.OK, val debugMessage: String = "")

class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val orderId: String? get() = json.optString("orderId", null)
    val products: List<String> get() = listOf(json.getString("productId"))
    val purchaseToken: String get() = json.getString("purchaseToken")
    val purchaseState: Int get() = json.getInt("purchaseState")
    val purchaseTime: Long get() = json.getLong("purchaseTime")
    val quantity: Int get() = json.getInt("quantity")
    val isAcknowledged: Boolean get() = json.getBoolean("acknowledged")

    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

class ProductDetails(
    val productId: String,
    val productType: String,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?,
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>?,
) {
    class OneTimePurchaseOfferDetails(val priceAmountMicros: Long, val priceCurrencyCode: String)
    class SubscriptionOfferDetails(val offerToken: String, val pricingPhases: PricingPhases)
    class PricingPhases(val pricingPhaseList: List<PricingPhase>)
    class PricingPhase(val priceAmountMicros: Long, val priceCurrencyCode: String)
}

data class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)
data class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)
data class ConsumeResult(val billingResult: BillingResult)

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected()
}

class QueryPurchasesParams(val productType: String) {
    class Builder {
        private var type = ""
        fun setProductType(productType: String) = apply { type = productType }
        fun build() = QueryPurchasesParams(type)
    }
    companion object { fun newBuilder() = Builder() }
}

class QueryProductDetailsParams(val productList: List<Product>) {
    class Product(val productId: String, val productType: String) {
        class Builder {
            private var id = ""
            private var type = ""
            fun setProductId(productId: String) = apply { id = productId }
            fun setProductType(productType: String) = apply { type = productType }
            fun build() = Product(id, type)
        }
        companion object { fun newBuilder() = Builder() }
    }
    class Builder {
        private var list = emptyList<Product>()
        fun setProductList(productList: List<Product>) = apply { list = productList }
        fun build() = QueryProductDetailsParams(list)
    }
    companion object { fun newBuilder() = Builder() }
}

class ConsumeParams(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
        fun build() = ConsumeParams(token)
    }
    companion object { fun newBuilder() = Builder() }
}

class AcknowledgePurchaseParams(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
        fun build() = AcknowledgePurchaseParams(token)
    }
    companion object { fun newBuilder() = Builder() }
}

class BillingFlowParams(val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams(val productDetails: ProductDetails, val offerToken: String?) {
        class Builder {
            private var details: ProductDetails? = null
            private var token: String? = null
            fun setProductDetails(productDetails: ProductDetails) = apply { details = productDetails }
            fun setOfferToken(offerToken: String) = apply { token = offerToken }
            fun build() = ProductDetailsParams(details!!, token)
        }
        companion object { fun newBuilder() = Builder() }
    }
    class Builder {
        private var list = emptyList<ProductDetailsParams>()
        fun setProductDetailsParamsList(paramsList: List<ProductDetailsParams>) = apply { list = paramsList }
        fun build() = BillingFlowParams(list)
    }
    companion object { fun newBuilder() = Builder() }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        // The answer comes synchronously, before startConnection returns; Play's client returns at
        // once and calls onBillingSetupFinished later.
        val result = PlayStore.answer("startConnection")
        isReady = result.responseCode == BillingResponseCode.OK
        listener.onBillingSetupFinished(result)
    }

    suspend fun queryPurchasesAsync(params: QueryPurchasesParams): PurchasesResult {
        val result = PlayStore.answer("queryPurchases")
        // Every purchase here has an empty signature; Play gives each purchase a signature over
        // its JSON.
        val owned = PlayStore.owned[params.productType].orEmpty().map { Purchase(it.toString(), "") }
        return PurchasesResult(result, if (result.responseCode == BillingResponseCode.OK) owned else emptyList())
    }

    suspend fun queryProductDetails(params: QueryProductDetailsParams): ProductDetailsResult {
        val result = PlayStore.answer("queryProductDetails")
        if (result.responseCode != BillingResponseCode.OK) return ProductDetailsResult(result, null)
        val asked = params.productList.map { it.productId to it.productType }
        return ProductDetailsResult(result, PlayStore.catalog.filter { (it.productId to it.productType) in asked })
    }

    suspend fun consumePurchase(params: ConsumeParams): ConsumeResult {
        val purchase = PlayStore.find(params.purchaseToken)
        val result = if (purchase == null) BillingResult(BillingResponseCode.ITEM_NOT_OWNED) else PlayStore.answer("consume")
        if (result.responseCode == BillingResponseCode.OK) PlayStore.owned.values.forEach { it.remove(purchase) }
        return ConsumeResult(result)
    }

    suspend fun acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult {
        val purchase = PlayStore.find(params.purchaseToken)
        val result = if (purchase == null) BillingResult(BillingResponseCode.ITEM_NOT_OWNED) else PlayStore.answer("acknowledge")
        // Any state is acknowledged, pending included; Play acknowledges only purchases in the
        // purchased state.
        if (result.responseCode == BillingResponseCode.OK) purchase?.put("acknowledged", true)
        return result
    }

    /** Answers the flow through the listener: a new purchase when paid, else USER_CANCELED. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val result = PlayStore.answer("launchBillingFlow")
        if (result.responseCode != BillingResponseCode.OK) return result
        if (PlayStore.pays) {
            val productId = params.productDetailsParamsList.first().productDetails.productId
            listener.onPurchasesUpdated(BillingResult(), listOf(PlayStore.buy(productId)))
        } else {
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        }
        return result
    }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener!!)
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object BillingResponseCode {
        const val SERVICE_TIMEOUT = -3
        const val FEATURE_NOT_SUPPORTED = -2
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
        const val NETWORK_ERROR = 12
    }

    companion object {
        /**
         * The context is ignored here; the real builder uses it to reach the Play service.
         */
        fun newBuilder(context: Context) = Builder()
    }
}
