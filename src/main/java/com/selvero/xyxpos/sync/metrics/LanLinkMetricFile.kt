/*
 * Appends lines to one file as UTF-8, one per line, creating parent directories first.
 */
package com.selvero.xyxpos.sync.metrics

import java.io.File
import java.io.FileOutputStream

class LanLinkMetricFile(
    private val file: File,
) {
    fun append(lines: List<String>) {
            if (lines.isEmpty()) return
            // mkdirs returns false if the directory already exists, so isDirectory accepts that
            // case; a null parent fails the check.
            check(file.parentFile?.mkdirs() == true || file.parentFile?.isDirectory == true) {
                "LAN 指标目录不可写: ${file.parentFile}"
            }
            FileOutputStream(file, true).bufferedWriter(Charsets.UTF_8).use { writer ->
                lines.forEach { line ->
                    writer.append(line).append('\n')
                }
            }
        }

    fun path(): String = file.absolutePath
}
