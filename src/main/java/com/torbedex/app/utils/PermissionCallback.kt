/*
 * Reports a permission result; isGranded is true when it was granted.
 */
package com.torbedex.app.utils

interface PermissionCallback {
    fun onPermission(isGranded: Boolean)
}
