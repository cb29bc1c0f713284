/*
 * Runs raw SQL for mutation plans on the Room database's writable connection, and wraps each
 * statement and query in a CoreFlowTrace span that records the SQL text.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.log.CoreFlowTrace

internal class ConfirmedLocalMutationSqlPort(
    private val database: CoreRoomDatabase,
) : MutationSqlPort {
    /**
     * The database object itself serves as the schema identity, so ports built on the same
     * database report the same identity.
     */
    override val schemaIdentity: Any = database

    override fun execute(sql: String) {
        CoreFlowTrace.sync(
            "mutation.sql.execute",
            "sql=$sql",
        ) {
            database.openHelper.writableDatabase.execSQL(sql)
        }
    }

    override fun query(sql: String): List<List<String?>> =
        CoreFlowTrace.sync(
            "mutation.sql.query",
            "sql=$sql",
        ) {
            // Rows come back as lists of column strings in column order, with SQL NULL kept as
            // null, and use closes the cursor even if reading fails.
            database.openHelper.writableDatabase.query(sql).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        add(List(cursor.columnCount) { index ->
                            if (cursor.isNull(index)) null else cursor.getString(index)
                        })
                    }
                }
            }
        }
}
