/*
 * Holds the one schema migration, from version 1 to 2. It adds shop and inventory columns, creates
 * the dining queue ticket and counter tables with indexes, and closes matching desk records. ALL
 * is the array handed to the Room builder, so a later migration takes effect only once it is added
 * there.
 */
package com.selvero.xyxpos.core.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.selvero.xyxpos.core.log.CoreLogger
import kotlin.io.use

/** 核心数据库的所有 Room 迁移。 */
object CoreDatabaseMigrations {
    /**
     * Equals the end version of FROM_1_TO_2; raising it needs a matching Migration added to ALL.
     */
    const val CURRENT_VERSION = 2

    val FROM_1_TO_2 = object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE `shop_info` ADD COLUMN `currencyFormat` TEXT")
            // A NOT NULL column added to an existing table needs a DEFAULT, so existing rows get
            // warning_enabled 1 and warning_percent 20.
            db.execSQL("ALTER TABLE `goods_inventory` ADD COLUMN `warning_enabled` INTEGER NOT NULL DEFAULT 1")
            db.execSQL("ALTER TABLE `goods_inventory` ADD COLUMN `warning_percent` INTEGER NOT NULL DEFAULT 20")
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS dining_queue_ticket (
                    id TEXT NOT NULL PRIMARY KEY, shopId INTEGER NOT NULL, queueId INTEGER NOT NULL,
                    queueName TEXT NOT NULL, number TEXT NOT NULL, guests INTEGER NOT NULL,
                    phone TEXT NOT NULL, issuedAt INTEGER NOT NULL, selfService INTEGER NOT NULL,
                    status TEXT NOT NULL, position INTEGER NOT NULL, calls INTEGER NOT NULL,
                    closedAt INTEGER, deskId INTEGER, deskName TEXT, deskRecordId INTEGER, issuedAhead INTEGER NOT NULL,
                    issuedAvailableDeskCount INTEGER
                )"""
            )
            db.execSQL("CREATE INDEX IF NOT EXISTS index_dining_queue_ticket_shopId_status_queueId_position ON dining_queue_ticket (shopId, status, queueId, position)")
            db.execSQL("CREATE INDEX IF NOT EXISTS index_dining_queue_ticket_shopId_closedAt ON dining_queue_ticket (shopId, closedAt)")
            db.execSQL("CREATE TABLE IF NOT EXISTS dining_queue_counter (shopId INTEGER NOT NULL, queueId INTEGER NOT NULL, nextNumber INTEGER NOT NULL, PRIMARY KEY (shopId, queueId))")
            // Logs each desk record that the UPDATE below will change. This WHERE clause must stay
            // identical to the UPDATE's, or the log and the change diverge.
            db.query(
                "SELECT id, deskId, deptId, orderId, closeTime FROM desk_record WHERE status = 1 AND is_deleted = 0 AND deskFlowStatus = 'EMPTY' AND closeTime IS NOT NULL AND TRIM(closeTime) <> '' AND deptId > 0 AND (EXISTS (SELECT 1 FROM desk_info d WHERE d.id = desk_record.deskId AND d.deptId = desk_record.deptId) OR (deskId IS NULL AND EXISTS (SELECT 1 FROM order_info o WHERE o.desk_record_id = desk_record.id AND o.dept_id = desk_record.deptId)))"
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    CoreLogger.i("CoreDatabaseMigrations", "1->2修正已关闭历史 status=true->false recordId=${cursor.getLong(0)} deskId=${cursor.getString(1)} deptId=${cursor.getLong(2)} orderId=${cursor.getString(3)} closeTime=${cursor.getString(4)}")
                }
            }
            // Sets status 1 to 0 for undeleted EMPTY records with a non-blank closeTime and a
            // positive deptId. The record qualifies if its desk belongs to the same dept, or if it
            // has no desk and an order of that dept points to it.
            db.execSQL(
                "UPDATE desk_record SET status = 0 WHERE status = 1 AND is_deleted = 0 AND deskFlowStatus = 'EMPTY' AND closeTime IS NOT NULL AND TRIM(closeTime) <> '' AND deptId > 0 AND (EXISTS (SELECT 1 FROM desk_info d WHERE d.id = desk_record.deskId AND d.deptId = desk_record.deptId) OR (deskId IS NULL AND EXISTS (SELECT 1 FROM order_info o WHERE o.desk_record_id = desk_record.id AND o.dept_id = desk_record.deptId)))"
            )
        }
    }

    val ALL = arrayOf(FROM_1_TO_2)
}
