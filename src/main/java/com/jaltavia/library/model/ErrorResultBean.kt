/*
 * isBackLogin holds only when ErrorMapCode maps error.code to errorCode 1; unmapped codes yield
 * false.
 */
package com.jaltavia.library.model

import com.jaltavia.library.common.state.ErrorMapCode

data class ErrorResultBean(
    var error: ErrorBean
){

    fun isBackLogin(): Boolean {
        val errorCode = ErrorMapCode.from(error.code)?.errorCode ?: 0
        return errorCode == 1
    }
}
