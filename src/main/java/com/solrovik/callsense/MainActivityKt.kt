@file:JvmName("MainActivityKt")

package com.solrovik.callsense

const val PERMISSION_READ_PHONE_STATE = 1001
