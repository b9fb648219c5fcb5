// Stand-ins for the validation server and the analytics backend, which the library's caller hands in.
package pellevan.saykit.billing

import org.json.JSONObject
import java.util.UUID

/** Passes a purchase only when its JSON holds the token and product it is asked about; records confirmations. */
internal class StandInPurchaseValidator : PurchaseValidator {
    val confirmations = ArrayList<Pair<String, ProductKind>>()

    override suspend fun validate(
        amount: Double,
        currency: String,
        productId: String,
        purchaseToken: String,
        receipt: () -> String,
    ): ValidationResult {
        val json = JSONObject(receipt())
        val matches = json.optString("purchaseToken") == purchaseToken && json.optString("productId") == productId
        return if (matches) ValidationPassed(UUID.randomUUID().toString()) else ValidationRejected
    }

    override fun reportConfirmation(purchaseToken: String, type: ProductKind) {
        confirmations.add(purchaseToken to type)
    }
}

/** Records and prints each report. */
internal class StandInPurchaseAnalytics : PurchaseAnalytics {
    val reports = ArrayList<String>()

    private fun record(report: String) {
        reports.add(report)
        println("analytics: $report")
    }

    override fun reportPurchase(
        productId: String,
        amount: Double,
        currency: String,
        placement: String?,
        source: String?,
        receipt: String,
        signature: String,
        payload: String?,
    ) = record("purchase $productId $amount $currency placement=$placement source=$source payload=$payload")

    override fun reportValidatedPurchase(
        amount: Double,
        currency: String,
        purchaseToken: String,
        validationId: String,
        userId: String?,
        quantity: Int,
        restored: Boolean,
    ) = record("validated $purchaseToken $amount $currency validation=$validationId quantity=$quantity")
}
