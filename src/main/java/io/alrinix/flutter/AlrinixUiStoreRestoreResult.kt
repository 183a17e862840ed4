/*
 * A plain value holder. @JvmField exposes note and restored as public Java fields, and restored
 * may be null.
 */
package io.alrinix.flutter

/**
 * Outcome of a preference restore: a note describing it and the restored values, if any.
 */
data class AlrinixUiStoreRestoreResult(
  @JvmField val note: String,
  @JvmField val restored: MutableMap<Any?, Any?>?,
) {
  override fun toString(): String = "RestoreResult(note=$note, restored=$restored)"
}
