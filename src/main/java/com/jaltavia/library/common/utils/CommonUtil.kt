package com.jaltavia.library.common.utils

import java.lang.reflect.ParameterizedType

object CommonUtil {

    /**
     * The class given as the first type argument of the nearest generic superclass of obj, e.g.
     * GameRepository for a `BaseViewModel<GameRepository>` subclass.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getClass(obj: Any): Class<T> {
        var clazz: Class<*>? = obj.javaClass
        while (clazz != null) {
            val type = clazz.genericSuperclass
            if (type is ParameterizedType) {
                (type.actualTypeArguments[0] as? Class<*>)?.let { return it as Class<T> }
            }
            clazz = clazz.superclass
        }
        throw IllegalArgumentException("No type argument in ${obj.javaClass.name}")
    }
}
