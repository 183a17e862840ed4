/*
 * The class reuses six untyped fields for three unrelated jobs, and the constructor used decides
 * which job applies. One job tints the drawable of a compound button or checked text view and
 * reads tint attributes from XML. Another sorts proxy entities: the (group, action) constructor
 * resolves the sort criteria once, keyOf turns each entity into a SortKey, and less orders two
 * keys. The third is the saved-state registry: restore-once bundles, provider registration and
 * recreation requests. Each method casts the fields to the types its own job expects, so calling
 * it on an object built for another job throws ClassCastException.
 */
package androidx.savedstate

import android.content.res.ColorStateList
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.AttributeSet
import android.widget.CompoundButton
import android.widget.TextView

import androidx.appcompat.R
import androidx.appcompat.app.`AppCompatActivity$1`
import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.appcompat.widget.DrawableUtils
import androidx.arch.core.internal.SafeIterableMap
import androidx.camera.camera2.internal.`CaptureSession$State$EnumUnboxingLocalUtility`
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.CompoundButtonCompat
import androidx.lifecycle.LegacySavedStateHandleController
import androidx.work.`NetworkType$EnumUnboxingLocalUtility`

import io.flutter.FlutterInjector
import io.nekohasekai.sagernet.database.GroupSort
import io.nekohasekai.sagernet.database.GroupSortAction
import io.nekohasekai.sagernet.database.GroupSortMethod
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SettingsRegistry
import io.nekohasekai.sagernet.database.StoredProfile
import io.nekohasekai.sagernet.database.TestBy
import io.nekohasekai.sagernet.database.TrafficBy
import io.nekohasekai.sagernet.database.TypeBy

import kotlin.ExceptionsKt
import kotlin.KotlinNothingValueException

import io.nekohasekai.sagernet.document.json.parseObjectOrNull

// The same fields serve several roles depending on the constructor used:
// saved state registry, compound button / checked text view tint helper,
// and group sort comparator.
class SavedStateRegistry {
  /**
   * Holds the restored state Bundle, a tint ColorStateList, or the TrafficBy sub-criterion,
   * depending on the object's job.
   */
  @JvmField
  var restoredState: Any? = null

  /**
   * Holds the `AppCompatActivity$1` recreator, a PorterDuff.Mode for tinting, or the resolved
   * GroupSortMethod.
   */
  @JvmField
  var recreatorProvider: Any? = null

  /**
   * Means the tint list is set when tinting, and descending order when sorting.
   */
  @JvmField
  var attached = false

  /**
   * Means state was restored, or the tint mode is set. When sorting it holds the skip-certificate
   * setting, read when the object was built.
   */
  @JvmField
  var isRestored = false

  /**
   * Holds the provider map, the tinted view, or the TestBy sub-criterion.
   */
  @JvmField
  var components: Any? = null

  /**
   * Guards runOnNextRecreation. When sorting it is true for latency, test-result and traffic
   * sorts.
   */
  @JvmField
  var isAllowingSavingState = false

  /**
   * Both tint flags start false, so applyButtonTint and applyCheckMarkTint change nothing until
   * attached or isRestored becomes true.
   */
  constructor(view: TextView) {
    restoredState = null
    recreatorProvider = null
    attached = false
    isRestored = false
    components = view
  }

  /**
   * Unknown stored values fall back to defaults: LATENCY for the test criterion and TOTAL for
   * traffic.
   */
  constructor(group: ProxyGroup, action: GroupSortAction) {
    var method = action.method
    attached = action.descending
    val testBy = TestBy.entries.firstOrNull { it.value == group.testSortBy } ?: TestBy.LATENCY
    components = testBy
    restoredState = TrafficBy.entries.firstOrNull { it.value == group.trafficSortBy } ?: TrafficBy.TOTAL
    val ordinal = method.ordinal
    // For the two method ordinals 1 and 7, the group's typeSortBy chooses between BY_SECURITY and
    // BY_TYPE, and an unknown value gives BY_TYPE. Every other method is kept as it is.
    if (ordinal == 1 || ordinal == 7) {
      val typeBy = TypeBy.entries.firstOrNull { it.value == group.typeSortBy } ?: TypeBy.BY_TYPE
      method = if (typeBy == TypeBy.BY_SECURITY) {
        GroupSortMethod.BY_SECURITY
      } else {
        GroupSortMethod.BY_TYPE
      }
    }
    recreatorProvider = method
    val byLatency = method == GroupSortMethod.BY_LATENCY ||
      (method == GroupSortMethod.BY_TEST_RESULT && components as TestBy == TestBy.LATENCY)
    // The skip-certificate setting is read only here, so changing it later does not affect a
    // comparator that already exists.
    isRestored = if (method == GroupSortMethod.BY_SECURITY) {
      SettingsRegistry.SKIP_CERT.getValue() as Boolean
    } else {
      false
    }
    isAllowingSavingState = byLatency ||
      method == GroupSortMethod.BY_TEST_RESULT ||
      method == GroupSortMethod.BY_TRAFFIC
  }

