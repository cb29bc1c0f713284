/*
 * Snapshots each token's value at construction; requireUnchanged later re-reads every token and
 * throws PendingLocalMutationException listing the tokens whose value differs, unless
 * acceptsMatchingResult accepts that token.
 */
package com.selvero.xyxpos.core.data.order

internal class OrderProjectionPendingRows(
  private val sources: Map<String, List<String>>,
  private val validate: () -> Unit,
  private val acceptsMatchingResult: (String) -> Boolean = { false },
  private val read: (String) -> String?,
) {
  // A token listed under several sources is read only once.
  private val before = sources.values.flatten()
    .distinct()
    .associateWith { token -> read(token) }

  fun requireUnchanged() {
    validate()
    val changed = before.mapNotNull { (token, beforeValue) ->
      val afterValue = read(token)
      "$token\nbefore=$beforeValue\nafter=$afterValue".takeUnless {
        afterValue == beforeValue || acceptsMatchingResult(token)
      }
    }
    // validate runs again after the re-read.
    validate()
    if (changed.isEmpty()) return
    throw PendingLocalMutationException(
      IllegalStateException("同步更新与正在提交或已成功待落库的业务冲突 sources=$sources\n${changed.joinToString("\n")}"),
    )
  }
}
