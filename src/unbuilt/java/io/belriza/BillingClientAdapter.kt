/*
 * Drives the billing client entirely through reflection: it loads listener and params classes by
 * name, builds dynamic proxies for the callbacks and calls the client's async methods by name.
 * queryPurchaseHistory suspends until a PurchaseHistoryListener proxy resumes it. querySkuDetails
 * builds SkuDetailsParams from the skus of the given requests and hands mapped ProductDetails to
 * the consumer from inside the proxy callback. mapPurchases turns raw purchase objects into
 * RequestParams by calling their getters reflectively. Every path uses billingClient() and
 * logger() from the base class.
 */
package io.belriza

import android.content.Context
import androidx.core.util.Consumer
import io.belriza.common.ProductDetails
import io.belriza.common.ProductType
import io.belriza.RequestParams
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import kotlin.TypeCastException
import kotlin.coroutines.suspendCoroutine

internal class BillingClientAdapter(
    belriZaSdk: BaseBelriZaSdk,
    context: Context,
    logger: Logger,
    val billingVersion: BillingLibrary.BillingVersion
) : BaseBillingClientAdapter(belriZaSdk, context, logger) {
    override suspend fun queryPurchaseHistory(
        productType: String
    ): Any? {
        // Suspends until PurchaseHistoryListener resumes the continuation with token/JSON pairs or
        // null. If the class lookup or invoke in this block throws, the exception comes out of
        // this suspending call instead.
        return suspendCoroutine { continuation ->

            val billingClientClass = billingClient().javaClass
            val historyResponseListenerClass = Class.forName(
                "com.android.billingclient.api.PurchaseHistoryResponseListener"
            )
            // The proxy routes each call on the listener interface to
            // PurchaseHistoryListener.invoke. The adapter is passed in so that failures can be
            // logged through its logger.
            val historyResponseListener = Proxy.newProxyInstance(
                historyResponseListenerClass.classLoader,
                arrayOf(historyResponseListenerClass),
                PurchaseHistoryListener(
                    continuation,
                    this
                )
            )

            // getMethod matches these exact parameter types, so it throws NoSuchMethodException if
            // the client has no such method.
            billingClientClass.getMethod(
                "queryPurchaseHistoryAsync",
                String::class.java,
                historyResponseListenerClass
            ).invoke(
                billingClient(),
                productType,
                historyResponseListener
            )
        }
    }



    private fun buildSkuDetailsParams(
        skuType: String,
        purchases: List<RequestParams>
    ): Any {

        // Flattens the skus of all requests in request order and keeps duplicates, e.g. [a, b] and
        // [b] give [a, b, b].
        val skuList = ArrayList<String>().apply {
            purchases.forEach { purchase ->
                addAll(purchase.skus.map { it })
            }
        }
        val skuDetailsParamsClass = Class.forName(
            "com.android.billingclient.api.SkuDetailsParams"
        )
        // newBuilder is static, so the receiver passed to invoke is ignored.
        val paramsBuilder = skuDetailsParamsClass.getMethod(
            "newBuilder"
        ).invoke(skuDetailsParamsClass)

        // Each builder call returns the builder to use for the next step
        val builderWithSkus = paramsBuilder.javaClass.getMethod(
            "setSkusList",
            List::class.java)
            .invoke(paramsBuilder, skuList)

        val builderWithType = builderWithSkus.javaClass.getMethod(
            "setType",
            String::class.java)
            .invoke(builderWithSkus, skuType)

        return builderWithType.javaClass.getMethod(
            "build")
            .invoke(builderWithType) as Any
    }

    /**
     * Reads the price in micros and the currency code through reflected getters, then passes the
     * micros through microsToAmount. The casts throw if a getter returns another type.
     */
    private fun readMoney(skuDetails: Any): Money {
        return Money(
            microsToAmount((
                    skuDetails::class.java.getMethod("getPriceAmountMicros")
                        .invoke(skuDetails) as Long)),
            (
                    skuDetails::class.java.getMethod("getPriceCurrencyCode")
                        .invoke(skuDetails) as String
                    )
        )
    }


    @Suppress("Unused")
    override fun querySkuDetails(
        productType: ProductType,
        purchases: List<RequestParams>,
        consumer: Consumer<List<ProductDetails>?>
    ) {
        val skuDetailsResponseListenerClass = Class.forName(
            "com.android.billingclient.api.SkuDetailsResponseListener"
        )

        // The proxy answers every call on the listener interface. Only onSkuDetailsResponse with
        // non-null arguments is handled; args[1] holds the details list.
        val listener = Proxy.newProxyInstance(
            skuDetailsResponseListenerClass.classLoader,
            arrayOf(skuDetailsResponseListenerClass),
            object : InvocationHandler {
                override fun invoke(proxy: Any, method: Method?, args: Array<Any>?): Any {
                    // For example, [d1, null] maps to a list of size 1 that fails the count check,
                    // so the consumer receives null. A non-list args[1] also leads to null.
                    if (method != null && args != null && method.name == "onSkuDetailsResponse") {
                        // The list is used only if none of its elements is null
                        (args[1] as? List<Any?>)?.mapNotNullTo(
                            ArrayList(
                                args[1]?.let { (it as? List<Any?>)?.count() } ?: 0)
                        ) { it as? Any }.takeIf { it?.count() ==
                                args[1]?.let { (it as? List<Any?>)?.count() }}.let { skuDetailsList ->
                            try {
                                // Each element's product comes from getSku and its price from
                                // readMoney. If any reflective call or cast fails, the error is
                                // logged and the consumer is not called at all.
                                consumer.accept(
                                    skuDetailsList?.map { skuDetails ->
                                        ProductDetails(
                                            product = skuDetails::class.java.getMethod("getSku")
                                                .invoke(skuDetails) as String,
                                            price = readMoney(skuDetails)
                                        )
                                    }
                                )
                            } catch (t: Exception) {
                                val message =
                                    "Unable to obtain product detail: ${billingVersion.name}"
                                logger().error(message, t)
                            }
                        }
                    }
                    // Calls to any other method do nothing and return an empty string.
                    return ""
                }
            }
        )

        val billingClientClass = billingClient().javaClass
        // Only TypeCastException is caught. Other reflective failures, such as a missing class or
        // method, propagate to the caller.
        try {
            val skuDetailsParams = buildSkuDetailsParams(
                productType.value,
                purchases
            )
            // The method is looked up by the runtime class of the built params, so that class must
            // match the declared parameter type exactly.
            billingClientClass.getMethod(
                "querySkuDetailsAsync",
                skuDetailsParams.javaClass,
                skuDetailsResponseListenerClass
            ).invoke(
                billingClient(),
                skuDetailsParams,
                listener
            )
        } catch (t: TypeCastException) {
            logger().error(
                "Failed to fetch IAP purchase details: ${billingVersion.name}",
                t
            )
        }
    }


    @Suppress("Unused")
    override fun  mapPurchases(purchases: List<Any>): List<RequestParams> {
        // This local billingVersion shadows the property and holds only the purchase count, used
        // as the initial capacity.
        val billingVersion = purchases.size

        return ArrayList<RequestParams>(billingVersion).apply {
            purchases.forEach { purchase ->
                val getSkusMethod = purchase::class.java.getMethod("getSkus")
                val getPurchaseTokenMethod = purchase::class.java.getMethod("getPurchaseToken")
                val getQuantityMethod = purchase::class.java.getMethod("getQuantity")
                val getOrderIdMethod = purchase::class.java.getMethod("getOrderId")

                val skus = getSkusMethod.invoke(purchase)
                // purchaseToken and quantity are cast to non-null types, so a null token or a
                // non-Int quantity throws and aborts the whole mapping. Only orderId may be null.
                add(
                    RequestParams(
                        // Falls back to an empty list unless every element is a String
                        skus = (skus as? List<*>)?.let { skuList ->
                            skuList.filterIsInstance<String>().takeIf { it.size == skuList.size }
                        } ?: emptyList(),
                        purchaseToken = getPurchaseTokenMethod.invoke(purchase) as String,
                        quantity = getQuantityMethod.invoke(purchase) as Int,
                        orderId = getOrderIdMethod.invoke(purchase) as String?,
                        info = purchases.toString()
                    )
                )
            }
        }

    }

}
