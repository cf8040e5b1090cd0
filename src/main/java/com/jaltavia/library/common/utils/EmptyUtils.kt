package com.jaltavia.library.common.utils

object EmptyUtils {

    /**
     * False for null and for an empty text, collection, map or array.
     */
    @JvmStatic
    fun isNotEmpty(obj: Any?): Boolean = when (obj) {
        null -> false
        is CharSequence -> obj.isNotEmpty()
        is Collection<*> -> obj.isNotEmpty()
        is Map<*, *> -> obj.isNotEmpty()
        is Array<*> -> obj.isNotEmpty()
        else -> true
    }
}
