/*
 * Declares the attribution table's name and its CREATE statement, both built from ColumnNames. The
 * statement uses IF NOT EXISTS, so running it on every open leaves an existing table and its rows
 * untouched, but it also never adds or renames columns. Flags and timestamps such as createdAt use
 * INTEGER. Ids are mixed: campaign, channel and partner ids are INTEGER, while source and adset
 * ids are TEXT. App version codes are stored as TEXT.
 */
package io.belriza.attribution;

import io.belriza.ColumnNames;

/**
 * The tables of the SDK database.
 */
public interface DbSchema {
    /**
     * Changing this name creates a fresh, empty table under the new name, and the existing rows
     * stay in the old table.
     */
    String ATTRIBUTION_TABLE = "attributionTable";

    /**
     * One row holds the install's attribution; flags are INTEGER 0 or 1.
     */
    String CREATE_ATTRIBUTION_TABLE = "CREATE TABLE IF NOT EXISTS " + ATTRIBUTION_TABLE + " ("
            + ColumnNames.isCreateFinished + " INTEGER, "
            + ColumnNames.version + " INTEGER, "
            + ColumnNames.userId + " TEXT, "
            + ColumnNames.installId + " TEXT, "
            + ColumnNames.userType + " TEXT, "
            + ColumnNames.campaignId + " INTEGER, "
            + ColumnNames.campaignName + " TEXT, "
            + ColumnNames.campaignType + " TEXT, "
            + ColumnNames.isCampaignOrganic + " INTEGER, "
            + ColumnNames.type + " TEXT, "
            + ColumnNames.channelId + " INTEGER, "
            + ColumnNames.channelName + " TEXT, "
            + ColumnNames.channelIncent + " INTEGER, "
            + ColumnNames.partnerId + " INTEGER, "
            + ColumnNames.partnerName + " TEXT, "
            + ColumnNames.sourceId + " TEXT, "
            + ColumnNames.sourceBundleId + " TEXT, "
            + ColumnNames.sourcePlacement + " TEXT, "
            + ColumnNames.adsetId + " TEXT, "
            + ColumnNames.createdAt + " INTEGER, "
            + ColumnNames.installAppVersion + " TEXT, "
            + ColumnNames.installAppVersionCode + " TEXT, "
            + ColumnNames.lastAppVersion + " TEXT, "
            + ColumnNames.lastAppVersionCode + " TEXT, "
            + ColumnNames.testGroup + " INTEGER, "
            + ColumnNames.firstAttributionAt + " INTEGER, "
            + ColumnNames.lastAttributionAt + " INTEGER, "
            + ColumnNames.lastOpenAt + " INTEGER, "
            + ColumnNames.sdkConfig + " TEXT, "
            + ColumnNames.redownload + " INTEGER, "
            + ColumnNames.isIntegrityTokenSent + " INTEGER, "
            + ColumnNames.integritySecret + " TEXT)";
}