  constructor()

  /**
   * Does nothing unless the button has a drawable and at least one tint flag is set.
   */
  fun applyButtonTint() {
    val button = components as CompoundButton
    val buttonDrawable = CompoundButtonCompat.Api23Impl.getButtonDrawable(button)
    if (buttonDrawable != null && (attached || isRestored)) {
      // mutate keeps the tint from changing other drawables that share the same loaded resource.
      val drawable = buttonDrawable.mutate()
      if (attached) {
        DrawableCompat.Api21Impl.setTintList(drawable, restoredState as ColorStateList?)
      }
      if (isRestored) {
        DrawableCompat.Api21Impl.setTintMode(drawable, recreatorProvider as PorterDuff.Mode?)
      }
      // The mutated drawable gets the button's current drawable state, so a stateful tint shows
      // the right color at once. It is then set back on the button.
      if (drawable.isStateful()) {
        drawable.setState(button.getDrawableState())
      }
      button.setButtonDrawable(drawable)
    }
  }

  /**
   * Mirrors applyButtonTint for the check mark of an AppCompatCheckedTextView.
   */
  fun applyCheckMarkTint() {
    val textView = components as AppCompatCheckedTextView
    val checkMarkDrawable = textView.getCheckMarkDrawable()
    if (checkMarkDrawable != null && (attached || isRestored)) {
      val drawable = checkMarkDrawable.mutate()
      if (attached) {
        DrawableCompat.Api21Impl.setTintList(drawable, restoredState as ColorStateList?)
      }
      if (isRestored) {
        DrawableCompat.Api21Impl.setTintMode(drawable, recreatorProvider as PorterDuff.Mode?)
      }
      if (drawable.isStateful()) {
        drawable.setState(textView.getDrawableState())
      }
      textView.setCheckMarkDrawable(drawable)
    }
  }

  /**
   * Consumes the saved state under a given `key`.
   *
   * After this method returns the information will be no longer available in this object.
   *
   * @param key The key by which state was saved.
   * @return The previously saved state or `null`
   */
  fun consumeRestoredStateForKey(key: String): Bundle? {
    // Throws IllegalStateException if it is called before state was marked restored.
    check(isRestored) { ("You can consumeRestoredStateForKey "
          + "only after super.onCreate of corresponding component") }
    val state: Bundle? =
      if (restoredState != null) (restoredState as Bundle).getBundle(key) else null
    if (restoredState != null) {
      (restoredState as Bundle).remove(key)
    }
    // Once the last key is consumed, the bundle is dropped. Example: with keys a and b, consuming
    // a returns its bundle, consuming a again returns null, and consuming b empties and clears
    // restoredState.
    if (restoredState != null && (restoredState as Bundle).isEmpty) {
      restoredState = null
    }
    return state
  }

