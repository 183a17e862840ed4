package io.nekohasekai.sagernet.ui.test

/** A country and how many of the results came from exits in it. */
data class CountryCount(val code: String, val count: Int)
