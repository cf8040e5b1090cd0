// Stand-in for UpdateAppUtils' UiConfig (not served by the registry): how the update dialog looks; null keeps the platform look.
package model

class UiConfig {
    /** "PLENTIFUL" shows the logo above the title. */
    var uiType: String = "SIMPLE"
    var updateLogoImgRes: Int? = null
    var updateBtnBgRes: Int? = null
    var updateBtnText: String? = null
    var titleTextColor: Int? = null
    var titleTextSize: Float? = null
    var contentTextColor: Int? = null
    var downloadingToastText: String? = null
    var downloadingBtnText: String? = null
    var downloadFailText: String? = null
}