  /**
   * Builds one comparable key per entity from the criteria fixed at construction. A null entity
   * gives a missing key, which less always places last.
   */
  fun keyOf(entity: ProxyEntity?): GroupSort.SortKey {
    val method = recreatorProvider as GroupSortMethod?
    val testBy = components as TestBy?
    val trafficBy = restoredState as TrafficBy?
    val skipCert = isRestored
    if (entity == null) {
      return GroupSort.SortKey(missing = true)
    }
    val tx = entity.tx
    val rx = entity.rx
    val byLatency = method == GroupSortMethod.BY_LATENCY ||
      (method == GroupSortMethod.BY_TEST_RESULT && testBy == TestBy.LATENCY)
    if (method == GroupSortMethod.BY_TYPE) {
      return GroupSort.SortKey(text = StoredProfile.label(entity.type, entity.outboundJson))
    }
    if (method == GroupSortMethod.BY_NAME) {
      return GroupSort.SortKey(text = entity.name ?: "")
    }
    if (method == GroupSortMethod.BY_ADDRESS) {
      return GroupSort.SortKey(text = StoredProfile.displayAddress(entity.type, entity.outboundJson))
    }
    if (method == GroupSortMethod.BY_SECURITY) {
      val type = entity.type
      val outboundJson = entity.outboundJson
      var security: StoredProfile.Security
      // A full security check runs only for a known type whose outbound JSON is blank or parses. A
      // type that is not known, or JSON that does not parse, is labelled "Raw" with level 2.
      if (StoredProfile.isKnownType(type) &&
        (outboundJson.isBlank() || parseObjectOrNull(outboundJson) != null)
      ) {
        val document = StoredProfile.document(outboundJson)
        if (document == null) {
          security = StoredProfile.Security()
        } else {
          val canonicalType = StoredProfile.canonicalType(type)
          security = StoredProfile.ownSecurity(document, canonicalType)
          // Certificate checks are skipped, so a verified TLS profile can't be trusted
          if (security.caVerified && canonicalType in StoredProfile.TLS_TYPES &&
            canonicalType != "naive" && skipCert
          ) {
            security = security.copy(level = 3, label = "Compromised", compromised = true)
          }
          val level = security.level
          // Only levels 2 and 3 are passed through withPrivateServer together with the profile's
          // connect address.
          if (level == 2 || level == 3) {
            security = StoredProfile.withPrivateServer(
              security,
              StoredProfile.connectAddress(document, canonicalType)
            )
          }
        }
      } else {
        security = StoredProfile.Security(2, "Raw", "")
      }
      // The key's level is the helper's ordinal result for security.level. Its text is built from
      // the transport and the label, so equal levels fall back to comparing that text.
      val ordinal = `CaptureSession$State$EnumUnboxingLocalUtility`.ordinal(security.level)
      val text = `NetworkType$EnumUnboxingLocalUtility`.m(security.transport, security.label)
      return GroupSort.SortKey(level = ordinal, text = text)
    }
    if (byLatency) {
      // Special values move to fixed large numbers. Example: latencies 120, -2, -5 and 0 sort
      // ascending as 120, 99998, 99999, 100000.
      var latency = entity.latency
      // Untested, failed and other error results sort after every measured latency
      if (latency == 0) {
        latency = 100000
      } else if (latency == -2) {
        latency = 99998
      } else if (latency < 0) {
        latency = 99999
      }
      return GroupSort.SortKey(number = latency.toDouble())
    }
    if (method == GroupSortMethod.BY_TEST_RESULT) {
      // Test ordinal 1 sorts by download speed and 2 by upload speed, both converted to bits per
      // second. Any other ordinal compares the outbound IP as text, with an empty string when it
      // is null.
      return when (testBy!!.ordinal) {
        1 -> GroupSort.SortKey(number = GroupSort.bitrateToBps(entity.dlSpeed))
        2 -> GroupSort.SortKey(number = GroupSort.bitrateToBps(entity.ulSpeed))
        else -> GroupSort.SortKey(text = entity.ipOut ?: "")
      }
    }
    if (method == GroupSortMethod.BY_TRAFFIC) {
      // Traffic ordinal 0 sorts by rx plus tx, 1 by rx alone and 2 by tx alone.
      return when (trafficBy!!.ordinal) {
        0 -> GroupSort.SortKey(number = (rx + tx).toDouble())
        1 -> GroupSort.SortKey(number = rx.toDouble())
        2 -> GroupSort.SortKey(number = tx.toDouble())
        else -> throw KotlinNothingValueException()
      }
    }
    // Every remaining method gives every entity the same default key, so less returns false for
    // any pair and order is left to the caller.
    return GroupSort.SortKey()
  }

  /**
   * A strict less-than that compares level first, then number, then text.
   */
  fun less(key: GroupSort.SortKey, other: GroupSort.SortKey): Boolean {
    // Keys without an entity always sort last
    if (key.missing != other.missing) {
      // If only one key is missing, the result is true exactly when the other key is the missing
      // one.
      return other.missing
    }
    // Descending order swaps the operands in every comparison. Example: ascending less(50, 80) is
    // true, descending less(80, 50) is true, and fully equal keys give false in both modes.
    return if (attached) {
      when {
        other.level != key.level -> other.level < key.level
        other.number == key.number -> other.text < key.text
        else -> other.number < key.number
      }
    } else {
      when {
        key.level != other.level -> key.level < other.level
        key.number == other.number -> key.text < other.text
        else -> key.number < other.number
      }
    }
  }

