/*
 * Logged event names: load error, SSL certificate error, share dialog.
 */
package com.torbedex.app.utils

enum class LogEventType {
    load_error, ssl_certificate_error, share_dialog
}
