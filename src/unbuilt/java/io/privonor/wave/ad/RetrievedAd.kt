/*
 * Holds an ad response along with its creation time and tracking state, and works out whether the
 * bid has expired.
 */
package io.privonor.wave.ad

import io.privonor.wave.AdResponseUtils
import com.squareup.moshi.JsonClass
import io.privonor.wave.TimeUtils
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse

@JsonClass(generateAdapter = true)
data class RetrievedAd(
    val response: RequestAdResponse,
    val createdAt: Long,
    val trackingInfo: TrackingInfo = TrackingInfo()
) {
    /**
     * Computed once at construction. The Transient mark keeps it out of the JSON form.
     */
    @Transient
    val serializedResponse = AdResponseUtils.j(response)

    /**
     * Treats exp as seconds and multiplies it by 1000, so 60 becomes 60000. A null or non-positive
     * exp means the ad never expires.
     */
    val isExpired: Boolean
        get() = response.bid_response.exp?.let { expInSeconds ->
            val exp = expInSeconds * 1_000
            exp > 0 && TimeUtils.now() - createdAt > exp
        } ?: false
}
