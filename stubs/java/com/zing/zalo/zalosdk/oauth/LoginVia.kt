// Plain stand-in for the Zalo SDK's LoginVia (the Zalo service can't be had here): how sign-in is offered.
package com.zing.zalo.zalosdk.oauth

enum class LoginVia { APP_OR_WEB }
