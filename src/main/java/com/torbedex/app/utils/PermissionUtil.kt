/*
 * Decides which storage permissions are needed, checks them and requests them through
 * XXPermissions; it can also request the camera permission on its own. No permission is needed
 * when AppTool.isUseScopedStorage() is true. MANAGE_EXTERNAL_STORAGE is needed when both the
 * device and the target SDK are at least Android 11 (R). Otherwise the STORAGE group is needed.
 * The companion hasPermission works out this set again on each call. An instance works it out
 * once, at construction, with the Context it was created with. When a permission is permanently
 * denied, the request paths open the app's system permission page.
 */
package com.torbedex.app.utils

import android.content.Context
import android.os.Build
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.torbedex.app.tool.AppTool

class PermissionUtil private constructor(private val context: Context) {

    companion object {
        /**
         * The first Context passed to getInstance is kept for the singleton's whole life. Contexts
         * passed in later calls are ignored.
         */
        var instance: PermissionUtil? = null

        @JvmStatic
        fun getInstance(context: Context): PermissionUtil? {
            // The null check is repeated inside the lock, so two threads racing on the first call
            // still build only one instance.
            if (instance == null) {
                synchronized(PermissionUtil::class.java) {
                    if (instance == null) {
                        instance = PermissionUtil(context)
                    }
                }
            }
            return instance
        }

        fun hasPermission(context: Context): Boolean {
            val array: Array<String> =
                if (AppTool.isUseScopedStorage()) { // 使用分區儲存時不需請求權限
                    println("XXXX Android 11 , store version!!")
                    arrayOf()
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R // 11
                        && context.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.R
                    ) {
                        println("XXXX Android 11 , apk version!!")
                        arrayOf(Permission.MANAGE_EXTERNAL_STORAGE)
                    } else {
                        println("XXXX Android 11 以下版本")
                        Permission.Group.STORAGE
                    }
                }
            // With nothing to request, this returns true without asking XXPermissions.
            if (array.isEmpty()) return true
            val isGranded: Boolean = XXPermissions.isGranted(context, *array)
            println("XXXX checkPermission, isGranded = $isGranded")
            return isGranded
        }

        /**
         * The callback gets true only when every requested permission was granted. A partial grant
         * gives false, and so does a denial. On a permanent denial, the settings page is opened
         * before the callback runs.
         */
        fun requestCameraPermission(context: Context, callback: PermissionCallback) {
            XXPermissions
                .with(context)
                .permission(arrayOf(Permission.CAMERA)) // 申请单个权限
                .request(object : OnPermissionCallback {
                    override fun onGranted(
                        permissions: MutableList<String>,
                        all: Boolean
                    ) {
                        if (all) {
                            println("XXXX camera獲取權限成功")
                        } else {
                            println("XXXX camera獲取部分權限成功")
                        }
                        callback.onPermission(all)
                    }

                    override fun onDenied(
                        permissions: MutableList<String>,
                        never: Boolean
                    ) {
                        if (never) {
                            println("XXXX camera被永久拒絕授權，需手動授予權限")
                            // 如果是被永久拒绝就跳转到应用权限系统设置页面
                            XXPermissions.startPermissionActivity(context, permissions)
                        } else {
                            println("XXXX camera獲取權限失敗")
                        }
                        callback.onPermission(false)
                    }
                })
        }
    }

    /**
     * This uses the same rules as the companion hasPermission, but they are applied only once. A
     * change in the scoped-storage setting after construction is not seen here.
     */
    private val needRequestPermission: Array<String> =
        if (AppTool.isUseScopedStorage()) { // 使用分區儲存時不需請求權限
            println("XXXX Android 11 , store version!!")
            arrayOf()
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R // 11
                && context.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.R
            ) {
                println("XXXX Android 11 , apk version!!")
                arrayOf(Permission.MANAGE_EXTERNAL_STORAGE)
            } else {
                println("XXXX Android 11 以下版本")
                Permission.Group.STORAGE
            }
        }

    fun hasPermission(): Boolean {
        if (needRequestPermission.isEmpty()) return true
        val isGranded: Boolean = XXPermissions.isGranted(context, *needRequestPermission)
        println("XXXX checkPermission, isGranded = $isGranded")
        return isGranded
    }

    /**
     * The request goes out only when the permissions are missing. The outcome is only logged and
     * is not returned to the caller, so callers must call hasPermission again to learn the result.
     */
    fun requestPermission() {
        if (hasPermission()) return
        if (needRequestPermission.isEmpty()) return;
        XXPermissions
            .with(context)
            .permission(*needRequestPermission)
            .request(object : OnPermissionCallback {
                override fun onGranted(
                    permissions: MutableList<String>,
                    all: Boolean
                ) {
                    if (all) {
                        println("XXXX 獲取storage read/write權限成功")
                    } else {
                        println("XXXX 獲取部分權限成功")
                    }
                }

                override fun onDenied(
                    permissions: MutableList<String>,
                    never: Boolean
                ) {
                    if (never) {
                        println("XXXX 被永久拒絕授權，需手動授予權限")
                        // 如果是被永久拒绝就跳转到应用权限系统设置页面
                        XXPermissions.startPermissionActivity(context, permissions)
                    } else {
                        println("XXXX 獲取權限失敗")
                    }
                }
            })
    }
}
