package com.torbedex.app.signIn

import com.jaltavia.library.model.LoginResultBean

interface SignInResponse {
    fun onSignInSuccess(loginBean: LoginResultBean?)
    fun onSignInFail()

    // The sign-in helpers report failure under this name.
    fun onSignInFailed() = onSignInFail()
}