  /**
   * The button drawable from index 1 is tried first. A missing resource there is ignored so that
   * index 0 can still apply. Tint list and tint mode are then set directly on the button.
   */
  fun loadFromAttributes(set: AttributeSet?, defStyleAttr: Int) {
    val button = components as CompoundButton
    val context = button.getContext()
    val attrs = R.styleable.CompoundButton
    val tintArray = FlutterInjector.obtainStyledAttributes(context, set, attrs, defStyleAttr)
    val typedArray = tintArray.flutterJniFactory as TypedArray
    // Stores the resolved attribute data on the button for this styleable before the values are
    // read.
    ViewCompat.saveAttributeDataForStyleable(
      button, button.getContext(), attrs, set,
      tintArray.flutterJniFactory as TypedArray, defStyleAttr
    )
    try {
      // Prefer the compat button drawable, fall back to the platform one
      var buttonSet = false
      if (typedArray.hasValue(1)) {
        val resourceId = typedArray.getResourceId(1, 0)
        if (resourceId != 0) {
          try {
            button.setButtonDrawable(ExceptionsKt.getDrawable(button.getContext(), resourceId))
            buttonSet = true
          } catch (e: Resources.NotFoundException) {
          }
        }
      }
      if (!buttonSet && typedArray.hasValue(0)) {
        val resourceId = typedArray.getResourceId(0, 0)
        if (resourceId != 0) {
          button.setButtonDrawable(ExceptionsKt.getDrawable(button.getContext(), resourceId))
        }
      }
      if (typedArray.hasValue(2)) {
        CompoundButtonCompat.Api21Impl.setButtonTintList(button, tintArray.getColorStateList(2))
      }
      if (typedArray.hasValue(3)) {
        CompoundButtonCompat.Api21Impl.setButtonTintMode(
          button,
          DrawableUtils.parseTintMode(typedArray.getInt(3, -1), null)
        )
      }
    } finally {
      // The styled array is recycled even if a drawable lookup throws, so typedArray must not be
      // used after this block.
      tintArray.recycle()
    }
  }

  /**
   * Registers a [SavedStateProvider] which will be called during the saved state process.
   *
   * A store provider can only be registered once for any given key.
   *
   * @param key The key by which to register the provider. This same key will be used to retrieve
   * the provided state after restoration.
   * @param provider The saved state provider, can't be `null`.
   */
  fun registerSavedStateProvider(key: String, provider: SavedStateProvider) {
    // putIfAbsent keeps the first provider. A duplicate key then fails the require with
    // IllegalArgumentException, and the original registration is left in place.
    @Suppress("UNCHECKED_CAST")
    val previous = (components as SafeIterableMap<String, SavedStateProvider>).putIfAbsent(key, provider)
    require(previous == null) { ("SavedStateProvider with the given key is already registered") }
  }

  /**
   * Marks [LegacySavedStateHandleController.OnRecreation] to be recreated during the next
   * available lifecycle event when the component can restore its state.
   */
  fun runOnNextRecreation() {
    // Throws IllegalStateException once saving state is no longer allowed. The recreator is
    // created lazily on the first call.
    check(isAllowingSavingState) { "Can not perform this action after onSaveInstanceState" }
    if (recreatorProvider == null) {
      recreatorProvider = `AppCompatActivity$1`(this)
    }
    val clazz = LegacySavedStateHandleController.OnRecreation::class.java
    try {
      // A class without a no-argument constructor is rejected with IllegalArgumentException before
      // anything is recorded.
      clazz.getDeclaredConstructor()
    } catch (e: NoSuchMethodException) {
      throw IllegalArgumentException(
        ("Class " + clazz.getSimpleName() + " must have "
            + "default constructor in order to be automatically recreated"), e
      )
    }
    // The class name goes into a LinkedHashSet, so repeated calls record it only once and keep the
    // order of first insertion.
    if (recreatorProvider != null) {
      @Suppress("UNCHECKED_CAST")
      ((recreatorProvider as `AppCompatActivity$1`).`this$0` as LinkedHashSet<String>)
        .add(clazz.getName())
    }
  }

  /**
   * Interface marking a class responsible for saving component state
   */
  fun interface SavedStateProvider {
    /**
     * A callback which will be called during "save state" phase
     * of [SavedStateRegistryOwner] component.
     *
     * @return A bundle which will be saved.
     */
    fun saveState(): Bundle
  }

  /**
   * Wraps the given bytes in a map with an enabled flag set to true. The array is stored by
   * reference, not copied.
   */
  companion object {
    @JvmStatic
    fun packageData(data: ByteArray): HashMap<String, Any> {
      val map = HashMap<String, Any>()
      map["enabled"] = true
      map["data"] = data
      return map
    }
  }
}
