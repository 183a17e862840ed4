/*
 * Holds one object whose six untyped fields mean different things depending on which constructor
 * built it, and each method assumes one of those layouts. Built from three functions, it is a
 * single-consumer network listener core: run pulls Message values from a channel, and dispatch
 * registers on the first Start, unregisters after the last Stop, and fans Put, Update and Lost out
 * to listeners through notify. Built from camera types, it picks a metering surface size and
 * builds a session config, or it tracks ordered capture sessions under a lock. Built with no
 * arguments, it maps drawable ids to tint lists.
 */
package io.nekohasekai.sagernet.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Shader
import android.graphics.SurfaceTexture
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Handler
import android.util.Size
import android.view.Surface

import androidx.appcompat.widget.AppCompatDrawableManager
import androidx.appcompat.widget.DrawableUtils
import androidx.appcompat.widget.ResourceManagerInternal
import androidx.appcompat.widget.ThemeUtils
import androidx.camera.camera2.internal.`Camera2CameraImpl$$ExternalSyntheticLambda1`
import androidx.camera.camera2.internal.`CaptureSessionRepository$1`
import androidx.camera.camera2.internal.DisplayInfoManager
import androidx.camera.camera2.internal.MeteringRepeatingSession.MeteringRepeatingConfig
import androidx.camera.camera2.internal.SynchronizedCaptureSessionImpl
import androidx.camera.camera2.internal.compat.CameraCharacteristicsCompat
import androidx.camera.camera2.internal.compat.workaround.SupportedRepeatingSurfaceSize
import androidx.camera.core.DynamicRange
import androidx.camera.core.`Preview$$ExternalSyntheticLambda2`
import androidx.camera.core.`SurfaceRequest$2`
import androidx.camera.core.impl.DeferrableSurface
import androidx.camera.core.impl.SessionConfig
import androidx.camera.core.impl.utils.executor.HandlerScheduledExecutorService
import androidx.camera.core.impl.utils.executor.SequentialExecutor
import androidx.camera.core.impl.utils.futures.Futures
import androidx.core.graphics.ColorUtils
import androidx.core.provider.`FontProvider$$ExternalSyntheticLambda0`
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.work.Data
import androidx.work.`Worker$2`

import com.throneflclash.R

import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.text.ProcessTextPlugin

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.ReceiveChannel

import okhttp3.Credentials
import io.nekohasekai.sagernet.ktx.Logs

class NetworkListenerCore {
    /**
     * The fields have no fixed type; each method casts them to the layout set by the constructor
     * it expects, so calling a method on an object built by a different constructor fails with
     * ClassCastException. diagnostics and listeners are assigned exactly once per constructor.
     * register, unregister, network and pendingRequests can be reassigned later: network by
     * dispatch, and register and pendingRequests by createSessionConfig.
     */
    @JvmField var register: Any? = null
    @JvmField var unregister: Any? = null
    @JvmField val diagnostics: Any?
    @JvmField val listeners: Any?
    @JvmField var network: Any? = null
    /**
     * In the listener layout this holds one-shot callbacks that receive the next network from a
     * Put and are then dropped.
     */
    @JvmField var pendingRequests: Any? = null


    /**
     * These are the commands handled by dispatch. Every case runs on the single loop in run, so
     * listener bookkeeping is only changed from that one consumer.
     */
    sealed class Message {
        class Start(
            val key: Any,
            val listener: (Any?) -> Unit,
        ) : Message() {
            /**
             * This is completed by dispatch once the start has been handled. It completes normally
             * on success, or exceptionally with the error that aborted the start, so a sender can
             * await it to learn the outcome.
             */
            val processed = CompletableDeferred<Unit>()
        }

        /**
         * This removes the listener stored under key. Removing the last one clears the current
         * network and calls unregister.
         */
        class Stop(val key: Any) : Message()
        /**
         * This sets the current network, runs and drops every pending request, and then notifies
         * all listeners.
         */
        class Put(val network: Any) : Message()
        /**
         * This notifies listeners only when network equals the current one; otherwise it is
         * ignored.
         */
        class Update(val network: Any) : Message()
        /**
         * This is acted on only when network equals the current one. The current network is then
         * cleared and listeners receive null.
         */
        class Lost(val network: Any) : Message()
    }

