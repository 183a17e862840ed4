/*
 * Runs one of several deferred tasks, picked by an integer tag (0 to 15, with any other tag
 * falling to a last branch), on three untyped captured arguments. This lets one Runnable type be
 * posted to executors and handlers for camera control, surface processing, preview surfaces,
 * fragment animation and channel replies. Each branch casts the arguments to the types it needs,
 * so the creator must pair each tag with arguments of matching types in matching order, or the
 * cast fails at run time. Tags 0 and 15 run a call, wrap its outcome in a Result and post a new
 * instance, which the fallback branch turns into a success or error reply. Tag 2 replaces any
 * focus-metering run in progress with a new one.
 */
package io.alrinix.bridge

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.MeteringRectangle
import android.os.Handler
import android.util.ArrayMap
import android.util.Log
import android.util.Rational
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import androidx.camera.camera2.impl.Camera2ImplConfig
import androidx.camera.camera2.internal.Camera2CameraControlImpl
import androidx.camera.camera2.internal.CameraBurstCaptureCallback
import androidx.camera.camera2.internal.FocusMeteringControl
import androidx.camera.camera2.internal.`FocusMeteringControl$1`
import androidx.camera.camera2.internal.`FocusMeteringControl$$ExternalSyntheticLambda1`
import androidx.camera.camera2.internal.`FocusMeteringControl$$ExternalSyntheticLambda2`
import androidx.camera.camera2.internal.ZoomControl
import androidx.camera.camera2.internal.compat.CameraCaptureSessionCompat.StateCallbackExecutorWrapper
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.DynamicRange
import androidx.camera.core.FocusMeteringResult
import androidx.camera.core.MeteringPoint
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.UseCase
import androidx.camera.core.impl.AbstractCameraPresenceSource.ObserverWrapper
import androidx.camera.core.impl.CameraCaptureCallback
import androidx.camera.core.impl.CameraInfoInternal
import androidx.camera.core.impl.Config.OptionPriority
import androidx.camera.core.impl.MutableOptionsBundle
import androidx.camera.core.impl.OptionsBundle
import androidx.camera.core.internal.AutoValue_ImmutableZoomState
import androidx.camera.core.processing.DefaultSurfaceProcessor
import androidx.camera.core.processing.SurfaceEdge
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor
import androidx.camera.view.`PreviewView$1$$ExternalSyntheticLambda2`
import androidx.camera.view.SurfaceViewImplementation
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import androidx.fragment.app.DefaultSpecialEffectsController.AnimationEffect
import androidx.fragment.app.SpecialEffectsController.FragmentStateManagerOperation
import androidx.lifecycle.Observer
import androidx.room.RoomOpenHelper.ValidationResult
import com.google.common.util.concurrent.ListenableFuture
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.systemchannels.`RestorationChannel$1`
import io.flutter.view.VsyncWaiter
import java.util.Collections
import java.util.ArrayList
import java.util.HashSet
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlin.Result
import kotlin.io.d
import okhttp3.`Handshake$Companion$$ExternalSyntheticLambda0`
import okhttp3.internal.connection.RouteSelector

/**
 * Runnable that performs one of several deferred tasks, selected by [classId], on its three captured arguments.
 */
