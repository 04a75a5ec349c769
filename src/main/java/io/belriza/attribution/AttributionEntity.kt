/*
 * Holds one row of attribution state as 32 nullable values and moves it between SQLite, in-memory
 * maps and ContentValues. The database constructor queries attributionTable and reads the first
 * row through the cursor constructor. When the table is empty it falls back to the all-null
 * private constructor instead. It then hands the result to the copy constructor. The map
 * constructor turns Boolean flags into integers. toContentValues writes every field back under the
 * same ColumnNames keys the cursor constructor reads, so a read followed by a write round-trips
 * the row.
 */
package io.belriza.attribution

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import io.belriza.ColumnNames
import io.belriza.storage.getIntOrNull
import io.belriza.storage.getLongOrNull
import io.belriza.storage.getStringOrNull
import io.belriza.storage.toInt

/**
 * Every property is nullable, and as a data class its equality and copy() cover all 32 fields.
 * Integer-typed flags such as isCreateFinished and redownload hold the integer form stored in the
 * table.
 */
internal data class AttributionEntity(
    val isCreateFinished: Int?,
    val version: Int?,
    val userId: String?,
    val installId: String?,
    val userType: String?,
    val campaignId: Int?,
    val campaignName: String?,
    val campaignType: String?,
    val isCampaignOrganic: Int?,
    val type: String?,
    val channelId: Int?,
    val channelName: String?,
    val channelIncent: Int?,
    val partnerId: Int?,
    val partnerName: String?,
    val sourceId: String?,
    val sourceBundleId: String?,
    val sourcePlacement: String?,
    val adsetId: String?,
    val createdAt: Long?,
    val installAppVersion: String?,
    val installAppVersionCode: String?,
    val lastAppVersion: String?,
    val lastAppVersionCode: String?,
    val testGroup: Int?,
    val firstAttributionAt: Long?,
    val lastAttributionAt: Long?,
    val lastOpenAt: Long?,
    val sdkConfig: String?,
    val redownload: Int?,
    val isIntegrityTokenSent: Int?,
    val integritySecret: String?
) {

    /**
     * The arguments are positional, so these 32 nulls must stay in step with the primary
     * constructor's parameter count; adding a property means adding a null here. Only the database
     * constructor calls it, for the empty-table case.
     */
    private constructor() : this(
        null, null, null, null, null, null,
        null, null, null, null, null, null,
        null, null, null, null, null, null,
        null, null, null, null, null, null,
        null, null, null, null, null, null,
        null, null
    )

    /**
     * Reads the row the cursor currently points at, so the caller must position it first; the
     * database constructor does this with moveToFirst. Each column is looked up by its ColumnNames
     * key and read as Int, Long or String to match the property type.
     */
    constructor(cursor: Cursor) : this(
        isCreateFinished = cursor.getIntOrNull(ColumnNames.isCreateFinished),
        version = cursor.getIntOrNull(ColumnNames.version),
        userId = cursor.getStringOrNull(ColumnNames.userId),
        installId = cursor.getStringOrNull(ColumnNames.installId),
        userType = cursor.getStringOrNull(ColumnNames.userType),
        campaignId = cursor.getIntOrNull(ColumnNames.campaignId),
        campaignName = cursor.getStringOrNull(ColumnNames.campaignName),
        campaignType = cursor.getStringOrNull(ColumnNames.campaignType),
        isCampaignOrganic = cursor.getIntOrNull(ColumnNames.isCampaignOrganic),
        type = cursor.getStringOrNull(ColumnNames.type),
        channelId = cursor.getIntOrNull(ColumnNames.channelId),
        channelName = cursor.getStringOrNull(ColumnNames.channelName),
        channelIncent = cursor.getIntOrNull(ColumnNames.channelIncent),
        partnerId = cursor.getIntOrNull(ColumnNames.partnerId),
        partnerName = cursor.getStringOrNull(ColumnNames.partnerName),
        sourceId = cursor.getStringOrNull(ColumnNames.sourceId),
        sourceBundleId = cursor.getStringOrNull(ColumnNames.sourceBundleId),
        sourcePlacement = cursor.getStringOrNull(ColumnNames.sourcePlacement),
        adsetId = cursor.getStringOrNull(ColumnNames.adsetId),
        createdAt = cursor.getLongOrNull(ColumnNames.createdAt),
        installAppVersion = cursor.getStringOrNull(ColumnNames.installAppVersion),
        installAppVersionCode = cursor.getStringOrNull(ColumnNames.installAppVersionCode),
        lastAppVersion = cursor.getStringOrNull(ColumnNames.lastAppVersion),
        lastAppVersionCode = cursor.getStringOrNull(ColumnNames.lastAppVersionCode),
        testGroup = cursor.getIntOrNull(ColumnNames.testGroup),
        firstAttributionAt = cursor.getLongOrNull(ColumnNames.firstAttributionAt),
        lastAttributionAt = cursor.getLongOrNull(ColumnNames.lastAttributionAt),
        lastOpenAt = cursor.getLongOrNull(ColumnNames.lastOpenAt),
        sdkConfig = cursor.getStringOrNull(ColumnNames.sdkConfig),
        redownload = cursor.getIntOrNull(ColumnNames.redownload),
        isIntegrityTokenSent = cursor.getIntOrNull(ColumnNames.isIntegrityTokenSent),
        integritySecret = cursor.getStringOrNull(ColumnNames.integritySecret)
    )

    /**
     * Queries every column of every row in attributionTable with no filter or ordering, and keeps
     * only the first row; any further rows are ignored. use closes the cursor once the entity is
     * built, even if reading throws. The block yields an AttributionEntity, which is passed to the
     * copy constructor because a secondary constructor can only delegate to another constructor.
     */
    constructor(database: SQLiteDatabase) : this(
        database.query("attributionTable", null, null, null, null, null, null).use {
            // moveToFirst returns false on an empty result, so a fresh table yields an entity
            // whose fields are all null and whose hasIdentity is false.
            if (it.moveToFirst()) {
                // Built while the cursor is still open; the resulting properties are plain values,
                // so nothing refers to the cursor after use closes it.
                AttributionEntity(it)
            }
            else AttributionEntity()
        }
    )

    /**
     * Copies each field by reference; all field types are immutable (Int, Long, String), so the
     * copy cannot be changed through the source.
     */
    constructor(entity: AttributionEntity) : this(
        isCreateFinished = entity.isCreateFinished,
        version = entity.version,
        userId = entity.userId,
        installId = entity.installId,
        userType = entity.userType,
        campaignId = entity.campaignId,
        campaignName = entity.campaignName,
        campaignType = entity.campaignType,
        isCampaignOrganic = entity.isCampaignOrganic,
        type = entity.type,
        channelId = entity.channelId,
        channelName = entity.channelName,
        channelIncent = entity.channelIncent,
        partnerId = entity.partnerId,
        partnerName = entity.partnerName,
        sourceId = entity.sourceId,
        sourceBundleId = entity.sourceBundleId,
        sourcePlacement = entity.sourcePlacement,
        adsetId = entity.adsetId,
        createdAt = entity.createdAt,
        installAppVersion = entity.installAppVersion,
        installAppVersionCode = entity.installAppVersionCode,
        lastAppVersion = entity.lastAppVersion,
        lastAppVersionCode = entity.lastAppVersionCode,
        testGroup = entity.testGroup,
        firstAttributionAt = entity.firstAttributionAt,
        lastAttributionAt = entity.lastAttributionAt,
        lastOpenAt = entity.lastOpenAt,
        sdkConfig = entity.sdkConfig,
        redownload = entity.redownload,
        isIntegrityTokenSent = entity.isIntegrityTokenSent,
        integritySecret = entity.integritySecret
    )


    // Flags arrive as Booleans in the map and are stored as 0/1 integers.
    constructor(map: MutableMap<String, Any?>) : this(
        isCreateFinished = (map[ColumnNames.isCreateFinished] as Boolean?)?.toInt(),
        version = map[ColumnNames.version] as Int?,
        userId = map[ColumnNames.userId] as String?,
        installId = map[ColumnNames.installId] as String?,
        userType = map[ColumnNames.userType] as String?,
        campaignId = map[ColumnNames.campaignId] as Int?,
        campaignName = map[ColumnNames.campaignName] as String?,
        campaignType = map[ColumnNames.campaignType] as String?,
        isCampaignOrganic = (map[ColumnNames.isCampaignOrganic] as Boolean?)?.toInt(),
        type = map[ColumnNames.type] as String?,
        channelId = map[ColumnNames.channelId] as Int?,
        channelName = map[ColumnNames.channelName] as String?,
        channelIncent = (map[ColumnNames.channelIncent] as Boolean?)?.toInt(),
        partnerId = map[ColumnNames.partnerId] as Int?,
        partnerName = map[ColumnNames.partnerName] as String?,
        sourceId = map[ColumnNames.sourceId] as String?,
        sourceBundleId = map[ColumnNames.sourceBundleId] as String?,
        sourcePlacement = map[ColumnNames.sourcePlacement] as String?,
        adsetId = map[ColumnNames.adsetId] as String?,
        createdAt = map[ColumnNames.createdAt] as Long?,
        installAppVersion = map[ColumnNames.installAppVersion] as String?,
        installAppVersionCode = map[ColumnNames.installAppVersionCode] as String?,
        lastAppVersion = map[ColumnNames.lastAppVersion] as String?,
        lastAppVersionCode = map[ColumnNames.lastAppVersionCode] as String?,
        testGroup = map[ColumnNames.testGroup] as Int?,
        firstAttributionAt = map[ColumnNames.firstAttributionAt] as Long?,
        lastAttributionAt = map[ColumnNames.lastAttributionAt] as Long?,
        lastOpenAt = map[ColumnNames.lastOpenAt] as Long?,
        sdkConfig = map[ColumnNames.sdkConfig] as String?,
        redownload = (map[ColumnNames.redownload] as Boolean?)?.toInt(),
        isIntegrityTokenSent = map[ColumnNames.isIntegrityTokenSent] as Int?,
        integritySecret = map[ColumnNames.integritySecret] as String?
    )

    /**
     * True when at least one of userId or installId is set. For example, an entity with a null
     * userId and a present installId still counts, while the empty-table entity does not.
     */
    fun hasIdentity() = userId != null || installId != null


    /**
     * Puts every property, nulls included, so updating a row with these values overwrites each
     * column and clears any whose field is null rather than leaving it unchanged. The keys match
     * those the cursor constructor reads.
     */
    fun toContentValues(): ContentValues {
        val values = ContentValues()
        values.put(ColumnNames.isCreateFinished, isCreateFinished)
        values.put(ColumnNames.version, version)
        values.put(ColumnNames.userId, userId)
        values.put(ColumnNames.installId, installId)
        values.put(ColumnNames.userType, userType)
        values.put(ColumnNames.campaignId, campaignId)
        values.put(ColumnNames.campaignName, campaignName)
        values.put(ColumnNames.campaignType, campaignType)
        values.put(ColumnNames.isCampaignOrganic, isCampaignOrganic)
        values.put(ColumnNames.type, type)
        values.put(ColumnNames.channelId, channelId)
        values.put(ColumnNames.channelName, channelName)
        values.put(ColumnNames.channelIncent, channelIncent)
        values.put(ColumnNames.partnerId, partnerId)
        values.put(ColumnNames.partnerName, partnerName)
        values.put(ColumnNames.sourceId, sourceId)
        values.put(ColumnNames.sourceBundleId, sourceBundleId)
        values.put(ColumnNames.sourcePlacement, sourcePlacement)
        values.put(ColumnNames.adsetId, adsetId)
        values.put(ColumnNames.createdAt, createdAt)
        values.put(ColumnNames.installAppVersion, installAppVersion)
        values.put(ColumnNames.installAppVersionCode, installAppVersionCode)
        values.put(ColumnNames.lastAppVersion, lastAppVersion)
        values.put(ColumnNames.lastAppVersionCode, lastAppVersionCode)
        values.put(ColumnNames.testGroup, testGroup)
        values.put(ColumnNames.firstAttributionAt, firstAttributionAt)
        values.put(ColumnNames.lastAttributionAt, lastAttributionAt)
        values.put(ColumnNames.lastOpenAt, lastOpenAt)
        values.put(ColumnNames.sdkConfig, sdkConfig)
        values.put(ColumnNames.redownload, redownload)
        values.put(ColumnNames.isIntegrityTokenSent, isIntegrityTokenSent)
        values.put(ColumnNames.integritySecret, integritySecret)
        return values
    }
}
