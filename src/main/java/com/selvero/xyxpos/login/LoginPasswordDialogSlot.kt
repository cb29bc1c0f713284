/*
 * Declares a singleton object with no members, so its single instance carries no state.
 */
package com.selvero.xyxpos.login

internal object LoginPasswordDialogSlot
