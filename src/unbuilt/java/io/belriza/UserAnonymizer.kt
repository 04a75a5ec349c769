/*
 * Sends a request to anonymize the current user, run as a retrying task. anonymizeUser wraps
 * AnonymizeUserAction in RetryingTaskRunner under the name "SendAnonymize" and returns the future
 * from sdk.runTask. The action awaits the id futures, reads the Android id and reports whether the
 * HTTP call succeeded.
 */
package io.belriza

import io.belriza.internal.InstallIdSource

internal class UserAnonymizer(val sdk: BaseBelriZaSdk, val httpClient: HttpClient, val logger: Logger, val userIdFuture: AsyncFuture, val installInstanceIdFuture: AsyncFuture, val deviceIdFuture: AsyncFuture, val deviceInfo: DeviceInfo) {
    fun anonymizeUser(): AsyncFuture {
        // A fresh action is built on each call, and it reads the ids when the task runs, not when
        // this method is called.
        return sdk.runTask(
            RetryingTaskRunner(
                AnonymizeUserAction(),
                sdk.application,
                logger,
                DefaultErrorPolicy.getInstance(),
                "SendAnonymize",
                10,
                20,
                30
            )
        )
    }

    // Collects the current ids and sends the anonymize request.
    private inner class AnonymizeUserAction : InstallIdSource {
        override suspend fun execute(): Boolean {
            // Each cast assumes the future resolves to that type, and a null or other value throws
            // out of execute.
            val installInstanceId = installInstanceIdFuture.await() as String
            val advertisingId = (deviceIdFuture.await() as AdvertiserIdInfo).advertiserId
            val androidId = deviceInfo.getAndroidIdOrDefault(sdk.application, "")
            val body = AnonymizeUserRequest(installInstanceId, advertisingId, androidId)
            // The advertiser and install instance ids are awaited again and sent both as arguments
            // and inside the body, while the user id is read only here.
            val result = httpClient.sendAnonymizeRequest(sdk.application, logger, (deviceIdFuture.await() as AdvertiserIdInfo).advertiserId, userIdFuture.await() as String, installInstanceIdFuture.await() as String, body)
            // Only the success flag is returned, and the response content is not examined.
            return result.isSuccess
        }
    }
}
