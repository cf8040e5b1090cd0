// Stand-in for OneSignal's bundled ShortcutBadger (OneSignal is not served by the registry): hands on to me.leolin ShortcutBadger.
package com.onesignal.shortcutbadger

import android.content.Context

object ShortcutBadger {
    @JvmStatic
    fun applyCount(context: Context, badgeCount: Int): Boolean =
        me.leolin.shortcutbadger.ShortcutBadger.applyCount(context, badgeCount)
}
