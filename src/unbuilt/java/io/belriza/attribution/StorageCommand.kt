/*
 * Models storage requests as values of one sealed type, so a `when` over StorageCommand can be
 * exhaustive and the compiler flags any subtype left unhandled. Every subtype carries a
 * resultChannel: the code that carries out the request sends its outcome there, and the requester
 * reads it from the receiving end of the same channel. Most channels are typed Any?, so readers
 * must cast the reply; only the test group, install id and user id getters declare Int? or String?
 * instead.
 */
package io.belriza.attribution

import android.content.Context
import io.belriza.ServerResponse
import io.belriza.StorageEvent
import io.belriza.StorageMessage
import io.belriza.StorageMetric
import io.belriza.storage.AppVersion
import kotlinx.coroutines.channels.SendChannel

sealed class StorageCommand {
    /**
     * As a data class, its equals and hashCode include resultChannel, so two inserts of the same
     * message with different channels are not equal.
     */
    data class InsertMessage(val message: StorageMessage,
                             val resultChannel: SendChannel<Any?>) : StorageCommand()

    data class InsertMetric(val metric: StorageMetric,
                            val resultChannel: SendChannel<Any?>) : StorageCommand()

    data class InsertEvent(val event: StorageEvent,
                           val resultChannel: SendChannel<Any?>) : StorageCommand()

    /**
     * Both idList and cutOffMS are nullable, so a delete may carry ids, a cutoff, both or neither;
     * nothing in this type decides which one applies.
     */
    data class DeleteMessage(val idList: List<Long>?,
                             val cutOffMS: Long?,
                             val resultChannel: SendChannel<Any?>) : StorageCommand()

    data class DeleteMetric(val idList: List<Long>?,
                            val cutOffMS: Long?,
                            val resultChannel: SendChannel<Any?>) : StorageCommand()

    data class DeleteEvent(val idList: List<Long>?,
                           val cutOffMS: Long?,
                           val resultChannel: SendChannel<Any?>) : StorageCommand()

    /**
     * Takes a non-null list, unlike the delete commands, so a mark request always names its ids,
     * though the list itself may be empty.
     */
    data class MarkEvent(val idList: List<Long>,
                         val resultChannel: SendChannel<Any?>) : StorageCommand()

    data class UnMarkMessage(val idList: List<Long>,
                             val resultChannel: SendChannel<Any?>) : StorageCommand()

    data class UnMarkMetric(val idList: List<Long>,
                            val resultChannel: SendChannel<Any?>) : StorageCommand()

    data class UnMarkEvent(val idList: List<Long>,
                           val resultChannel: SendChannel<Any?>) : StorageCommand()

    /**
     * batchSize is an unchecked Int, so zero or negative values pass through unchanged to whatever
     * processes the command.
     */
    data class GetNextBatchAndMarkMessage(val batchSize: Int,
                                          val resultChannel: SendChannel<Any?>) : StorageCommand()

    data class GetNextBatchAndMarkMetric(val batchSize: Int,
                                         val resultChannel: SendChannel<Any?>) : StorageCommand()

    data class GetNextBatchAndMarkEvent(val batchSize: Int,
                                        val resultChannel: SendChannel<Any?>) : StorageCommand()

    data class SetIntegrityTokenSent(val isSent: Boolean,
                                     val resultChannel: SendChannel<Any?>) : StorageCommand()

    data class IsIntegrityTokenSent(val resultChannel: SendChannel<Any?>) : StorageCommand()

    data class GetIntegritySecret(val resultChannel: SendChannel<Any?>) : StorageCommand()

    data class SetIntegritySecret(val secret: String,
                                  val resultChannel: SendChannel<Any?>) : StorageCommand()

    data class SetAttributionFinished(
            val context: Context,
            val response: ServerResponse,
            val testGroup: Int?,
            val sdkConfig: String?,
            val resultChannel: SendChannel<Any?>) : StorageCommand()

    data class GetStoredOutput(val context: Context,
                               val resultChannel: SendChannel<Any?>) : StorageCommand()

    data class GetAttributionTimestamps(val resultChannel: SendChannel<Any?>) : StorageCommand()

    data class SetTestGroupId(val testGroupId: Int?,
                              val resultChannel: SendChannel<Any?>) : StorageCommand()

    /**
     * The Int? channel lets a missing test group arrive as null without a cast.
     */
    data class GetTestGroupId(val resultChannel: SendChannel<Int?>) : StorageCommand()

    /**
     * Unlike the other commands, the channel comes first here, so positional constructor calls
     * must pass it before currentMs.
     */
    data class SetLastOpen(val resultChannel: SendChannel<Any?>, val currentMs: Long) : StorageCommand()

    data class GetSdkConfig(val resultChannel: SendChannel<Any?>) : StorageCommand()


    data class GetAppVersionUpdateInfo(
            val currentApplicationVersion: AppVersion,
            val resultChannel: SendChannel<Any?>) : StorageCommand()

    /**
     * The String? channel allows an absent id to be sent as null, while SetInstallId and SetUserId
     * accept only non-null strings.
     */
    data class GetInstallId(val resultChannel: SendChannel<String?>) : StorageCommand()

    data class GetUserId(val resultChannel: SendChannel<String?>) : StorageCommand()

    data class SetInstallId(val installId: String,
                            val resultChannel: SendChannel<Any?>) : StorageCommand()

    data class SetUserId(val userId: String,
                         val resultChannel: SendChannel<Any?>) : StorageCommand()

}
