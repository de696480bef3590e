/*
 * Keeps two process-wide lists of billing callbacks and passes each billing event to every
 * listener in the matching list. Purchase-flow outcomes go to purchase result listeners, while
 * purchase updates, product detail results and purchase query results go to billing data
 * listeners. A listener registered with a LifecycleOwner is removed when that owner is destroyed.
 * The suspend dispatchers switch to Dispatchers.Main before iterating, so those listeners run on
 * the main thread.
 */
package com.evroria.billing.listeners

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import listeners.BillingDataResponseListener
import listeners.PurchaseResultListener

object ListenerHolder {

    /**
     * Created on first access; adding the same listener twice makes it receive each event twice,
     * and one remove drops only one of those entries.
     */
    private val purchaseResultListeners: MutableList<PurchaseResultListener> by lazy { mutableListOf() }
    private val billingDataResponseListeners: MutableList<BillingDataResponseListener> by lazy { mutableListOf() }

    fun addBillingDataResponseListener(
        billingDataResponseListener: BillingDataResponseListener,
        lifecycleOwner: LifecycleOwner?
    ) {
        // With a null owner no observer is attached, so the listener stays registered for the life
        // of the process.
        billingDataResponseListeners += billingDataResponseListener
        // Drop the listener automatically once its owner is destroyed
        lifecycleOwner?.lifecycle?.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                billingDataResponseListeners.remove(billingDataResponseListener)
            }
        })
    }

    fun addPurchaseResultListener(
        purchaseResultListener: PurchaseResultListener,
        lifecycleOwner: LifecycleOwner?
    ) {
        // Same rule as billing data listeners: a null owner means the listener is never removed.
        purchaseResultListeners += purchaseResultListener
        lifecycleOwner?.lifecycle?.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                purchaseResultListeners.remove(purchaseResultListener)
            }
        })
    }

    /**
     * Not suspend and does no thread switch, so listeners run on the caller's thread; a null
     * purchase list reaches them as an empty list.
     */
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        billingDataResponseListeners.forEach {
            it.onPurchasesUpdated(billingResult, purchases.orEmpty())
        }
    }

    suspend fun onPurchaseFailed(billingResult: BillingResult) {
        // The call suspends until every listener has returned on the main thread.
        withContext(Dispatchers.Main) {
            purchaseResultListeners.forEach {
                it.onPurchaseFailed(billingResult)
            }
        }
    }

    suspend fun onPurchaseVerifyFailed(purchase: Purchase) {
        withContext(Dispatchers.Main) {
            purchaseResultListeners.forEach {
                it.onPurchaseVerifyFailed(purchase)
            }
        }
    }

    suspend fun onPurchaseVerifySuccess(purchase: Purchase) {
        withContext(Dispatchers.Main) {
            purchaseResultListeners.forEach {
                it.onPurchaseVerifySuccess(purchase)
            }
        }
    }

    suspend fun onQueryProductDetailsResponse(
        billingResult: BillingResult,
        productDetails: List<ProductDetails>
    ) {
        withContext(Dispatchers.Main) {
            billingDataResponseListeners.forEach {
                it.onQueryProductDetailsResponse(billingResult, productDetails)
            }
        }
    }

    /**
     * 分发查询购买记录的结果
     */
    suspend fun onQueryPurchasesResponse(
        billingResult: BillingResult,
        purchases: List<Purchase>
    ) {
        withContext(Dispatchers.Main) {
            billingDataResponseListeners.forEach {
                it.onQueryPurchasesResponse(billingResult, purchases)
            }
        }
    }

    /**
     * 用户主动关闭订阅界面
     */
    suspend fun onUserCanceled() {
        // Listeners get no BillingResult here, only the cancel notice, still delivered on the main
        // thread.
        withContext(Dispatchers.Main) {
            purchaseResultListeners.forEach { listener ->
                listener.onUserCanceled()
            }
        }
    }
}
