/*
 * Converts a theme name into a DataStore night-theme mode. "light" gives 2, "dark" gives 1, and
 * any other name gives 0.
 */
package io.alrinix.flutter

import io.nekohasekai.sagernet.database.DataStore

/** Maps the UI theme name onto DataStore's night-theme mode, writing only on change. */
class AlrinixUiStoreThemeSink : (String) -> Unit {
  override fun invoke(value: String) {
    val nightTheme = when (value) {
      "light" -> 2
      "dark" -> 1
      else -> 0
    }
    if (DataStore.nightTheme != nightTheme) {
      DataStore.nightTheme = nightTheme
    }
  }
}
