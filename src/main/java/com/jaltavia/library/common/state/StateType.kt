/*
 * The load states a State can carry, as plain Int constants from 0 to 6.
 */
package com.jaltavia.library.common.state

object StateType {
    const val SUCCESS = 0
    const val LOADING = 1
    const val ERROR = 2
    const val NETWORK_ERROR = 3
    const val TIP = 4
    const val EMPTY = 5
    const val LOGOUT = 6
}
