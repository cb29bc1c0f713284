/*
 * Rebuilds a shop's transferred-image index from the cover URLs referenced in goods_info, then
 * deletes image files that no row references. prune reads the distinct covers and maps each to a
 * SHA-256 hex file name. It records only files that already exist and are non-empty, swaps the
 * index in through a pending file and reloads it, then sweeps the directory. The scope token is
 * checked again before the swap and before each deletion, so the run stops if the shop scope
 * changes partway.
 */
package com.selvero.xyxpos.sync.recovery

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.ui.image.CoreTransferredImages
import com.selvero.xyxpos.core.ui.image.TransferredImageIndexLoader
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

object BootstrapImageCache {
  suspend fun prune(token: ShopDataScopeToken): Set<String?> {
    ShopDataScope.requireUnchanged(token)
    val context = CoreDatabaseManager.applicationContext
    val directory = CoreTransferredImages.directory(context, token.shopId)
    directory.mkdirs()
    val imageUrls = CoreDatabaseManager.database.openHelper.readableDatabase
      .query(
        "SELECT DISTINCT cover FROM goods_info WHERE dept_id=? AND cover IS NOT NULL AND cover<>''",
        arrayOf(token.shopId)
      )
      .use { cursor ->
        buildSet { while (cursor.moveToNext()) add(cursor.getString(0)) }
      }
    val index = JSONObject()
    imageUrls.forEach { imageUrl ->
      val fileName = imageName(imageUrl!!)
      val imageFile = File(directory, fileName)
      // Missing or zero-length files are left out of the index, but their URLs are still returned
      // and still protect their names from the sweep.
      if (imageFile.isFile && imageFile.length() > 0) index.put(imageUrl, fileName)
    }
    val pendingIndex = File(directory, "index.pending")
    try {
      pendingIndex.writeText(index.toString())
      ShopDataScope.requireUnchanged(token)
      // 先写临时索引，再重命名替换 index.json。
      check(pendingIndex.renameTo(File(directory, "index.json")))
      TransferredImageIndexLoader.restore(context, token)
    } catch (failure: Throwable) {
      // On any failure, including a scope change, the partial index is removed and the error is
      // rethrown.
      pendingIndex.delete()
      throw failure
    }
    pendingIndex.delete()
    val referencedFiles = imageUrls.mapTo(HashSet()) { imageUrl -> imageName(imageUrl!!) }
    directory.listFiles().orEmpty()
      .forEach { file ->
        ShopDataScope.requireUnchanged(token)
        // 只清理 App Core 图片命名格式内且无数据库引用的文件，其他文件一律保留。
        if (
          file.isFile &&
          file.name.matches(Regex("[a-f0-9]{64}\\.img(?:\\.pending)?")) &&
          file.name !in referencedFiles &&
          file.canonicalFile.parentFile == directory.canonicalFile
        ) {
          check(file.delete()) { "无法删除无引用图片 shopId=${token.shopId} path=$file" }
        }
      }
    return imageUrls
  }

  private fun imageName(imageUrl: String): String {
    // The name depends only on the URL's UTF-8 bytes, so the index step and the sweep derive
    // identical names: 64 hex characters plus ".img".
    val digest = MessageDigest.getInstance("SHA-256").digest(imageUrl.toByteArray())
    return digest.toHexString() + ".img"
  }
}
