// Stand-in for XXPermissions' OnPermissionCallback (not served by the registry): the answer to a request.
package com.hjq.permissions

interface OnPermissionCallback {
    /** [permissions] are the granted ones; [all] is true when every asked permission is granted. */
    fun onGranted(permissions: MutableList<String>, all: Boolean)

    /** [permissions] are the denied ones; [never] is true when the system will not ask again for one of them. */
    fun onDenied(permissions: MutableList<String>, never: Boolean)
}
