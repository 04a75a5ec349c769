/*
 * Resumes the continuation handed over by BillingClientAdapter when the proxied history listener
 * is called. onPurchaseHistoryResponse yields a list of (purchase token, original JSON) pairs; any
 * other method, or null arguments, yields null. args[1] is treated as the record list, and if it
 * is not a list or holds a null element, the continuation also gets null.
 */
package io.belriza

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class PurchaseHistoryListener(
        private val continuation: Continuation<Any?>,
        private val adapter: BillingClientAdapter
):
        InvocationHandler {

        override fun invoke(proxy: Any?, method: Method?, args: Array<Any>?): Any? {
            if (method != null && args != null && method.name == "onPurchaseHistoryResponse") {

                (args[1] as? List<Any?>)?.mapNotNullTo(
                        ArrayList(args[1]?.let { (it as? List<Any?>)?.count()} ?: 0)
                ) { it as? Any }.takeIf { it?.count() == args[1]?.let { (it as? List<Any?>)?.count() }}.let { skuDetailsList ->
                    try {
                        // If a getter is missing or returns a non-String, the exception is caught
                        // and logged through the adapter's logger, and the continuation resumes
                        // with null instead.
                        continuation.resume(
                                skuDetailsList?.map { purchaseHistory ->
                                    Pair(

                                            purchaseHistory::class.java.getMethod("getPurchaseToken").invoke(purchaseHistory) as String,
                                            purchaseHistory::class.java.getMethod("getOriginalJson").invoke(purchaseHistory) as String

                                    )

                                }
                        )
                    } catch (t: Exception) {
                        val message = "Unable to obtain purchase history,V4"
                        adapter.logger().error(message, t)
                        continuation.resume(null)
                    }
                }
            } else {
                continuation.resume(null)
            }
            return null
        }
    }
