/*
 * Lazily builds one instance from the argument of the first getInstance call, using double-checked
 * locking; later calls return that instance and ignore their argument.
 */
package com.jaltavia.library.helper

abstract class SingletonHolder<out T : Any, in A>(private val creator: (A) -> T) {
    @Volatile
    protected var INSTANCE: @UnsafeVariance T? = null

    fun getInstance(arg: A): T {
        val checkInstance = INSTANCE
        if (checkInstance != null) {
            return checkInstance
        }

        // Reading INSTANCE again inside the lock stops two threads that both saw null from each
        // running creator.
        return synchronized(this) {
            val checkInstanceAgain = INSTANCE
            if (checkInstanceAgain != null) {
                checkInstanceAgain
            } else {
                val created = creator(arg)
                INSTANCE = created
                created
            }
        }
    }
}
