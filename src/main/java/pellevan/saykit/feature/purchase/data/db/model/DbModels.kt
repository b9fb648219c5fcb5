package pellevan.saykit.feature.purchase.data.db.model

import pellevan.saykit.billing.Price
import pellevan.saykit.billing.ProductKind

/** A purchase whose confirmation failed, kept for a later retry. */
internal data class DbFailedConfirmation(val purchaseToken: String, val type: ProductKind)

/** The price a product was bought at, saved when its purchase is launched. */
internal data class DbProductInfo(val productId: String, val pricing: Price)
