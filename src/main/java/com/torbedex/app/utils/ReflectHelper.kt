/*
 * Calls methods by reflection, even private ones. A method is found by name and exact parameter
 * types, starting at the given class and moving up its superclasses. Every failure becomes a null
 * result: a wrong argument count, a missing method, an exception thrown by the target, or a failed
 * cast. A void or null-returning method also gives null, so callers cannot tell success from
 * failure by the result alone.
 */
package com.torbedex.app.utils

import java.lang.reflect.Method

object ReflectHelper {

    /**
     * 遞迴往上找方法（包含父類別）
     */
    @JvmStatic
    private fun findMethod(kClass: Class<*>, name: String, paramTypes: Array<Class<*>>): Method? {
        // getDeclaredMethod only sees methods declared on that exact class. The recursion
        // therefore climbs the superclass chain, not interfaces, and stops when superclass is
        // null.
        return try {
            kClass.getDeclaredMethod(name, *paramTypes)
        } catch (e: NoSuchMethodException) {
            val superClass = kClass.superclass ?: return null
            return findMethod(superClass, name, paramTypes)
        }
    }

    /**
     * 呼叫實例方法（可找到父類別的方法）
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> invokeMethod(
        obj: Any,
        name: String,
        paramTypes: Array<Class<*>>,
        paramValue: Array<Any>,
    ): T? {
        return try {
            // The counts are checked before the lookup, so mismatched arrays never reach invoke.
            if (paramTypes.size != paramValue.size) {
                return null
            }
            val method = findMethod(obj::class.java, name, paramTypes) ?: return null
            method.isAccessible = true
            // Because of generic erasure, this cast is not checked here. A wrong T surfaces as a
            // ClassCastException where the caller uses the value.
            method.invoke(obj, *paramValue) as T?
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 呼叫靜態方法
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> invokeStaticMethod(
        kClass: Class<*>,
        name: String,
        paramTypes: Array<Class<*>>,
        paramValue: Array<Any>,
    ): T? {
        return try {
            if (paramTypes.size != paramValue.size) {
                return null
            }
            val method = findMethod(kClass, name, paramTypes) ?: return null
            method.isAccessible = true
            // For a static method, invoke ignores the receiver, so passing the Class object has no
            // effect on the call.
            method.invoke(kClass, *paramValue) as T?
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 無參數的 static method
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> invokeStaticNoArgs(kClass: Class<*>, name: String): T? =
        invokeStaticMethod(kClass, name, emptyArray(), emptyArray())
}
