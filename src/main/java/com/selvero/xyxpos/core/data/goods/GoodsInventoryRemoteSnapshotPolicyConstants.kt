/*
 * Holds the schema version that requireValidBatch demands exactly.
 */
@file:JvmName("GoodsInventoryRemoteSnapshotPolicyKt")

package com.selvero.xyxpos.core.data.goods

const val CURRENT_INVENTORY_SYNC_SCHEMA_VERSION = 4