    /**
     * Stores each argument as given, with no casts or copies, so the fields keep whatever types
     * the caller passed.
     */
    constructor(
        register: String?,
        unregister: List<*>?,
        network: Map<*, *>?,
        diagnostics: Map<*, *>?,
        listeners: Map<*, *>?,
        pendingRequests: String?
    ) {
        this.register = register
        this.unregister = unregister
        this.network = network
        this.diagnostics = diagnostics
        this.listeners = listeners
        this.pendingRequests = pendingRequests
    }

    /**
     * This is the layout dispatch expects. register and unregister are the start and stop hooks,
     * diagnostics receives a report after each Put, Update or Lost, listeners maps keys to
     * callbacks in insertion order, and pendingRequests queues one-shot callbacks. network starts
     * null, so a Start before any Put delivers nothing right away.
     */
    constructor(
        register: () -> Unit,
        unregister: () -> Unit,
        diagnostics: (String, Any?, Int, Long) -> Unit
    ) {
        val clock = `DefaultNetworkListener$core$3`.INSTANCE
        this.register = register
        this.unregister = unregister
        this.diagnostics = diagnostics
        this.listeners = LinkedHashMap<Any, (Any?) -> Unit>()
        this.pendingRequests = ArrayList<(Any?) -> Unit>()
    }

    /**
     * In this layout network is a plain lock object. unregister and listeners are
     * insertion-ordered session sets, which getSessionsInOrder joins in that order.
     */
    constructor(register: SequentialExecutor?) {
        network = Any()
        unregister = LinkedHashSet<SynchronizedCaptureSessionImpl>()
        diagnostics = LinkedHashSet<SynchronizedCaptureSessionImpl>()
        listeners = LinkedHashSet<SynchronizedCaptureSessionImpl>()
        pendingRequests = `CaptureSessionRepository$1`(this)
        this.register = register
    }

    /**
     * This fills each field with a list of drawable ids. getTintListForDrawableRes reads the
     * unregister, network and pendingRequests lists and checks them in that order.
     */
    constructor() {
        register = intArrayOf(
            R.drawable.abc_textfield_search_default_mtrl_alpha,
            R.drawable.abc_textfield_default_mtrl_alpha, R.drawable.abc_ab_share_pack_mtrl_alpha
        )
        unregister = intArrayOf(
            R.drawable.abc_ic_commit_search_api_mtrl_alpha,
            R.drawable.abc_seekbar_tick_mark_material, R.drawable.abc_ic_menu_share_mtrl_alpha,
            R.drawable.abc_ic_menu_copy_mtrl_am_alpha, R.drawable.abc_ic_menu_cut_mtrl_alpha,
            R.drawable.abc_ic_menu_selectall_mtrl_alpha, R.drawable.abc_ic_menu_paste_mtrl_am_alpha
        )
        diagnostics = intArrayOf(
            R.drawable.abc_textfield_activated_mtrl_alpha,
            R.drawable.abc_textfield_search_activated_mtrl_alpha, R.drawable.abc_cab_background_top_mtrl_alpha,
            R.drawable.abc_text_cursor_material, R.drawable.abc_text_select_handle_left_mtrl,
            R.drawable.abc_text_select_handle_middle_mtrl, R.drawable.abc_text_select_handle_right_mtrl
        )
        listeners = intArrayOf(
            R.drawable.abc_popup_background_mtrl_mult, R.drawable.abc_cab_background_internal_bg,
            R.drawable.abc_menu_hardkey_panel_mtrl_mult
        )
        network = intArrayOf(R.drawable.abc_tab_indicator_material, R.drawable.abc_textfield_search_material)
        pendingRequests = intArrayOf(
            R.drawable.abc_btn_check_material, R.drawable.abc_btn_radio_material,
            R.drawable.abc_btn_check_material_anim, R.drawable.abc_btn_radio_material_anim
        )
    }

