// Stand-in for Firebase's Kotlin entry point (firebase-ktx is not served): only what Call-Sense calls.
package com.google.firebase.ktx

object Firebase
