package com.jaltavia.library.common.state

import com.jaltavia.library.model.ErrorBean

/**
 * code is one of StateType.
 */
data class State(val code: Int, val message: String = "", val error: ErrorBean? = null)