    /**
     * Picks the metering surface size and stores it in listeners, stores a MeteringRepeatingConfig
     * in diagnostics, and only then builds the session config. The order matters because
     * createSessionConfig reads both of those fields.
     */
    constructor(
        compat: CameraCharacteristicsCompat,
        manager: DisplayInfoManager,
        network: `Camera2CameraImpl$$ExternalSyntheticLambda1`?
    ) {
        val supportedRepeatingSurfaceSize = SupportedRepeatingSurfaceSize()
        var smallerSize: Size? = null
        pendingRequests = null
        diagnostics = MeteringRepeatingConfig()
        this.network = network
        var outputSizes: Array<Size>? = compat.streamConfigurationMapCompat.getOutputSizes(34)
        val meteringSize: Size
        if (outputSizes != null) {
            // When the quirk is present on the one brand and model named here, sizes that compare
            // below the quirk's minimum preview size are dropped before sorting.
            if (supportedRepeatingSurfaceSize.mQuirk != null
                && "Huawei".equals(Build.BRAND, ignoreCase = true)
                && "mha-l29".equals(Build.MODEL, ignoreCase = true)
            ) {
                val filtered = ArrayList<Size>()
                for (outputSize in outputSizes) {
                    if (SupportedRepeatingSurfaceSize.SIZE_COMPARATOR.compare(
                            outputSize,
                            SupportedRepeatingSurfaceSize.MINI_PREVIEW_SIZE_HUAWEI_MATE_9
                        ) >= 0
                    ) {
                        filtered.add(outputSize)
                    }
                }
                outputSizes = filtered.toTypedArray()
            }
            outputSizes.sortWith(`FontProvider$$ExternalSyntheticLambda0`(1))
            val previewSize = manager.previewSize
            // The target area is the display preview area capped at 307200. For example, a
            // 1920x1080 preview gives 2073600, which is capped to 307200.
            val maxArea = minOf(previewSize.width.toLong() * previewSize.height, 307200L)
            // Take the size with exactly the capped area, else the last smaller one, else the first sorted one
            var selected: Size? = null
            // If the sort is ascending, sizes of 76800, 230400 and 921600 pixels against a 307200
            // cap give: 76800 and 230400 are recorded in turn as smallerSize, and 921600 breaks
            // the loop, so the size with 230400 pixels is selected. If every size is smaller than
            // the cap, nothing is selected and the first sorted size is used.
            for (outputSize in outputSizes) {
                val area = outputSize.width.toLong() * outputSize.height
                if (area == maxArea) {
                    selected = outputSize
                    break
                }
                if (area > maxArea) {
                    // If the very first size already exceeds the cap, nothing smaller exists, so
                    // selected stays null and outputSizes[0] is used.
                    if (smallerSize != null) {
                        selected = smallerSize
                    }
                    break
                }
                smallerSize = outputSize
            }
            meteringSize = selected ?: outputSizes[0]
        } else {
            kotlin.io.e("MeteringRepeating", "Can not get output size list.")
            // With no size list, the stored size is 0x0, and createSessionConfig gives the texture
            // buffer that size.
            meteringSize = Size(0, 0)
        }
        listeners = meteringSize
        kotlin.io.d("MeteringRepeating", "MeteringSession SurfaceTexture size: $listeners")
        unregister = createSessionConfig()
    }

    /**
     * Stores each argument unchanged.
     */
    constructor(
        diagnostics: Handler?,
        unregister: HandlerScheduledExecutorService?,
        register: SequentialExecutor?,
        network: Data.Builder?,
        pendingRequests: Data.Builder?,
        listeners: NetworkListenerCore?
    ) {
        this.register = register
        this.unregister = unregister
        this.diagnostics = diagnostics
        this.listeners = listeners
        this.network = network
        this.pendingRequests = pendingRequests
    }

    /**
     * register keeps the activity. onActivityResult iterates the set in diagnostics, so that set
     * must hold ProcessTextPlugin instances before results arrive.
     */
    constructor(register: FragmentActivity?, lifecycle: Lifecycle?) {
        unregister = HashSet<Any?>()
        diagnostics = HashSet<Any?>()
        listeners = HashSet<Any?>()
        network = HashSet<Any?>()
        HashSet<Any?>()
        pendingRequests = HashSet<Any?>()
        this.register = register
        HiddenLifecycleReference(lifecycle)
    }

