/*
 * Wraps the Google Play billing client in suspend calls that each take one shared Mutex and run on
 * the computation context, so queries, purchases, confirmations, syncs and retries never overlap.
 * Each public entry turns its work into a BillingOutcome, rethrows coroutine cancellation, and
 * sends any other exception to the logger and then to handleError. Owned products come from
 * querying every GoogleProductType and keeping purchased items that are acknowledged or still
 * waiting in the failed-confirmations store; when validation is on, items the validator rejects
 * are dropped. Confirmations that fail are stored by token so retryFailedConfirmations can consume
 * or acknowledge them later. restorePurchases schedules pendingAction to run after its own lock is
 * released.
 */
package pellevan.saykit.billing

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.Purchase
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import pellevan.saykit.feature.purchase.data.db.model.DbFailedConfirmation

/**
 * loadOwnedProducts, confirmPurchaseInternal and retryFailedConfirmationsInternal take no lock,
 * and every caller shown runs them inside mutex.withLock. They must not lock again, because a
 * kotlinx Mutex is not reentrant and a second withLock from the same holder would suspend forever.
 */
internal class GoogleBillingStore(
    dependencies: BillingDependencies,
) : BillingClientBase(dependencies) {
    // region State

    lateinit var key: String

    /**
     * Runs once after each restorePurchases, in a separate coroutine under the mutex. The default
     * is a no-op, so an unset action costs only one lock round trip.
     */
    var pendingAction: suspend () -> Unit = {}

    /**
     * Shared by every public entry point, so billing client calls, store writes and the pending
     * action run one at a time.
     */
    private val mutex = Mutex()

    // endregion

    private suspend fun runPendingAction() {
        // Taking the lock makes the pending action wait for whichever entry point holds the mutex,
        // including the restore that launched it.
        mutex.withLock {
            try {
                withContext(dependencies.coroutineContexts.computation) {
                    pendingAction()
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the launched coroutine stops normally, instead of
                // being swallowed with the other failures.
                throw e
            } catch (t: Throwable) {
                // failures of the pending action are ignored
            }
        }
    }

    // region Queries

    suspend fun queryNonConfirmedPurchases(): BillingOutcome {
        val method = "queryNonConfirmedPurchases"
        val operation = "fetch non confirmed"
        // Wrapping the locked work in Result keeps the error path outside the lock, so logging and
        // handleError run only after the mutex has been released.
        val result: Result<BillingOutcome> = try {
            Result.success(
                mutex.withLock {
                    withContext(dependencies.coroutineContexts.computation) {
                        // The whole stored list, possibly empty, is handed to BillingOutcome as
                        // is.
                        BillingOutcome(dependencies.failedConfirmations.getAll())
                    }
                }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Result.failure(t)
        }
        // getOrThrow cannot throw here because isSuccess was checked first. On failure, the
        // exception message becomes the error text: an exception with message "x" yields
        // "queryNonConfirmedPurchases, exception: x".
        if (result.isSuccess) return result.getOrThrow()

        val exception = result.exceptionOrNull()
        dependencies.logger.logFailure("GoogleBilling", method, throwable = exception)
        val error = BillingError("$method, exception: ${exception?.message}")
        return handleError(error, method, operation, true)
    }

    suspend fun queryPurchasedProducts(): BillingOutcome {
        val method = "queryPurchasedProducts"
        val operation = "fetch confirmed"
        val result: Result<BillingOutcome> = try {
            Result.success(
                mutex.withLock {
                    withContext(dependencies.coroutineContexts.computation) {
                        loadOwnedProducts(method, operation)
                    }
                }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Result.failure(t)
        }
        if (result.isSuccess) return result.getOrThrow()

        val exception = result.exceptionOrNull()
        dependencies.logger.logFailure("GoogleBilling", method, throwable = exception)
        val error = BillingError("$method, exception: ${exception?.message}")
        return handleError(error, method, operation, true)
    }

    /**
     * Returns early with the outcome of the first failing client call. A failure on a later
     * product type therefore discards the purchases already gathered for earlier types.
     */
    suspend fun loadOwnedProducts(method: String, operation: String): BillingOutcome {
        var inAppPurchases: List<Purchase> = emptyList()
        var subscriptions: List<Purchase> = emptyList()

        // Each type is handled in turn. The Subscription entry fills subscriptions and any other
        // entry fills inAppPurchases, so two non-subscription entries would overwrite each other.
        for (type in GoogleProductType.entries) {
            val (purchasesResult, purchasesList) = dependencies.billingClient.queryPurchases(type)
            val queryMessage = "$method, query purchases ${type.value}"
            val queryOutcome = if (purchasesResult.responseCode == BillingResponseCode.OK) {
                null
            } else {
                val error = purchasesResult.toBillingError(queryMessage)
                // A Canceled code is only logged and returned as its own outcome. Every other code
                // goes through handleError.
                if (error.code != BillingErrorCode.Canceled) {
                    handleError(error, method, operation, true)
                } else {
                    dependencies.logger.logEvent("GoogleBilling", method, "error=$error operation=$operation")
                    BillingOutcome(error)
                }
            }
            if (queryOutcome != null) return queryOutcome

            // keeps purchases that are acknowledged or still waiting in the failed confirmations
            var owned: List<Purchase> = purchasesList
                .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                .filter { it.isAcknowledged || dependencies.failedConfirmations.find(it.purchaseToken) != null }

            // Flattens the product ids of all kept purchases: purchases of [a, b] and [c] give [a,
            // b, c]. Duplicates are not removed before the details query.
            val productIds = owned.asSequence()
                .map { it.products }
                .flatten()
                .toList()

            // The details query is skipped when nothing is owned. With validation off, every kept
            // purchase passes through unchanged.
            if (validationEnabled && productIds.isNotEmpty()) {
                val (detailsResult, detailsList) = dependencies.billingClient.queryProductDetails(productIds, type)
                val detailsMessage = "$method, query products ${type.value}"
                val detailsOutcome = if (detailsResult.responseCode == BillingResponseCode.OK) {
                    null
                } else {
                    val error = detailsResult.toBillingError(detailsMessage)
                    // Same Canceled-versus-handleError split as the purchases query above, with
                    // the branches written the other way round.
                    if (error.code == BillingErrorCode.Canceled) {
                        dependencies.logger.logEvent("GoogleBilling", method, "error=$error operation=$operation")
                        BillingOutcome(error)
                    } else {
                        handleError(error, method, operation, true)
                    }
                }
                if (detailsOutcome != null) return detailsOutcome

                // Details that toStoreProduct maps to null are dropped. If the details list is
                // null, products is null, and no purchase is checked or removed below. Ids without
                // matching details are skipped, so a purchase of [a, b] with details only for a is
                // validated on a alone.
                val products = detailsList?.mapNotNull { it.toStoreProduct(null, type) }

                // a purchase is dropped as soon as one of its products is rejected by validation
                owned = owned.filter { purchase ->
                    purchase.products
                        .mapNotNull { id -> products?.firstOrNull { it.id == id } }
                        .none { validate(purchase, it) == ValidationRejected }
                }
            }

            if (type == GoogleProductType.Subscription) {
                subscriptions = owned
            } else {
                inAppPurchases = owned
            }
        }

        // In-app purchases collapse to their bare product ids, losing time and token.
        val ownedIds = inAppPurchases.map { it.products }.flatten()
        // Each subscription product id keeps its purchase's time and token. A subscription
        // purchase of [s1] made at 1700 ms gives OwnedSubscription(s1, 1700 ms as a Duration, its
        // token), and a purchase of two ids gives two entries.
        val ownedSubscriptions = subscriptions.map { purchase ->
            purchase.products.map { id ->
                OwnedSubscription(
                    id,
                    purchase.purchaseTime.toDuration(DurationUnit.MILLISECONDS),
                    purchase.purchaseToken,
                )
            }
        }.flatten()
        return BillingOutcome(OwnedProducts(ownedIds, ownedSubscriptions))
    }

    /**
     * Queries details for the same ids under every product type and merges the results into one
     * list. The first non-OK response ends the loop with that error outcome. That outcome counts
     * as a success here, so it skips handleError and drops products found for earlier types.
     */
    suspend fun fetchProducts(productIds: List<String>): BillingOutcome {
        val method = "fetchProducts"
        val operation = "fetch"
        val result: Result<BillingOutcome> = try {
            Result.success(
                mutex.withLock {
                    withContext(dependencies.coroutineContexts.computation) {
                        val products = ArrayList<StoreProduct>()
                        for (type in GoogleProductType.entries) {
                            val (detailsResult, details) =
                                dependencies.billingClient.queryProductDetails(productIds, type)
                            if (detailsResult.responseCode != BillingResponseCode.OK) {
                                // return@withContext only leaves the lambda; withLock still
                                // releases the mutex on the way out.
                                return@withContext BillingOutcome(
                                    detailsResult.toBillingError("$method, query products ${type.value} operation=$operation")
                                )
                            }
                            // Details that toStoreProduct maps to null are skipped, so the merged
                            // list can be shorter than productIds.
                            details?.mapNotNullTo(products) { it.toStoreProduct(null, type) }
                        }
                        BillingOutcome(products)
                    }
                }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Result.failure(t)
        }
        if (result.isSuccess) return result.getOrThrow()

        val exception = result.exceptionOrNull()
        dependencies.logger.logFailure("GoogleBilling", method, throwable = exception)
        val error = BillingError("$method, exception: ${exception?.message}")
        return handleError(error, method, operation, true)
    }

    /**
     * Same behaviour as the List overload except for the method name used in messages. A caller
     * passing an ArrayList resolves here, because Kotlin picks the overload with the more specific
     * parameter type.
     */
    suspend fun fetchProducts(productIds: ArrayList<String>): BillingOutcome {
        val method = "fetchProducts(by ids)"
        val operation = "fetch"
        val result: Result<BillingOutcome> = try {
            Result.success(
                mutex.withLock {
                    withContext(dependencies.coroutineContexts.computation) {
                        val products = ArrayList<StoreProduct>()
                        for (type in GoogleProductType.entries) {
                            val (detailsResult, details) =
                                dependencies.billingClient.queryProductDetails(productIds, type)
                            if (detailsResult.responseCode != BillingResponseCode.OK) {
                                return@withContext BillingOutcome(
                                    detailsResult.toBillingError("$method, query products ${type.value} operation=$operation")
                                )
                            }
                            details?.mapNotNullTo(products) { it.toStoreProduct(null, type) }
                        }
                        BillingOutcome(products)
                    }
                }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Result.failure(t)
        }
        if (result.isSuccess) return result.getOrThrow()

        val exception = result.exceptionOrNull()
        dependencies.logger.logFailure("GoogleBilling", method, throwable = exception)
        val error = BillingError("$method, exception: ${exception?.message}")
        return handleError(error, method, operation, true)
    }

    // endregion

    // region Purchase

    suspend fun purchase(
        request: PurchaseRequest,
        source: PurchaseSource,
        options: PurchaseOptions,
    ): BillingOutcome {
        val method = "purchase"
        val operation = "purchase"
        val result: Result<BillingOutcome> = try {
            Result.success(
                mutex.withLock {
                    withContext(dependencies.coroutineContexts.computation) {
                        // If launch returns null, the purchase ends with an error before any
                        // tracking or validation.
                        val purchase = request.launch(source, options)
                            ?: return@withContext BillingOutcome(
                                BillingError("$method, no purchase, operation=$operation")
                            )
                        // Tracking runs before validation so that trackValidation, reached from
                        // validate on a pass, finds the purchase already marked as tracked.
                        trackPurchase(request.product, purchase)
                        // A null result (validation off) and any result other than
                        // ValidationRejected both count as success.
                        if (validate(purchase, request.product) == ValidationRejected) {
                            return@withContext BillingOutcome(
                                BillingError("$method, validation rejected, operation=$operation")
                            )
                        }
                        BillingOutcome(true)
                    }
                }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Result.failure(t)
        }
        if (result.isSuccess) return result.getOrThrow()

        val exception = result.exceptionOrNull()
        dependencies.logger.logFailure("GoogleBilling", method, throwable = exception)
        val error = BillingError("$method, exception: ${exception?.message}")
        return handleError(error, method, operation, true)
    }

    /**
     * Reports a purchase to analytics at most once per token. The stored flag is checked first and
     * set only after reportPurchase returns, so a report that throws leaves the flag unset for a
     * later attempt.
     */
    suspend fun trackPurchase(product: StoreProduct, purchase: Purchase) {
        val analytics = dependencies.purchaseStorage.getAnalytics(purchase.purchaseToken)
        if (analytics != null && analytics.isPurchaseTracked) return

        // The request saved for this token wins; otherwise the one saved for the product id is
        // used. When neither exists, placement, source and payload are sent as null.
        val request = dependencies.purchaseStorage.findRequestByToken(purchase.purchaseToken, PurchaseStore.Google)
            ?: dependencies.purchaseStorage.findRequestByProductId(product.id, PurchaseStore.Google)

        dependencies.purchaseAnalytics.reportPurchase(
            product.id,
            product.price.amount,
            product.price.currency,
            request?.placement,
            request?.source,
            purchase.originalJson,
            purchase.signature,
            request?.payload,
        )
        dependencies.purchaseStorage.markPurchaseTracked(purchase.purchaseToken)
    }

    /**
     * Needs the purchase to be tracked first. With no analytics record, or a record not yet marked
     * tracked, nothing is reported, and a repeat call for the same token also returns early.
     */
    suspend fun trackValidation(product: StoreProduct, purchase: Purchase, validation: ValidationPassed) {
        val analytics = dependencies.purchaseStorage.getAnalytics(purchase.purchaseToken)
        if (analytics == null || !analytics.isPurchaseTracked) return
        if (analytics.isValidationTracked) return

        dependencies.purchaseAnalytics.reportValidatedPurchase(
            product.price.amount,
            product.price.currency,
            purchase.purchaseToken,
            validation.validationId,
            null,
            purchase.quantity,
            false,
        )
        dependencies.purchaseStorage.markValidationTracked(purchase.purchaseToken)
    }

    /**
     * Returns null without calling the validator when validation is off. Callers only compare the
     * result with ValidationRejected, so null never drops a purchase.
     */
    suspend fun validate(purchase: Purchase, product: StoreProduct): ValidationResult? {
        if (!validationEnabled) return null

        val result = dependencies.purchaseValidator.validate(
            product.price.amount,
            product.price.currency,
            product.id,
            purchase.purchaseToken,
        ) { purchase.originalJson }
        // Only a passed validation is sent to analytics; other results are returned untouched.
        if (result is ValidationPassed) {
            trackValidation(product, purchase, result)
        }
        return result
    }

    suspend fun confirmPurchase(request: ConfirmationRequest): BillingOutcome {
        val method = "confirmPurchase"
        val operation = "accept"
        val result: Result<BillingOutcome> = try {
            Result.success(
                mutex.withLock {
                    withContext(dependencies.coroutineContexts.computation) {
                        confirmPurchaseInternal(request.transactionId, request.type).also {
                            // A failed confirmation is kept for owned products, the query and the retry.
                            if (it.error != null) {
                                val failed = dependencies.failedConfirmations.getAll()
                                    .filter { stored -> stored.purchaseToken != request.transactionId }
                                // Any earlier entry with the same token is removed before
                                // appending, so the store holds one entry per token. For example,
                                // stored [t1, t2] and a new failure for t1 leave [t2, t1].
                                dependencies.failedConfirmations.replaceAll(
                                    failed + DbFailedConfirmation(request.transactionId, request.type)
                                )
                            }
                        }
                    }
                }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Result.failure(t)
        }
        if (result.isSuccess) return result.getOrThrow()

        val exception = result.exceptionOrNull()
        dependencies.logger.logFailure("GoogleBilling", method, throwable = exception)
        val error = BillingError("$method, exception: ${exception?.message}")
        return handleError(error, method, operation, true)
    }

    /**
     * Looks up the purchase by token among the current purchases of the mapped product type. A
     * missing token, or a state other than PURCHASED, gives a NotOwned error through handleError.
     */
    suspend fun confirmPurchaseInternal(transactionId: String, type: ProductKind): BillingOutcome {
        dependencies.logger.logEvent(
            "GoogleBilling",
            "confirmPurchaseInternal",
            "transactionId=$transactionId type=${type.value}",
        )
        val method = "confirmPurchaseInternal"
        val operation = "accept"

        val (queryResult, purchases) = dependencies.billingClient.queryPurchases(type.toGoogleProductType())
        val queryMessage = "$method, query purchases"
        val queryOutcome = if (queryResult.responseCode == BillingResponseCode.OK) {
            null
        } else {
            val error = queryResult.toBillingError(queryMessage)
            if (error.code == BillingErrorCode.Canceled) {
                dependencies.logger.logEvent("GoogleBilling", method, "error=$error operation=$operation")
                BillingOutcome(error)
            } else {
                handleError(error, method, operation, true)
            }
        }
        if (queryOutcome != null) return queryOutcome

        val purchase = purchases.firstOrNull { it.purchaseToken == transactionId }
            ?: return handleError(BillingError(BillingErrorCode.NotOwned, "No purchase"), method, operation, true)

        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            return handleError(BillingError(BillingErrorCode.NotOwned, "Not purchased"), method, operation, true)
        }

        // Consumables are consumed whether or not they were acknowledged. Other kinds check
        // isAcknowledged first, so a repeat acknowledge returns an error without calling the
        // client.
        val acceptResult = when (type) {
            ProductKind.Consumable -> dependencies.billingClient.consume(transactionId)
            else -> {
                if (purchase.isAcknowledged) {
                    dependencies.logger.logEvent(
                        "GoogleBilling",
                        method,
                        "The product has already been acknowledged ($transactionId)",
                    )
                    return handleError(BillingError("Already acknowledged"), method, operation, true)
                }
                dependencies.billingClient.acknowledge(transactionId)
            }
        }

        val acceptMessage = "$method, accept purchase"
        // Only OK counts as confirmed; Canceled is logged and returned, and any other code goes
        // through handleError.
        val acceptOutcome = if (acceptResult.responseCode == BillingResponseCode.OK) {
            null
        } else {
            val error = acceptResult.toBillingError(acceptMessage)
            if (error.code == BillingErrorCode.Canceled) {
                dependencies.logger.logEvent("GoogleBilling", method, "error=$error operation=$operation")
                BillingOutcome(error)
            } else {
                handleError(error, method, operation, true)
            }
        }
        if (acceptOutcome != null) return acceptOutcome

        return BillingOutcome(true)
    }

    suspend fun restorePurchases(): BillingOutcome {
        val method = "restorePurchases"
        val operation = "restore"
        val result: Result<BillingOutcome> = try {
            Result.success(
                mutex.withLock {
                    withContext(dependencies.coroutineContexts.computation) {
                        loadOwnedProducts(method, operation)
                    }
                }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Result.failure(t)
        }
        val outcome = if (result.isSuccess) {
            result.getOrThrow()
        } else {
            val exception = result.exceptionOrNull()
            dependencies.logger.logFailure("GoogleBilling", method, throwable = exception)
            val error = BillingError("$method, exception: ${exception?.message}")
            handleError(error, method, operation, true)
        }
        // The pending action is launched only after the outcome is ready and the lock is released,
        // so it does not delay this return. It then takes the mutex itself, and its failures never
        // reach the outcome.
        dependencies.coroutineScope.launch {
            runPendingAction()
        }
        return outcome
    }

    suspend fun syncPurchases(): BillingOutcome {
        val method = "syncPurchases"
        val operation = "sync"
        val result: Result<BillingOutcome> = try {
            Result.success(
                mutex.withLock {
                    withContext(dependencies.coroutineContexts.computation) {
                        // The sync work is delegated with this store and the two names, and it
                        // runs while this call holds the mutex.
                        PurchaseSyncCoroutine(this@GoogleBillingStore, method, operation).run()
                    }
                }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Result.failure(t)
        }
        if (result.isSuccess) return result.getOrThrow()

        val exception = result.exceptionOrNull()
        dependencies.logger.logFailure("GoogleBilling", method, throwable = exception)
        val error = BillingError("$method, exception: ${exception?.message}")
        return handleError(error, method, operation, true)
    }

    /**
     * Unlike the other entries, exceptions are handled inside the internal method, and the result
     * is a RetryResult rather than a BillingOutcome.
     */
    suspend fun retryFailedConfirmations(reason: RetryReason): RetryResult {
        return mutex.withLock {
            withContext(dependencies.coroutineContexts.computation) {
                retryFailedConfirmationsInternal(reason)
            }
        }
    }

    /**
     * Tries every stored failed confirmation once: consumables are consumed and all other kinds
     * acknowledged. The store is then rewritten with only the entries whose outcome code is on the
     * keep list below.
     */
    suspend fun retryFailedConfirmationsInternal(reason: RetryReason): RetryResult {
        val method = "retryFailedConfirmationsInternal"
        val result: Result<RetryResult> = try {
            dependencies.logger.logEvent("GoogleBilling", method, "reason=$reason")
            val confirmations = dependencies.failedConfirmations.getAll()
            // An empty store gives NothingToRetry without calling the client or rewriting the
            // store.
            if (confirmations.isEmpty()) {
                dependencies.logger.logEvent("GoogleBilling", method, "nothing to accept")
                Result.success(NothingToRetry)
            } else {
                val stillFailed = ArrayList<DbFailedConfirmation>()
                for (confirmation in confirmations) {
                    val billingResult = if (confirmation.type == ProductKind.Consumable) {
                        dependencies.billingClient.consume(confirmation.purchaseToken)
                    } else {
                        dependencies.billingClient.acknowledge(confirmation.purchaseToken)
                    }
                    val message = "$method, confirm ${confirmation.type.value}"
                    val outcome = if (billingResult.responseCode == BillingResponseCode.OK) {
                        null
                    } else {
                        val error = billingResult.toBillingError(message)
                        // Canceled skips handleError and is only logged. The code of whichever
                        // outcome results then decides below whether the entry is kept.
                        if (error.code != BillingErrorCode.Canceled) {
                            handleError(error, method, "accept", true)
                        } else {
                            dependencies.logger.logEvent("GoogleBilling", method, "error=$error operation=accept")
                            BillingOutcome(error)
                        }
                    }
                    // these error codes keep the confirmation for a later retry
                    when (outcome?.error?.code) {
                        // A success, or any other error, drops the confirmation and reports it to
                        // the validator.
                        BillingErrorCode.ServiceUnavailable,
                        BillingErrorCode.ServiceDisconnected,
                        BillingErrorCode.ServiceTimeout,
                        BillingErrorCode.NetworkError,
                        BillingErrorCode.Error,
                        BillingErrorCode.BillingUnavailable -> stillFailed.add(confirmation)
                        else -> dependencies.purchaseValidator.reportConfirmation(
                            confirmation.purchaseToken,
                            confirmation.type,
                        )
                    }
                }
                // The store is rewritten once, after the loop, so an exception midway leaves it
                // unchanged and the call returns RetryFailed. Example: of three entries, one
                // succeeds, one ends with a NetworkError outcome and one with Canceled; one entry
                // remains and the result is RetryFailed.
                dependencies.failedConfirmations.replaceAll(stillFailed)
                Result.success(if (stillFailed.isEmpty()) RetrySucceeded else RetryFailed)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Result.failure(t)
        }

        val exception = result.exceptionOrNull()
        if (exception != null) {
            dependencies.logger.logFailure("GoogleBilling", method, throwable = exception)
        }
        // getOrDefault turns any caught, already logged exception into RetryFailed.
        return result.getOrDefault(RetryFailed)
    }

    // endregion
}
