// Plain stand-in for Firebase's Kotlin entry point (the service can't be had here): the receiver of Firebase.performance.
package com.google.firebase.ktx

object Firebase