    @Suppress("UNCHECKED_CAST")
    fun dispatch(msg: Message) {
        val unregister = unregister as () -> Unit
        val diagnostics = diagnostics as (String, Any?, Int, Long) -> Unit
        val pendingRequests = pendingRequests as ArrayList<(Any?) -> Unit>
        val listeners = listeners as LinkedHashMap<Any, (Any?) -> Unit>
        when (msg) {
            is Message.Start -> try {
                // register runs only on the empty-to-nonempty transition, so several Starts cause
                // one registration. A repeated key overwrites the old callback without registering
                // again.
                if (listeners.isEmpty()) (register as () -> Unit)()
                listeners[msg.key] = msg.listener
                // A new listener is sent the current network at once, if there is one, so it does
                // not have to wait for the next Put.
                network?.let { msg.listener(it) }
                msg.processed.complete(Unit)
            } catch (e: Throwable) {
                // If register itself threw, the key was never stored, remove returns null, and
                // unregister is not called. It is called only when this start's listener was
                // stored and was the only one.
                if (listeners.remove(msg.key) != null && listeners.isEmpty()) {
                    // undo the registration made for this start
                    try {
                        unregister()
                    } catch (ignored: Throwable) {
                    }
                }
                msg.processed.completeExceptionally(e)
            }

            is Message.Stop -> {
                // A Stop with no listeners returns early. A key that is not present changes
                // nothing and never triggers unregister.
                if (listeners.isEmpty()) return
                if (listeners.remove(msg.key) != null && listeners.isEmpty()) {
                    network = null
                    unregister()
                }
            }

            is Message.Put -> {
                val started = `DefaultNetworkListener$core$3`.INSTANCE.invoke()
                network = msg.network
                try {
                    // Each pending request is called once, and its failure is swallowed so the
                    // rest still run. The finally clears the list even if iteration is cut short,
                    // so no request ever sees a second network.
                    for (request in pendingRequests) {
                        try {
                            request(msg.network)
                        } catch (ignored: Throwable) {
                        }
                    }
                } finally {
                    pendingRequests.clear()
                }
                // The loop iterates a snapshot of the map, so a callback that changes listeners
                // cannot break the iteration. notify isolates each callback's failure.
                for ((owner, listener) in listeners.toList()) notify(
                    owner, "Put", msg.network, listener
                )
                // The last argument is the difference between two invoke results of
                // `DefaultNetworkListener$core$3`.INSTANCE taken around the notifications. The
                // listener count is read after the callbacks have run.
                diagnostics(
                    "Put", msg.network, listeners.size,
                    `DefaultNetworkListener$core$3`.INSTANCE.invoke() - started
                )
            }

            is Message.Update -> if (network == msg.network) {
                val started = `DefaultNetworkListener$core$3`.INSTANCE.invoke()
                for ((owner, listener) in listeners.toList()) notify(
                    owner, "Update", msg.network, listener
                )
                diagnostics(
                    "Update", msg.network, listeners.size,
                    `DefaultNetworkListener$core$3`.INSTANCE.invoke() - started
                )
            }

            is Message.Lost -> if (network == msg.network) {
                val started = `DefaultNetworkListener$core$3`.INSTANCE.invoke()
                // network is cleared before the callbacks run, so a Start dispatched later
                // delivers nothing until the next Put.
                network = null
                for ((owner, listener) in listeners.toList()) notify(
                    owner, "Lost", null, listener
                )
                diagnostics(
                    "Lost", msg.network, listeners.size,
                    `DefaultNetworkListener$core$3`.INSTANCE.invoke() - started
                )
            }
        }
    }

