/*
 * The app's Application as a plain top-level value, for the many places that need a Context but
 * have none at hand (stores, receivers built in code, Java's UtilsKt.getApp()). It is one part of
 * the UtilsKt facade with Utils.kt. Reading it before SagerNet.attachBaseContext has run throws, as
 * SagerNet.application does.
 */
@file:JvmMultifileClass
@file:JvmName("UtilsKt")

package io.nekohasekai.sagernet.ktx

import io.nekohasekai.sagernet.SagerNet

val app: SagerNet get() = SagerNet.application
