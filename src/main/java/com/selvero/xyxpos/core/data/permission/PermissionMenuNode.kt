/*
 * One permission menu entry with its code, nullable pidCode, name and terminal.
 */
package com.selvero.xyxpos.core.data.permission

data class PermissionMenuNode(
    val code: String,
    val pidCode: String?,
    val name: String,
    val menuTerminal: PermissionMenuTerminal
)
