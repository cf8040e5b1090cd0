/*
 * Holds the configuration values and derives feature answers from them: the login helpers return
 * null or false when loginMethods or its entry is absent, and integer flags count as on only when
 * they equal 1.
 */
package com.jaltavia.library.model

import com.google.gson.internal.LinkedTreeMap

data class ConfigBean(
    val announcementEnable: String,
    val balanceFormat: String,
    val cs: Cs,
    val currency: String,
    val dev: String,
    val forceValidation: String,
    val host: List<String>,
    val idleTimer: String,
    val locale: String,
    val loginMethods: LoginMethods?,
    val mailboxEnable: Int,
    val paymentMethods: PaymentMethods,
    val sender: String,
    val smsProvider: String,
    val smsProviders: SmsProviders,
    val status: String,
    val urls: Urls,
    val version: Version,
    val miniGameEnable: Int,
    val tagOfTopGameCount: Int,
    val tagOfNewGameCount: Int,
    val dtVerify: Int,
    val apkUpdateMethods: Any? = null,
    val portraitView: Int,
) {

    fun getZaloAppId(): String? {
        return loginMethods?.zalo?.appId
    }

    fun getFacebookAppId(): String? {
        return loginMethods?.facebook?.clientID
    }

    /**
     * A plain String apkUpdateMethods is returned whole and id is ignored; a Gson LinkedTreeMap is
     * looked up by id, giving null when id is absent.
     */
    fun getApkUrlFromPackage(id: String): String? {
        return try {
            if (apkUpdateMethods is String) apkUpdateMethods.toString()
            else {
                apkUpdateMethods as LinkedTreeMap<*, *>
                if (apkUpdateMethods.containsKey(id)) apkUpdateMethods[id].toString()
                else null
            }
        } catch (e: Exception) {
            // Any other type, including null, fails the cast and ends up here as null.
            null
        }
    }

    fun hasPhoneMethod(): Boolean {
        return loginMethods?.phone != null
    }

    fun hasFacebookMethod(): Boolean {
        return loginMethods != null && loginMethods.facebook != null
    }

    fun hasZaloMethod(): Boolean {
        return loginMethods != null && loginMethods.zalo != null
    }

    /**
     * Only the value 1 enables dtVerify, mailboxEnable or miniGameEnable; 0 or 2, for example,
     * gives false.
     */
    fun hasCheckDt(): Boolean {
        return dtVerify == 1
    }

    fun hasMailbox(): Boolean {
        return mailboxEnable == 1
    }

    fun hasMiniGame(): Boolean {
        return miniGameEnable == 1
    }


}
