/*
 * Four states that a password verification can be in.
 */
package com.selvero.xyxpos.login

enum class PasswordVerifyState {
    Idle,
    Success,
    Error,
    Locked
}