    /**
     * The buffer size comes from the size in listeners, and the builder comes from the config in
     * diagnostics, so both must be set before this runs. Each call creates a new surface and
     * replaces register with it.
     */
    fun createSessionConfig(): SessionConfig {
        val surfaceTexture = SurfaceTexture(0)
        val previewSize = listeners as Size
        surfaceTexture.setDefaultBufferSize(previewSize.width, previewSize.height)
        val surface = Surface(surfaceTexture)
        val sessionConfigBuilder = SessionConfig.Builder.createFrom(
            diagnostics as MeteringRepeatingConfig,
            previewSize
        )
        sessionConfigBuilder.mCaptureConfigBuilder.nextProxyIndex = 1
        val repeatingSurface: DeferrableSurface = `SurfaceRequest$2`(surface)
        register = repeatingSurface
        val terminationFuture =
            Futures.nonCancellationPropagating(repeatingSurface.mTerminationFuture)
        // A listener built from the surface and its texture is attached to a view of the surface's
        // termination future that does not pass cancellation on. It runs on the executor returned
        // by Credentials.directExecutor().
        terminationFuture.addListener(
            `Worker$2`(1, terminationFuture, MethodCall(surface, surfaceTexture, 4, false)),
            Credentials.directExecutor()
        )
        sessionConfigBuilder.addSurface(
            register as `SurfaceRequest$2`,
            DynamicRange.SDR,
            -1
        )
        (pendingRequests as SessionConfig.CloseableErrorListener?)?.close()
        // Any previous error listener is closed before a new one takes its place in
        // pendingRequests. Repeated calls therefore leave only the newest one attached to this
        // object and to the returned config.
        val newErrorListener = SessionConfig.CloseableErrorListener(
            `Preview$$ExternalSyntheticLambda2`(1, this)
        )
        pendingRequests = newErrorListener
        sessionConfigBuilder.mErrorListener = newErrorListener

        return sessionConfigBuilder.build()
    }