class SecureChannelLambda1(

    private val arg0: Any?,

    private val arg1: Any?,

    private val arg2: Any?,

    private val classId: Int
) : Runnable {

    /**
     * Fixes the tag at 9. On run, the processor's GL renderer is initialised for the range and the
     * completer receives the outcome.
     */
    constructor(processor: DefaultSurfaceProcessor, range: DynamicRange, completer: Completer<Void>) :
        this(processor, range, completer, 9)

    /**
     * Same as the tag 9 constructor, but for the dual processor, with tag 11.
     */
    constructor(processor: DualSurfaceProcessor, range: DynamicRange, completer: Completer<Void>) :
        this(processor, range, completer, 11)

    /**
     * Every branch returns right after its work. Any tag other than 0 to 15 goes to the last
     * branch, which expects a Result in arg0 and a reply object in arg1.
     */
    override fun run() {
        when (classId) {
            0 -> {
                val injector = arg0 as FlutterInjector
                val o = arg1 as `RestorationChannel$1`
                val seal = arg2 as SecureCall.Seal
                val lambda = `Handshake$Companion$$ExternalSyntheticLambda0`(3, seal)
                // Any Throwable is caught, not only exceptions, so a reply is always posted. The
                // reply itself runs on the Handler stored in flutterJniFactory, not on the current
                // thread. Its error code is "seal_failed".
                val result: Result<Any?> = try {
                    Result.success(lambda.invoke())
                } catch (throwable: Throwable) {
                    Result.failure(throwable)
                }
                (injector.flutterJniFactory as Handler).post(SecureChannelLambda1(result, o, "seal_failed", 16))
                return
            }
            1 -> {
                val impl = arg0 as Camera2CameraControlImpl
                val executor = arg1 as Executor
                val callback = arg2 as CameraCaptureCallback
                // The callback is stored in two places. The HashSet holds it at most once, and the
                // ArrayMap maps it to its executor, so registering the same callback again
                // replaces its executor.
                val mCameraCaptureCallbackSet = impl.mCameraCaptureCallbackSet
                (mCameraCaptureCallbackSet.`val$completer` as HashSet<Any?>).add(callback)
                (mCameraCaptureCallbackSet.`val$cameraInfo` as ArrayMap<Any?, Any?>).put(callback, executor)
                return
            }
            2 -> {
                val control = arg0 as FocusMeteringControl
                val completer1 = arg1 as Completer<FocusMeteringResult>
                val waiter = arg2 as VsyncWaiter
                // An inactive control fails the completer at once, and no timers, listeners or
                // rectangles are touched.
                if (!control.mIsActive) {
                    completer1.setException(ImageCaptureException("Camera is not active."))
                } else {
                    var mPreviewAspectRatio: Rational
                    val cropSensorRegion = control.mCameraControl.mZoomControl.mZoomImpl.cropSensorRegion
                    // Without a stored preview ratio, the ratio is the crop region's own width
                    // over height, e.g. 4000x3000 gives 4/3.
                    if (control.mPreviewAspectRatio != null) {
                        mPreviewAspectRatio = control.mPreviewAspectRatio!!
                    } else {
                        val cropSensorRegion2 = control.mCameraControl.mZoomControl.mZoomImpl.cropSensorRegion
                        mPreviewAspectRatio = Rational(cropSensorRegion2.width(), cropSensorRegion2.height())
                    }
                    // The waiter's three lists supply AF, AE and AWB points in that order. Each
                    // list is turned into rectangles limited by the camera's maximum region count
                    // for that mode, and a missing characteristic counts as 0.
                    val flutterJNI = waiter.flutterJNI as List<MeteringPoint>
                    val integer = control.mCameraControl.mCameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) as Int?

                    val meteringRectangles: List<MeteringRectangle> = control.getMeteringRectangles(flutterJNI, if (integer == null) 0 else integer.toInt(), mPreviewAspectRatio, cropSensorRegion, 1)
                    val frameCallback = waiter.frameCallback as List<MeteringPoint>
                    val integer2 = control.mCameraControl.mCameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) as Int?

                    val numAeSupported =if (integer2 == null) 0 else integer2.toInt()
                    val meteringRectangles2: List<MeteringRectangle> = control.getMeteringRectangles(
                        frameCallback,
                        numAeSupported,
                        mPreviewAspectRatio,
                        cropSensorRegion,
                        2
                    )
                    val asyncWaitForVsyncDelegate = waiter.asyncWaitForVsyncDelegate as List<MeteringPoint>
                    val integer3 = control.mCameraControl.mCameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB) as Int?


                    val meteringRectangles3: List<MeteringRectangle> = control.getMeteringRectangles(
                        asyncWaitForVsyncDelegate,
                        if (integer3 == null) 0 else integer3.toInt(),
                        mPreviewAspectRatio,
                        cropSensorRegion,
                        4
                    )
                    // The run is refused only when all three lists came back empty. One supported
                    // mode is enough to go on.
                    if (meteringRectangles.isEmpty() && meteringRectangles2.isEmpty() && meteringRectangles3.isEmpty()) {
                        completer1.setException(IllegalArgumentException("None of the specified AF/AE/AWB MeteringPoints is supported on this camera."))
                    } else {
                        val mCameraControl = control.mCameraControl
                        // The old focus listener is taken out of the session callback set, so
                        // results of the earlier run stop reaching it.
                        val mSessionListenerForFocus = control.mSessionListenerForFocus
                        (mCameraControl.mSessionCallback.mCallbackMap as HashSet<Any?>).remove(mSessionListenerForFocus)
                        val mRunningActionCompleter = control.mRunningActionCompleter
                        // A run still pending is failed with a cancellation message before its
                        // completer is replaced, so its caller is not left waiting.
                        if (mRunningActionCompleter != null) {
                            mRunningActionCompleter.setException(ImageCaptureException("Cancelled by another startFocusAndMetering()"))
                            control.mRunningActionCompleter = null
                        }
                        (control.mCameraControl.mSessionCallback.mCallbackMap as HashSet<Any?>).remove(null)
                        // Cancelling with interruption and then clearing the field stops a stale
                        // auto-cancel from acting on the new run.
                        val mAutoCancelHandle = control.mAutoCancelHandle
                        if (mAutoCancelHandle != null) {
                            mAutoCancelHandle.cancel(true)
                            control.mAutoCancelHandle = null
                        }
                        // The new completer is stored before any timer is scheduled, so the
                        // scheduled tasks below find it in place.
                        control.mRunningActionCompleter = completer1
                        val fromList = meteringRectangles.toTypedArray()
                        val fromList2 = meteringRectangles2.toTypedArray()
                        val fromList3 = meteringRectangles3.toTypedArray()
                        val mScheduler = control.mScheduler
                        val mCameraControl2 = control.mCameraControl
                        val mSessionListenerForFocus2 = control.mSessionListenerForFocus
                        (mCameraControl2.mSessionCallback.mCallbackMap as HashSet<Any?>).remove(mSessionListenerForFocus2)
                        val mAutoCancelHandle2 = control.mAutoCancelHandle
                        if (mAutoCancelHandle2 != null) {
                            mAutoCancelHandle2.cancel(true)
                            control.mAutoCancelHandle = null
                        }
                        // Both the AF timeout and the auto-cancel handle are cleared before the
                        // new rectangles are stored.
                        val mAutoFocusTimeoutHandle = control.mAutoFocusTimeoutHandle
                        if (mAutoFocusTimeoutHandle != null) {
                            mAutoFocusTimeoutHandle.cancel(true)
                            control.mAutoFocusTimeoutHandle = null
                        }
                        // The rectangles are assigned before either branch below calls
                        // updateSessionConfigSynchronous.
                        control.mAfRects = fromList
                        control.mAeRects = fromList2
                        control.mAwbRects = fromList3
                        val updateSessionConfigSynchronous: Long
                        // With at least one AF rectangle, focus enters auto mode and is marked
                        // incomplete. With none, it is marked complete at once and no trigger
                        // request is sent.
                        if (fromList.size > 0) {
                            control.mIsInAfAutoMode = true
                            control.mIsAutoFocusCompleted = false
                            // The returned value is passed to the result listener created below.
                            updateSessionConfigSynchronous = mCameraControl2.updateSessionConfigSynchronous()
                            // The trigger request is built only while the control is active. It
                            // uses the control's template, AF trigger value 1 and, at required
                            // priority, the AE mode that getSupportedAeMode returns for 1.
                            if (control.mIsActive) {
                                val selector = RouteSelector()
                                selector.nextProxyIndex = control.mTemplate
                                selector.fastFallback = true
                                val bundle = MutableOptionsBundle.create()
                                bundle.insertOption(
                                    Camera2ImplConfig.createCaptureRequestOption(
                                        CaptureRequest.CONTROL_AF_TRIGGER
                                    ), 1
                                )
                                bundle.insertOption(
                                    Camera2ImplConfig.createCaptureRequestOption(
                                        CaptureRequest.CONTROL_AE_MODE
                                    ), OptionPriority.HIGH_PRIORITY_REQUIRED, Camera2CameraControlImpl.getSupportedAeMode(
                                        control.mCameraControl.mCameraCharacteristics, 1
                                    )
                                )
                                selector.addImplementationOptions(
                                    Camera2ImplConfig(
                                        12,
                                        OptionsBundle.from(bundle)
                                    )
                                )
                                // The capture callback is attached to the request before it is
                                // built and submitted as a single-item list.
                                selector.addCameraCaptureCallback(`FocusMeteringControl$1`())
                                control.mCameraControl.submitCaptureRequestsInternal(Collections.singletonList(selector.build()))
                            }
                        } else {
                            control.mIsInAfAutoMode = false
                            control.mIsAutoFocusCompleted = true
                            updateSessionConfigSynchronous = mCameraControl2.updateSessionConfigSynchronous()
                        }
                        // The AF state is reset to 0 before the new listener is attached.
                        control.mCurrentAfState = 0
                        // z2 is true only when getSupportedAfMode(1) returns 1. The listener
                        // receives it together with the session-update value.
                        var z2 = mCameraControl2.getSupportedAfMode(1) == 1
                        val sessionListener = `FocusMeteringControl$$ExternalSyntheticLambda1`(control, z2, updateSessionConfigSynchronous)
                        control.mSessionListenerForFocus = sessionListener
                        mCameraControl2.addCaptureResultListener(sessionListener)
                        // The counter is incremented and its new value is captured by both
                        // scheduled tasks, so tasks from an earlier run hold a smaller number than
                        // mFocusTimeoutCounter.
                        val l = control.mFocusTimeoutCounter + 1
                        control.mFocusTimeoutCounter = l
                        val lambda = `FocusMeteringControl$$ExternalSyntheticLambda2`(control, l, 0)
                        val timeUnit = TimeUnit.MILLISECONDS
                        // The AF timeout is always 5000 ms, whatever the waiter holds.
                        control.mAutoFocusTimeoutHandle = mScheduler.schedule(lambda, 5000L, timeUnit)
                        // refreshPeriodNanos is passed as a millisecond count, e.g. 3000 cancels
                        // after three seconds. A value of 0 or less schedules no auto-cancel.
                        val refreshPeriodNanos = waiter.refreshPeriodNanos
                        if (refreshPeriodNanos > 0L) {
                            control.mAutoCancelHandle = mScheduler.schedule(
                                `FocusMeteringControl$$ExternalSyntheticLambda2`(control, l, 1),
                                refreshPeriodNanos,
                                timeUnit
                            )
                        }
                    }
                }
                return
            }
            3 -> {
                val control = arg0 as ZoomControl
                val completer1 = arg1 as Completer<Void>
                val state = arg2 as AutoValue_ImmutableZoomState
                // When the control is inactive, the ratio is reset to 1.0 and a snapshot is taken
                // under the zoom state's lock. The snapshot is published outside the lock, and
                // then the completer fails.
                if (!control.mIsActive) {
                    val state1 = synchronized(control.mCurrentZoomState) {
                        control.mCurrentZoomState.zoomRatio = 1.0f
                        AutoValue_ImmutableZoomState.create(control.mCurrentZoomState)
                    }
                    control.updateLiveData(state1)
                    completer1.setException(ImageCaptureException("Camera is not active."))
                } else {
                    // When the control is active, the completer is handed to mZoomImpl along with
                    // the new ratio instead of being completed here. The session config is then
                    // refreshed.
                    control.mZoomImpl.setZoomRatio(state.zoomRatio, completer1)
                    control.mCamera2CameraControlImpl.updateSessionConfigSynchronous()
                }
                return
            }
            4 -> {
                val wrapper = arg0 as StateCallbackExecutorWrapper
                val session = arg1 as CameraCaptureSession
                val surface = arg2 as Surface
                // Forwards onSurfacePrepared to the wrapped callback on whatever thread runs this
                // task.
                wrapper.mWrappedCallback.onSurfacePrepared(session, surface)
                return
            }
            5 -> {
                val validationResult = arg0 as ValidationResult
                val callback = arg1 as CameraBurstCaptureCallback
                val future = arg2 as ListenableFuture<*>
                // After logging, the finished future is removed from the list. Removing a future
                // that is not in it leaves the list unchanged.
                Log.d("RequestMonitor", "RequestListener $callback done $validationResult")
                (validationResult.expectedFoundMsg as MutableList<Any>).remove(future)
                return
            }
            6 -> {
                val th = arg0 as Throwable?

                val observer = arg1 as ObserverWrapper
                val list = arg2 as List<Any>

                // A non-null throwable wins: the observer then gets onError and never the list.
                if (th != null) {
                    observer.mObserver.onError(th)
                } else {
                    observer.mObserver.onNewData(list)
                }
                return
            }
            7 -> {
                val arrayList = arg0 as ArrayList<Any>

                val liveData = arg1 as Observer<Any>
                val str = arg2 as String
                // A linear search takes the first camera whose id equals str. If none matches, no
                // observer is removed. An IllegalArgumentException raised here is swallowed; other
                // exceptions propagate.
                try {
                    var result: Any? = null
                    val iterator = arrayList.iterator()
                    while (iterator.hasNext()) {
                        val candidate = iterator.next()
                        if ((candidate as CameraInfoInternal).cameraId == str) {
                            result = candidate
                            break
                        }
                    }
                    val cameraInfoInternal = result as CameraInfoInternal?
                    cameraInfoInternal?.cameraState?.removeObserver(liveData)
                } catch (ignored: IllegalArgumentException) {
                }
                return
            }
            8 -> {
                val defaultSurfaceProcessor = arg0 as DefaultSurfaceProcessor
                val runnable = arg1 as Runnable
                val runnable2 = arg2 as Runnable
                // mIsReleased is read when the task runs: arg1 runs if the processor is already
                // released, and arg2 otherwise.
                if (defaultSurfaceProcessor.mIsReleased) {
                    runnable.run()
                } else {
                    runnable2.run()
                }
                return
            }
            9 -> {
                val defaultSurfaceProcessor = arg0 as DefaultSurfaceProcessor
                val dynamicRange = arg1 as DynamicRange

                val completer = arg2 as Completer<Void>
                // Only a RuntimeException reaches the completer. Any other Throwable propagates
                // out of run.
                try {
                    defaultSurfaceProcessor.mGlRenderer.init(dynamicRange)
                    completer.set(null)
                } catch (e: RuntimeException) {
                    completer.setException(e)
                }
                return
            }
            10 -> {
                val injector = arg0 as FlutterInjector
                val surfaceEdge = arg1 as SurfaceEdge
                val entry = arg2 as Map.Entry<UseCase, Surface>
                // Hands the edge and one use-case-to-surface entry to the injector.
                injector.createAndSendSurfaceOutput(surfaceEdge, entry)
                return
            }
            11 -> {
                val dualSurfaceProcessor = arg0 as DualSurfaceProcessor
                val dynamicRange = arg1 as DynamicRange

                val completer = arg2 as Completer<Void>
                // Same as tag 9, for the dual processor's renderer.
                try {
                    dualSurfaceProcessor.mGlRenderer.init(dynamicRange)
                    completer.set(null)
                } catch (e: RuntimeException) {
                    completer.setException(e)
                }
                return
            }
            12 -> {
                val dualSurfaceProcessor = arg0 as DualSurfaceProcessor
                val runnable = arg1 as Runnable
                val runnable2 = arg2 as Runnable
                // Same as tag 8: arg1 runs after release, and arg2 otherwise.
                if (dualSurfaceProcessor.mIsReleased) {
                    runnable.run()
                } else {
                    runnable2.run()
                }
                return
            }
            13 -> {
                val surfaceViewImplementation = arg0 as SurfaceViewImplementation
                val surfaceRequest = arg1 as SurfaceRequest
                val lambda = arg2 as `PreviewView$1$$ExternalSyntheticLambda2`
                val mSurfaceRequestCallback = surfaceViewImplementation.mSurfaceRequestCallback
                // Any earlier request is cancelled first. If an invalidate is pending, the flag is
                // cleared, this request is told no surface will come, and its recreation completer
                // is set.
                mSurfaceRequestCallback.cancelPreviousRequest()
                if (mSurfaceRequestCallback.mNeedToInvalidate) {
                    mSurfaceRequestCallback.mNeedToInvalidate = false
                    surfaceRequest.willNotProvideSurface()
                    surfaceRequest.mSurfaceRecreationCompleter.set(null)
                } else {
                    // Otherwise the request, listener and target size are stored, and the provided
                    // flag is reset. If tryToComplete cannot finish now, the holder is fixed to
                    // the request's resolution, e.g. 1920x1080, so a matching surface is created.
                    mSurfaceRequestCallback.mSurfaceRequest = surfaceRequest
                    mSurfaceRequestCallback.mOnSurfaceNotInUseListener = lambda
                    val mResolution = surfaceRequest.mResolution
                    mSurfaceRequestCallback.mTargetSize = mResolution
                    mSurfaceRequestCallback.mWasSurfaceProvided = false
                    if (!mSurfaceRequestCallback.tryToComplete()) {
                        d("SurfaceViewImpl", "Wait for new Surface creation.")
                        mSurfaceRequestCallback.`this$0`.mSurfaceView.holder.setFixedSize(
                            mResolution.width,
                            mResolution.height
                        )
                    }
                }
                return
            }
            14 -> {
                val viewGroup = arg0 as ViewGroup
                val view = arg1 as View
                val animationEffect = arg2 as AnimationEffect

                // The view transition ends before the effect is reported complete to the
                // operation.
                viewGroup.endViewTransition(view)
                (animationEffect.animationInfo.map as FragmentStateManagerOperation).completeEffect(animationEffect)
                return
            }
            15 -> {
                val injector = arg0 as FlutterInjector
                val o = arg1 as `RestorationChannel$1`
                val open = arg2 as SecureCall.Open
                val lambda = `Handshake$Companion$$ExternalSyntheticLambda0`(2, open)

                // Same as tag 0, with "open_failed" as the error code.
                val result: Result<Any?> = try {
                    Result.success(lambda.invoke())
                } catch (throwable:Throwable) {
                    Result.failure(throwable)
                }
                (injector.flutterJniFactory as Handler).post(SecureChannelLambda1(result, o, "open_failed", 16))
                return
            }
            else -> {
                val o = arg0
                val o2 = arg1 as `RestorationChannel$1`
                val s = arg2 as String

                // Unwraps the Result posted by tags 0 and 15. On failure, arg2 is the code and the
                // exception's simple class name is the message, with no details, e.g.
                // error("seal_failed", "IOException", null). The exception's own message is
                // dropped.
                val result = o as Result<Any?>
                val error = result.exceptionOrNull()
                if (error == null) {
                    o2.success(result.getOrNull())
                } else {
                    o2.error(s, error.javaClass.simpleName, null)
                }
                return
            }
        }
    }
}
