/*
 * Runs a camera scanning screen. onCreate builds the scan with a multi-format decoder, registers
 * the permission launcher and starts the camera, asking for the camera permission first if it is
 * missing. Each decoded frame calls onScanResultCallback, which grows a shared buffer kept under
 * the "qr-scan" key. It stops analysis and finishes once the text is repeated or judged complete.
 * onDestroy releases the scan.
 */
package io.alrinix.flutter

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.camera.view.PreviewView

import com.google.zxing.Result
import com.king.camera.scan.AnalyzeResult
import com.king.camera.scan.BaseCameraScan
import com.king.camera.scan.CameraScan
import com.king.logx.LogX
import com.king.view.viewfinderview.ViewfinderView
import com.king.zxing.DecodeConfig
import com.king.zxing.DecodeFormatManager
import com.king.zxing.analyze.MultiFormatAnalyzer
import com.throneflclash.R

/**
 * A camera activity that scans QR/barcodes with its own `BaseCameraScan`. Payloads split over
 * several codes are accumulated; once the text is complete it is returned in the `SCAN_RESULT`
 * extra with `RESULT_OK` and the activity closes itself.
 */
class AlrinixQrScanActivity : AppCompatActivity(), CameraScan.OnScanResultCallback<Result> {
  var mCameraScan: BaseCameraScan<Result>? = null
  var previewView: PreviewView? = null
  var ivFlashlight: View? = null
  /**
   * Acts as the lock for the accumulation state: its buffers hold the growing StringBuilder, and
   * its lastSeen the last accumulated string, both under "qr-scan".
   */
  val chunks = QrChunks()

  var mRequestPermissionLauncher: ActivityResultLauncher<String>? =
    null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Registered in onCreate because AndroidX requires result launchers to be registered before
    // the activity is started. A denial finishes without setting a result, so the caller receives
    // RESULT_CANCELED.
    mRequestPermissionLauncher =
      registerForActivityResult<String, Boolean>(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
          mCameraScan?.startCamera()
        } else {
          finish()
        }
      }
    setContentView(R.layout.zxl_camera_scan)
    findViewById<ViewfinderView?>(R.id.viewfinderView)
    this.previewView = findViewById<PreviewView>(R.id.previewView)
    ivFlashlight = findViewById<View?>(R.id.ivFlashlight)
    if (ivFlashlight != null) {
      // Tapping the flashlight view toggles the torch.
      ivFlashlight?.setOnClickListener(View.OnClickListener { _: View? ->
        mCameraScan?.let { scan -> scan.enableTorch(!scan.isTorchEnabled) }
      })
    }

    // Attach the QR/barcode decode config directly; the camera scan calls back through
    // `onScanResultCallback`. BaseCameraScan requires an already-inflated preview surface in the
    // constructor.
    mCameraScan = BaseCameraScan(this, this.previewView!!)
    val decodeConfig = DecodeConfig()
    decodeConfig.setHints(DecodeFormatManager.DEFAULT_HINTS).setMultiDecode(true).setAreaRectRatio(0.8f)
    // The analyzer gets the decode settings above and hands its decoded results to
    // onScanResultCallback through the callback set two lines below.
    mCameraScan?.setAnalyzer(MultiFormatAnalyzer(decodeConfig))
    mCameraScan?.bindFlashlightView(ivFlashlight)
    mCameraScan?.setOnScanResultCallback(this)
    // Start the camera only if there is a scan instance.
    if (mCameraScan == null) {
      LogX.w("startCamera failed: mCameraScan is null")
      return
    }
    if (ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.CAMERA
      ) == PackageManager.PERMISSION_GRANTED
    ) {
      // The camera permission is held; start the camera directly.
      mCameraScan?.startCamera()
    } else {
      // Request the camera permission if it is missing.
      LogX.d("Camera permission not granted, requesting permission.")
      mRequestPermissionLauncher?.launch(Manifest.permission.CAMERA)
    }
  }

  override fun onDestroy() {
    // Safe-call, so nothing happens if the scan was never assigned.
    mCameraScan?.release()
    super.onDestroy()
  }

  override fun onScanResultCallback(result: AnalyzeResult<Result>) {
    // Frames with no text return at once, so they neither extend the buffer nor update the
    // last-seen value used for the repeat check.
    val scanText = result.result.text.orEmpty()
    if (scanText.isEmpty()) return
    // Accumulate partial QR payloads across frames, deduplicated and trimmed. Only the chunks
    // buffer is locked; stopping the analysis and finishing the activity run outside it.
    val accumulated: String
    val allChunks: Boolean
    synchronized(chunks) {
      @Suppress("UNCHECKED_CAST")
      val buffers =
        chunks.buffers
      var sb = buffers.get("qr-scan") as java.lang.StringBuilder?
      if (sb == null) {
        sb = java.lang.StringBuilder()
        buffers.put("qr-scan", sb)
      }
      val part = scanText.trim()
      // A part already found anywhere in the buffer is skipped. For example, with buffer "ABCD"
      // the part "BC" adds nothing, while "EF" gives "ABCDEF".
      if (!part.isEmpty() && sb.indexOf(part) < 0) sb.append(part)
      accumulated = sb.toString().trim()
      // The same accumulated text seen twice in a row is treated as complete.
      @Suppress("UNCHECKED_CAST")
      val lastSeen = chunks.lastSeen
      // The first frame finds no stored value, so duplicate is false. For example, frames "AB"
      // then "AB" give the same accumulated "AB" twice, and the second frame is treated as
      // complete.
      val duplicate = accumulated == lastSeen.get("qr-scan")
      lastSeen.put("qr-scan", accumulated)
      allChunks = duplicate || QrChunks.looksComplete(accumulated)
    }
    // Whitespace-only frames leave accumulated empty and can match the previous empty value. This
    // check stops an empty string from being returned.
    if (allChunks && !accumulated.isEmpty()) {
      // The text is complete, so stop analysing and hand it back.
      mCameraScan?.setAnalyzeImage(false)
      setResult(RESULT_OK, Intent().putExtra("SCAN_RESULT", accumulated))
      finish()
    }
    // A partial chunk: keep scanning until the payload completes.
  }
}
