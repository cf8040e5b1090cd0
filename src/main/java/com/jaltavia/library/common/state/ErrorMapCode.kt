package com.jaltavia.library.common.state

/**
 * Server error codes and what the app does with them: errorCode 1 sends the user back to login.
 */
enum class ErrorMapCode(val code: String, val errorCode: Int) {
    UNAUTHORIZED("401", 1),
    TOKEN_EXPIRED("TOKEN_EXPIRED", 1),
    TOKEN_INVALID("TOKEN_INVALID", 1),
    ACCOUNT_LOCKED("ACCOUNT_LOCKED", 1);

    companion object {
        fun from(code: String?): ErrorMapCode? = values().find { it.code.equals(code, ignoreCase = true) }
    }
}
