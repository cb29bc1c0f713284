/*
 * Holds one pre-check receipt rendered for each supported paper width and returns the rendering
 * for a printer's characters per line.
 */
package com.selvero.xyxpos.core.print.request

data class SelfReceptionReceiptSnapshot(
    val shopId: Long,
    val orderId: Long,
    val shopName: String,
    val narrowLines: List<String>,
    val wideLines: List<String>,
) {
    /** 按纸宽（每行字符数）取对应的正文。 */
    fun lines(paperChars: Int): List<String> {
        // Any width other than 32 or 48, such as 40, throws IllegalStateException.
        return when (paperChars) {
            32 -> narrowLines
            48 -> wideLines
            else -> error("自助预结凭证纸宽无效 paperChars=$paperChars")
        }
    }
}
