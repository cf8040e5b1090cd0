/*
 * Persists account, token, channel and PWA version values as strings in one private
 * SharedPreferences file. The file is opened from the application context when the object is first
 * used. Every write goes through putString2 and apply(), and every read goes through getString2
 * with a null default, so each getter supplies its own fallback. An account is saved as Gson JSON
 * of AccountBean but read back as Account, so the two types must stay field-compatible.
 */
package com.torbedex.app.helper

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.jaltavia.library.model.AccountBean
import com.torbedex.app.base.BaseApplication
import com.torbedex.app.model.Account

object SharedHelper {
    val instance get() = this
    val channel: String @JvmName("channelValue") get() = getChannel()
    val subchannel: String @JvmName("subchannelValue") get() = getSubchannel()
    val pwaVersion: String @JvmName("pwaVersionValue") get() = getPwaVersion()
    /**
     * Requires BaseApplication.context to be set before SharedHelper is first accessed.
     */
    private val prefs: SharedPreferences =
        BaseApplication.context.getSharedPreferences("com.th1games.pjlKEYSTORE_SETTING", Context.MODE_PRIVATE)

    var channelCache = ""
    var subchannelCache = ""

    /**
     * A null value leaves the stored account untouched, whereas saveAccountJson(null) removes it.
     */
    fun saveAccount(value: AccountBean?) {
        value?.let {
            val json = Gson().toJson(value)
            "PREF_KEY_ACCOUNT".putString2(json)
        }
    }

    /**
     * Returns null when nothing is stored. Malformed stored JSON makes Gson throw rather than
     * return null.
     */
    val account: Account? get() {
        val json = "PREF_KEY_ACCOUNT".getString2() ?: return null
        return Gson().fromJson(json, Account::class.java)
    }

    /**
     * Passing null removes the key, as SharedPreferences treats a null string value as a removal.
     */
    fun saveRefreshToken(token: String?) {
        "refreshToken".putString2(token)
    }

    fun saveUserToken(token: String?) {
        "userToken".putString2(token)
    }

    /**
     * The two keys are written in separate edits, each applied on its own.
     */
    fun saveChannel(channel: String, subchannel: String) {
        "com.th1games.pjlCHANNEL".putString2(channel)
        "com.th1games.pjlSUBCHANNEL".putString2(subchannel)
    }

    /**
     * Falls back to "official" when nothing was saved; use getChannelOrNull to tell the two cases
     * apart.
     */
    fun getChannel(): String {
        return "com.th1games.pjlCHANNEL".getString2() ?: "official"
    }

    fun getChannelOrNull(): String? {
        return "com.th1games.pjlCHANNEL".getString2()
    }

    fun getSubchannel(): String {
        return "com.th1games.pjlSUBCHANNEL".getString2() ?: "default"
    }

    fun getSubchannelOrNull(): String? {
        return "com.th1games.pjlSUBCHANNEL".getString2()
    }

    fun savePwaVersion(value: String) {
        "com.th1games.pjl_PWAVERSION".putString2(value)
    }

    fun getPwaVersion(): String {
        return "com.th1games.pjl_PWAVERSION".getString2() ?: ""
    }

    /**
     * The raw string is stored without checks and must parse as Account for the account getter.
     */
    fun saveAccountJson(value: String?) {
        "PREF_KEY_ACCOUNT".putString2(value)
    }

    fun getString(key: String?, defValue: String?): String? {
        return prefs.getString(key, defValue)
    }

    // The receiver is the preference key
    fun String?.putString2(value: String?) {
        // apply() updates the in-memory values at once and writes to disk in the background, so
        // reads made right after already see the new value.
        prefs.edit()
            .putString(this, value)
            .apply()
    }

    private fun String.getString2(): String? {
        return getString(this, null)
    }
}