    /**
     * Sessions are walked in getSessionsInOrder order, and the walk stops at the first one that is
     * identical to current. If current is null or absent, every session is processed.
     */
    fun forceFinishCloseStaleSessions(current: SynchronizedCaptureSessionImpl?) {
        // Release the surfaces held by every session ordered before the current one
        for (session in getSessionsInOrder()) {
            if (session === current) return
            synchronized(session.mLock) {
                // Clearing mHeldDeferrableSurfaces under the session's lock means a second pass
                // over the same session finds null and decrements no use count twice.
                // mRequestMonitor.stop is still called on every pass.
                session.mHeldDeferrableSurfaces?.let { surfaces ->
                    for (surface in surfaces) {
                        surface.decrementUseCount()
                    }
                    session.mHeldDeferrableSurfaces = null
                }
            }
            session.mRequestMonitor.stop()
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun getCaptureSessions(): ArrayList<SynchronizedCaptureSessionImpl> = synchronized(network!!) {
        ArrayList(unregister as LinkedHashSet<SynchronizedCaptureSessionImpl>)
    }

    @Suppress("UNCHECKED_CAST")
    fun getSessionsInOrder(): ArrayList<SynchronizedCaptureSessionImpl> {
        synchronized(network!!) {
            val result = ArrayList<SynchronizedCaptureSessionImpl>()
            result.addAll(getCaptureSessions())
            synchronized(network!!) {
                result.addAll(
                    ArrayList<SynchronizedCaptureSessionImpl>(
                        listeners as LinkedHashSet<SynchronizedCaptureSessionImpl>
                    )
                )
            }
            return result
        }
    }

    /**
     * The branches are tested in order and the first match wins. Exact ids come before the list
     * lookups, and an id matching nothing gives null.
     */
    fun getTintListForDrawableRes(
        context: Context,
        resId: Int,
    ): ColorStateList? = when {
        resId == R.drawable.abc_edit_text_material -> kotlin.getColorStateList(
            context, R.color.abc_tint_edittext
        )

        resId == R.drawable.abc_switch_track_mtrl_alpha -> kotlin.getColorStateList(
            context, R.color.abc_tint_switch_track
        )

        resId == R.drawable.abc_switch_thumb_material -> {
            val thumbColors = ThemeUtils.getThemeAttrColorStateList(
                context,
                R.attr.colorSwitchThumbNormal
            )
            // ColorStateList uses the first state set that matches, so the empty set listed last
            // serves as the fallback for unchecked enabled thumbs.
            ColorStateList(
                arrayOf(
                    ThemeUtils.DISABLED_STATE_SET,
                    ThemeUtils.CHECKED_STATE_SET,
                    ThemeUtils.EMPTY_STATE_SET,
                ),
                if (thumbColors != null && thumbColors.isStateful) {
                    // With a stateful thumb list, its own disabled color is used, with 0 if that
                    // state is not present, and its default color becomes the normal color.
                    // Otherwise all three colors are derived from theme attributes.
                    intArrayOf(
                        thumbColors.getColorForState(ThemeUtils.DISABLED_STATE_SET, 0),
                        ThemeUtils.getThemeAttrColor(context, R.attr.colorControlActivated),
                        thumbColors.defaultColor,
                    )
                } else {
                    intArrayOf(
                        ThemeUtils.getDisabledThemeAttrColor(context, R.attr.colorSwitchThumbNormal),
                        ThemeUtils.getThemeAttrColor(context, R.attr.colorControlActivated),
                        ThemeUtils.getThemeAttrColor(context, R.attr.colorSwitchThumbNormal),
                    )
                }
            )
        }

        resId == R.drawable.abc_btn_default_mtrl_shape -> createButtonColorStateList(
            context,
            ThemeUtils.getThemeAttrColor(context, R.attr.colorButtonNormal)
        )

        // Borderless buttons use a transparent base, so their pressed and focused colors come out
        // as the highlight color alone.
        resId == R.drawable.abc_btn_borderless_material -> createButtonColorStateList(
            context,
            Color.TRANSPARENT
        )

        resId == R.drawable.abc_btn_colored_material -> createButtonColorStateList(
            context,
            ThemeUtils.getThemeAttrColor(context, R.attr.colorAccent)
        )

        resId == R.drawable.abc_spinner_mtrl_am_alpha
                || resId == R.drawable.abc_spinner_textfield_background_material
            -> kotlin.getColorStateList(context, R.color.abc_tint_spinner)

        (unregister as IntArray).arrayContains(resId) -> ThemeUtils.getThemeAttrColorStateList(
            context, R.attr.colorControlNormal
        )

        (network as IntArray).arrayContains(resId) -> kotlin.getColorStateList(
            context, R.color.abc_tint_default
        )

        (pendingRequests as IntArray).arrayContains(resId) -> kotlin.getColorStateList(
            context, R.color.abc_tint_btn_checkable
        )

        resId == R.drawable.abc_seekbar_thumb_material -> kotlin.getColorStateList(
            context, R.color.abc_tint_seek_thumb
        )

        else -> null
    }

    companion object {

        @JvmStatic
        fun notify(owner: Any?, type: String, network: Any?, listener: (Any?) -> Unit) {
            kotlin.runCatching {
                listener.invoke(network)
            }.onFailure { e -> Logs.w("DefaultNetworkListener $type listener $owner threw", e) }
        }


        @JvmStatic
        fun getRatingBarLayerDrawable(
            resourceManager: ResourceManagerInternal,
            context: Context,
            id: Int,
        ): LayerDrawable {
            // idSize is the dimension in pixels, and the layer bitmaps are made square at that
            // size.
            val idSize = context.resources.getDimensionPixelSize(id)
            val starDrawable = resourceManager.getDrawable(context, R.drawable.abc_star_black_48dp)
            val halfStarDrawable =
                resourceManager.getDrawable(context, R.drawable.abc_star_half_black_48dp)

            // background and secondary progress layers share the full star
            val drawables = if (starDrawable !is BitmapDrawable ||
                starDrawable.intrinsicWidth != idSize
                || starDrawable.intrinsicHeight != idSize
            ) {
                // redraw the star into a bitmap of the requested size
                val bitmap = Bitmap.createBitmap(idSize, idSize, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                starDrawable.setBounds(0, 0, idSize, idSize)
                starDrawable.draw(canvas)
                Pair(BitmapDrawable(bitmap), BitmapDrawable(bitmap))
            } else {
                Pair(starDrawable, BitmapDrawable(starDrawable.bitmap))
            }
            val tiledBackground = drawables.first
            val tiledSecondary = drawables.second
            // Only the second drawable of the pair repeats horizontally. The first keeps the
            // default tiling of a new BitmapDrawable.
            tiledSecondary.setTileModeX(Shader.TileMode.REPEAT)

            // the half star forms the progress layer
            val clipProgress = if (halfStarDrawable !is BitmapDrawable ||
                halfStarDrawable.intrinsicWidth != idSize
                || halfStarDrawable.intrinsicHeight != idSize
            ) {
                // redraw the half star into a bitmap of the requested size
                val bitmap = Bitmap.createBitmap(idSize, idSize, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                halfStarDrawable.setBounds(0, 0, idSize, idSize)
                halfStarDrawable.draw(canvas)
                BitmapDrawable(bitmap)
            } else {
                halfStarDrawable
            }

            // Layers are indexed 0, 1 and 2 in array order, and the setId calls below attach the
            // framework ids to those indexes.
            val layerDrawable =
                LayerDrawable(arrayOf<Drawable>(tiledBackground, clipProgress, tiledSecondary))
            layerDrawable.setId(0, android.R.id.background)
            layerDrawable.setId(1, android.R.id.secondaryProgress)
            layerDrawable.setId(2, android.R.id.progress)

            return layerDrawable
        }

        @JvmStatic
        fun IntArray.arrayContains(toTest: Int): Boolean {
            for (value in this) {
                if (value == toTest) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun createButtonColorStateList(
            context: Context,
            baseColor: Int,
        ): ColorStateList {
            // Pressed and focused colors are the theme highlight composited over baseColor. The
            // disabled color ignores baseColor and always comes from colorButtonNormal.
            val highlightColor =
                ThemeUtils.getThemeAttrColor(context, R.attr.colorControlHighlight)
            return ColorStateList(
                arrayOf(
                    ThemeUtils.DISABLED_STATE_SET,
                    ThemeUtils.PRESSED_STATE_SET,
                    ThemeUtils.FOCUSED_STATE_SET,
                    ThemeUtils.EMPTY_STATE_SET,
                ),
                intArrayOf(
                    ThemeUtils.getDisabledThemeAttrColor(context, R.attr.colorButtonNormal),
                    ColorUtils.compositeColors(highlightColor, baseColor),
                    ColorUtils.compositeColors(highlightColor, baseColor),
                    baseColor,
                )
            )
        }


        @JvmStatic
        fun setPorterDuffColorFilter(
            d: Drawable,
            color: Int,
            mode: PorterDuff.Mode?,
        ) {
            val checkedStateSet = DrawableUtils.CHECKED_STATE_SET
            // mutate gives the drawable its own state, so the filter does not spread to other
            // drawables sharing the same resource. A null mode falls back to DEFAULT_MODE.
            d.mutate().colorFilter = AppCompatDrawableManager.getPorterDuffColorFilter(
                color, mode ?: AppCompatDrawableManager.DEFAULT_MODE
            )
        }
    }


    /**
     * Messages are handled one at a time in arrival order, and the loop ends when the channel is
     * closed. A throw from dispatch is handed to Logs.w and the loop continues with
     * the next message.
     */
    suspend fun run(channel: ReceiveChannel<Message>) {

        for (msg in channel) {
            try {
                dispatch(msg)
            } catch (e: Throwable) {
                Logs.w("DefaultNetworkListener dropped a ${msg.javaClass.simpleName} message", e)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Every listener sees the result; it counts as handled if any of them took it.
        val loop = HashSet(diagnostics as HashSet<ProcessTextPlugin>)
        var handled = false
        for (plugin in loop) {
            val requestsByCode = plugin.requestsByCode
            if (!requestsByCode.containsKey(requestCode)) {
                continue
            }
            var result: String? = null
            if (resultCode == Activity.RESULT_OK) {
                // A RESULT_OK with null data throws at the !! here. Any other result code sends
                // null as the result.
                result = data!!.getStringExtra(Intent.EXTRA_PROCESS_TEXT)
            }
            // Removing the pending result before completing it means a later result with the same
            // code finds nothing and skips that plugin.
            val pendingResult = requestsByCode.remove(requestCode)
            pendingResult!!.success(result)
            handled = true
        }
        return handled
    }


}
