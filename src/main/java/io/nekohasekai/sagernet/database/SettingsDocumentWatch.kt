package io.nekohasekai.sagernet.database

/**
 * In-process observer for the Settings document stamp.
 *
 * Throttled so that rapid calls to [check] only read the stamp once per interval.
 */
class SettingsDocumentWatch(
  private val stampSource: () -> SettingsStamp?,
  private val onChanged: () -> Unit,
) {
  private val lock = Any()
  private var lastStamp: SettingsStamp? = null
  /**
   * Null until the first call, so the first check always reads the stamp.
   */
  private var lastCheckNanos: Long? = null
  private val clock: () -> Long = System::nanoTime

  /** 2s throttle. */
  private val intervalNanos: Long = 2_000_000_000L

  fun check() {
    val shouldFire = synchronized(lock) {
      val now = clock()
      val last = lastCheckNanos
      if (last != null && now - last < intervalNanos) return@synchronized false
      // The time is recorded before reading, so a read that returns null still uses up the
      // interval.
      lastCheckNanos = now

      val current = stampSource() // nullable: document missing is NOT a change
      val previous = lastStamp
      when {
        current == null -> false       // stamp read failed / document absent
        previous == null -> {
          // Seed the first observed stamp without firing.
          lastStamp = current
          false
        }
        // Uses equals on SettingsStamp, so only a value difference fires.
        previous != current -> {
          lastStamp = current
          true
        }
        else -> false
      }
    }
    // Called outside the lock, so onChanged may call check again without deadlock; that call is
    // then throttled.
    if (shouldFire) onChanged()
  }
}
