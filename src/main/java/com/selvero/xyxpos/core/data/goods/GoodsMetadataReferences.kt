/*
 * Blocks removal of a goods metadata record while any child row in the same shop still references
 * its id, using a fixed map from parent table to referencing child tables and columns.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase

object GoodsMetadataReferences {

  fun requireUnused(
    database: CoreRoomDatabase,
    shopId: Long,
    table: String,
    id: Long
  ) {
    // An unknown table name throws through error instead of skipping the check.
    val dependencies = when (table) {
      "goods_category" -> listOf(
        "goods_info" to "category_id",
        "goods_package" to "category_id"
      )

      "goods_unit" -> listOf("goods_info" to "unit_id")
      "goods_specification" -> listOf("ass_goods_specification" to "specification_id")
      "goods_label" -> listOf("ass_goods_label" to "label_id")
      "goods_practice_category" -> listOf("goods_practice" to "category_id")
      "goods_practice" -> listOf("ass_goods_practice" to "practice_id")
      "goods_ingredient_category" -> listOf("goods_ingredient" to "category_id")
      "goods_ingredient" -> listOf("ass_goods_ingredient" to "ingredient_id")
      else -> error("未知商品父资料表 $table")
    }
    // Table and column names come only from the fixed list above, and only shopId and id are bound
    // as arguments. LIMIT 1 stops at the first match, and require throws on it.
    dependencies.forEach { (childTable, column) ->
      database.openHelper.readableDatabase.query(
        "SELECT 1 FROM `$childTable` WHERE dept_id = ? AND `$column` = ? LIMIT 1",
        arrayOf(shopId, id)
      ).use { cursor ->
        require(!cursor.moveToFirst()) {
          "保留的商品仍引用资料 table=$table id=$id child=$childTable"
        }
      }
    }
  }
}
