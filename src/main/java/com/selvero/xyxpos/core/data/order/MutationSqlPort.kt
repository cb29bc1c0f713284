/*
 * Database access: string-valued query rows plus statement execution.
 */
package com.selvero.xyxpos.core.data.order

interface MutationSqlPort {
    fun query(sql: String): List<List<String?>>
    fun execute(sql: String)

    // 数据库身份标识，默认不提供。
    val schemaIdentity: Any? get() = null
}
