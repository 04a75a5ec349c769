/*
 * Each constant is spelled exactly like its value, so Kotlin code, cursor reads and the CREATE
 * statement in DbSchema all use one spelling. DbSchema builds its table from these names in
 * declaration order, and the Cursor helpers look columns up by the same strings.
 */
package io.belriza

/**
 * The columns of attributionTable, one constant a column.
 */
internal object ColumnNames {
    /**
     * Changing a value renames the column only in databases created afterwards. Tables that
     * already exist keep the old name, because creation is skipped when the table exists, and a
     * read by the new name then throws.
     */
    const val isCreateFinished = "isCreateFinished"
    const val version = "version"
    const val userId = "userId"
    const val installId = "installId"
    const val userType = "userType"
    const val campaignId = "campaignId"
    const val campaignName = "campaignName"
    const val campaignType = "campaignType"
    const val isCampaignOrganic = "isCampaignOrganic"
    const val type = "type"
    const val channelId = "channelId"
    const val channelName = "channelName"
    const val channelIncent = "channelIncent"
    const val partnerId = "partnerId"
    const val partnerName = "partnerName"
    const val sourceId = "sourceId"
    const val sourceBundleId = "sourceBundleId"
    const val sourcePlacement = "sourcePlacement"
    const val adsetId = "adsetId"
    const val createdAt = "createdAt"
    const val installAppVersion = "installAppVersion"
    const val installAppVersionCode = "installAppVersionCode"
    const val lastAppVersion = "lastAppVersion"
    const val lastAppVersionCode = "lastAppVersionCode"
    const val testGroup = "testGroup"
    const val firstAttributionAt = "firstAttributionAt"
    const val lastAttributionAt = "lastAttributionAt"
    const val lastOpenAt = "lastOpenAt"
    const val sdkConfig = "sdkConfig"
    const val redownload = "redownload"
    const val isIntegrityTokenSent = "isIntegrityTokenSent"
    const val integritySecret = "integritySecret"
}
