// Stand-in for XXPermissions (not served by the registry): over the platform's runtime permissions.
package com.hjq.permissions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

class XXPermissions private constructor(private val context: Context) {
    private val permissions = mutableListOf<String>()

    fun permission(vararg permissions: String) = apply { this.permissions += permissions }

    fun permission(vararg groups: Array<String>) = apply { groups.forEach { permissions += it } }

    /** Asks the Activity (the context) for the missing permissions and answers [callback]. */
    fun request(callback: OnPermissionCallback) {
        val asked = permissions.distinct()
        val missing = asked.filterNot { isGranted(context, it) }
        val activity = context as? FragmentActivity
        if (missing.isEmpty() || activity == null) {
            answer(activity, asked, missing, callback)
            return
        }
        activity.supportFragmentManager.beginTransaction()
            .add(RequestFragment().also { it.asked = asked; it.missing = missing; it.callback = callback }, null)
            .commitAllowingStateLoss()
    }

    /** Headless fragment that runs one system request and removes itself. */
    class RequestFragment : Fragment() {
        internal var asked = emptyList<String>()
        internal var missing = emptyList<String>()
        internal var callback: OnPermissionCallback? = null

        private val launcher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
            callback?.let { answer(activity, asked, missing.filter { result[it] != true }, it) }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // This stub sends every missing permission to the runtime dialog,
            // MANAGE_EXTERNAL_STORAGE included, whereas XXPermissions sends that one to its system
            // settings page instead.
            if (callback != null) launcher.launch(missing.toTypedArray())
            else parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        }
    }

    companion object {
        @JvmStatic
        fun with(context: Context) = XXPermissions(context)

        @JvmStatic
        fun isGranted(context: Context, vararg permissions: String) = permissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

        /** Opens the system page where the user grants [permissions] by hand. */
        @JvmStatic
        fun startPermissionActivity(context: Context, permissions: List<String>) {
            val action = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Permission.MANAGE_EXTERNAL_STORAGE in permissions)
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION else Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            val intent = Intent(action, Uri.fromParts("package", context.packageName, null))
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        private fun answer(activity: Activity?, asked: List<String>, denied: List<String>, callback: OnPermissionCallback) {
            val granted = asked - denied.toSet()
            if (granted.isNotEmpty()) callback.onGranted(granted.toMutableList(), denied.isEmpty())
            if (denied.isNotEmpty()) callback.onDenied(
                denied.toMutableList(),
                activity != null && denied.any { !ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
            )
        }
    }
}
