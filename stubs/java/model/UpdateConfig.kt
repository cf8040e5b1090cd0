// Stand-in for UpdateAppUtils' UpdateConfig (not served by the registry): how the update runs.
package model

class UpdateConfig {
    /** A forced update cannot be dismissed. */
    var isForce: Boolean = false

    /** Shows a notification while the APK downloads. */
    var isShowNotification: Boolean = false
}
