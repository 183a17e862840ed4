/*
 * Tests the QR scan screen with its camera replaced by pictures: with the camera granted the screen
 * starts the camera (CameraX finds camera2's provider in the manifest); the screen opens (no camera
 * permission yet, so it asks instead of starting the camera), and each "frame" is a QR image made
 * here and decoded by ZXing, handed to onScanResultCallback as the analyzer would. A payload split
 * over two codes is joined, and the screen returns it as SCAN_RESULT once the text is whole.
 */
package io.alrinix.flutter

import android.app.Activity
import android.app.Application
import android.graphics.ImageFormat
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeWriter
import com.king.camera.scan.AnalyzeResult
import com.king.camera.scan.FrameMetadata
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class QrScanActivityTest {
    /** One camera frame showing a QR code of [text], decoded as the scan's analyzer decodes. */
    private fun frame(text: String): AnalyzeResult<Result> {
        val size = 240
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val luma = ByteArray(size * size) { i -> if (matrix[i % size, i / size]) 0 else -1 }
        val source = PlanarYUVLuminanceSource(luma, size, size, 0, 0, size, size, false)
        val decoded = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)))
        return AnalyzeResult(luma, ImageFormat.YUV_420_888, FrameMetadata(size, size, 0), decoded)
    }

    @Test
    fun withTheCameraGrantedTheScreenStartsTheCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(AlrinixQrScanActivity::class.java).setup().get()
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun joinsSplitCodesAndReturnsTheWholeLink() {
        val activity = Robolectric.buildActivity(AlrinixQrScanActivity::class.java).setup().get()
        assertEquals(
            android.Manifest.permission.CAMERA,
            shadowOf(activity).lastRequestedPermission?.requestedPermissions?.single(),
        )

        activity.onScanResultCallback(frame("ss://YWVzOnB3@host.example:8388"))
        assertFalse("a cut link is not complete", activity.isFinishing)
        activity.onScanResultCallback(frame("?plugin=none#Tokyo"))

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(
            "ss://YWVzOnB3@host.example:8388?plugin=none#Tokyo",
            shadowOf(activity).resultIntent.getStringExtra("SCAN_RESULT"),
        )
    }
}
