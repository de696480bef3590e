package com.evroria.billing

import analytics.AnalyticsSink
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.ProcessLifecycleOwner
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.evroria.billing.listeners.ListenerHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import listeners.BillingListener
import listeners.PurchaseResultListener
import products.ProductCatalog
import products.ProductConfig
import utils.Logger
import utils.PurchaseHelper

@SuppressLint("StaticFieldLeak")
object Billing {
    /**
     * Reading this before init throws UninitializedPropertyAccessException.
     */
    lateinit var appContext: Context

    var analyticsSink: AnalyticsSink? = null
        private set

    var debugEnabled: Boolean = false

    /**
     * This scope is never cancelled as a whole. Only individual jobs are.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private var refreshJob: Job? = null

    private val purchases: List<Purchase>
        get() = ProductCatalog.purchases

    val productIds: List<String>
        get() = ProductCatalog.productIds

    val productIdsLiveData: LiveData<List<String>>
        get() = ProductCatalog.productIdsLiveData

    private fun startBillingFlow(
        newProductId: String,
        offerTokenOverride: String?,
        currentProductId: String?,
        productDetails: ProductDetails,
        draftCallback: DraftCallback
    ) {
        val offerToken = PurchaseHelper.findOfferToken(productDetails, offerTokenOverride)
        // A subscription cannot be bought without an offer token, so the draft stops here.
        // One-time products may have no token and continue.
        if (newProductId in ProductCatalog.config.subscriptionIds && offerToken == null) {
            Logger.error("Offer token not found for sub product:$newProductId")
            draftCallback.onError(DraftError.OFFER_TOKEN_NOT_FOUND)
            return
        }

        val productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails)
        // The token is set only when one was found, so one-time product params are built without
        // it.
        if (offerToken != null) {
            productDetailsParamsBuilder.setOfferToken(offerToken)
        }
        val billingFlowParams = listOf(productDetailsParamsBuilder.build())

        val billingFlowParamsBuilder: BillingFlowParams.Builder = BillingFlowParams
            .newBuilder()
            .setProductDetailsParamsList(billingFlowParams)

        // Update params are attached only when switching to a different product. Re-subscribing to
        // the same ID, or an old ID with no matching purchase, produces a plain purchase flow.
        if (currentProductId != null && currentProductId != newProductId) {
            val oldProduct = PurchaseHelper.findPurchase(purchases, currentProductId)
            if (oldProduct != null) {
                val params = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(oldProduct.purchaseToken)
                    .build()
                billingFlowParamsBuilder.setSubscriptionUpdateParams(params)
            }
        }

        val billingFlowRequest = billingFlowParamsBuilder.build()

        // Draft flow is done, notify the callback
        draftCallback.onReady(billingFlowRequest)
    }


    private fun purchaseProduct(
        newProductId: String,
        offerTokenOverride: String?,
        currentProductId: String?,
        draftCallback: DraftCallback
    ) {
        // An owned product is rejected before any details lookup or network refresh.
        if (PurchaseHelper.isOwned(purchases, newProductId)) {
            Logger.error("Attempting to buy an already owned product:$newProductId")
            draftCallback.onError(DraftError.PRODUCT_ALREADY_OWNED)
            return
        }

        // Replacement is only drafted for subscriptions, and only when PurchaseHelper.canReplace
        // allows it. Otherwise the old ID is dropped, so the flow runs as a plain purchase with no
        // SubscriptionUpdateParams.
        val actualOldProductId = if (newProductId in ProductCatalog.config.subscriptionIds && PurchaseHelper.canReplace(purchases, currentProductId)) {
            currentProductId
        } else {
            null
        }
        Logger.debug(
            when {
                currentProductId == null -> "Regular purchase."
                newProductId == currentProductId -> "Re-subscribe."
                else -> "Subscription changing from $currentProductId to $newProductId"
            }
        )

        // Cached details are used when present. A cache miss falls back to a fresh query before
        // the flow can be drafted.
        val productDetails = ProductCatalog.productDetailsMap[newProductId]
        if (productDetails != null) {
            startBillingFlow(newProductId, offerTokenOverride, actualOldProductId, productDetails, draftCallback)
        } else {
            refreshProductDetails(newProductId, offerTokenOverride, actualOldProductId, draftCallback)
        }
    }

    private fun refreshProductDetails(
        newProductId: String,
        offerTokenOverride: String?,
        currentProductId: String?,
        draftCallback: DraftCallback
    ) {
        Logger.error("ProductDetails not found.Try refreshing...")
        // Only the latest refresh is kept in refreshJob, and it is the one cancelled on destroy.
        refreshJob = scope.launch {
            val productDetailsResult = BillingCore.queryProductDetails()
            val billingResult = productDetailsResult.billingResult

            val productDetailsMap = productDetailsResult.productDetailsList?.associateBy { it.productId }
            val productDetails = productDetailsMap?.get(newProductId)
            // The query runs on IO, but draftCallback is always invoked on the main thread from
            // here.
            withContext(Dispatchers.Main) {
                // Both conditions must hold. A successful query that lacks the product and a
                // failed query both report PRODUCT_NOT_FOUND; they differ only in the log.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && productDetails != null) {
                    Logger.info("ProductDetails refreshed and found, continue buying.")
                    startBillingFlow(newProductId, offerTokenOverride, currentProductId, productDetails, draftCallback)
                } else {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        Logger.error("ProductDetails refreshed, but still not found")
                    } else {
                        Logger.error("ProductDetails refresh failed.code:${billingResult.responseCode}, message:${billingResult.debugMessage}")
                    }
                    draftCallback.onError(DraftError.PRODUCT_NOT_FOUND)
                }
            }
        }
    }

    /**
     * Launches a billing flow for a given product ID and draft callback.
     *
     * This method initializes and starts a billing flow for purchasing products or subscriptions.
     * It observes the lifecycle of the provided [lifecycleOwner] to cancel a running product details refresh
     * if the lifecycle is destroyed.
     *
     * The method first checks if the [product] is part of the available products or subscriptions.
     * If the [product] is not an approved product or subscription ID, it throws an [IllegalStateException].
     * Also, only sub products need an offer token for a sub product, so if [offerToken] is provided for a one-time product,
     * it throws an [IllegalStateException].
     * After the checks, for a subscription product the method finds a current product ID from active subscriptions
     * and initiates the purchase process with the new product ID, the current product ID, and the draft callback.
     *
     * @param product The ID of the new product or subscription to be purchased.
     * @param lifecycleOwner The lifecycle owner whose lifecycle is used to manage coroutine scope.
     * @param draftCallback The callback to handle the draft purchase flow events.
     * @param offerToken The offer token for the subscription product.
     * @throws IllegalStateException If the `product` is not among the available products or subscriptions,
     *                               or if a offer token is provided for a one-time product.
     */
    fun draftBillingFlow(
        product: String,
        lifecycleOwner: LifecycleOwner,
        draftCallback: DraftCallback,
        offerToken: String?
    ) {
        // Checked against the configured IDs, so init must have set the config before any draft.
        if (product !in ProductCatalog.config.availableIds) {
            throw IllegalStateException("$product is not an available product")
        }
        val isSubscription = product in ProductCatalog.config.subscriptionIds
        if (!isSubscription && offerToken != null) {
            throw IllegalStateException("Only sub products need a offer token")
        }

        // Destroying the owner cancels a pending details refresh. A refresh cancelled this way may
        // then never call draftCallback.
        lifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                if (refreshJob?.isActive == true) {
                    refreshJob!!.cancel()
                    Logger.info("Product details refresh job canceled.")
                }
            }
        })

        val activeSubscriptionIds = PurchaseHelper.activeSubscriptionIds()
        // Only the first active subscription is treated as the current one. One-time products
        // never get a current ID, so they never replace anything.
        val currentProductId = if (isSubscription) activeSubscriptionIds.firstOrNull() else null

        purchaseProduct(product, offerToken, currentProductId, draftCallback)
    }

    fun init(context: Context, products: ProductConfig, analyticsSink: AnalyticsSink?, listener: BillingListener?) {
        // The application context is stored so the singleton never holds an Activity. This is why
        // StaticFieldLeak is suppressed.
        appContext = context.applicationContext
        this.analyticsSink = analyticsSink
        // The config must be in place before BillingCore starts and before any purchase lookup
        // reads subscriptionIds or availableIds.
        ProductCatalog.setConfig(products)
        // If a BillingListener is provided, register it to receive purchase result events
        if (listener != null) {
            ListenerHolder.addPurchaseResultListener(listener, null)
            ListenerHolder.addBillingDataResponseListener(listener, null)
        }

        BillingCore.initialize(context)

        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                // Refresh purchases whenever the app enters foreground
                if (BillingCore.isReady()) {
                    scope.launch {
                        Logger.info("Query purchases on application start")
                        BillingCore.queryPurchases()
                    }
                }
            }

            override fun onDestroy(owner: LifecycleOwner) {
                // The billing connection is closed when the process lifecycle is destroyed.
                BillingCore.disconnect()
            }
        })
    }

    fun launchBillingFlow(activity: Activity, billingFlowParams: BillingFlowParams): BillingResult {
        // A client that is not ready is only logged here. The launch is still attempted, and the
        // caller must inspect the returned result.
        if (!BillingCore.isReady()) {
            Logger.error("launchBillingFlow: BillingClient is not ready")
        }
        val billingResult = BillingCore.billingClient().launchBillingFlow(activity, billingFlowParams)
        Logger.info("launchBillingFlow: BillingResponse ${billingResult.responseCode} ${billingResult.debugMessage}")
        return billingResult
    }

    /**
     * Adds a [PurchaseResultListener] that will be informed of the results of purchase flows.
     *
     * @param purchaseResultListener The [PurchaseResultListener] to be added.
     * @param lifecycleOwner The [LifecycleOwner] the listener is registered with.
     */
    fun addPurchaseResultListener(purchaseResultListener: PurchaseResultListener, lifecycleOwner: LifecycleOwner) {
        ListenerHolder.addPurchaseResultListener(purchaseResultListener, lifecycleOwner)
    }
}
