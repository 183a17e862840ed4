/*
 * Stand-in for com.king.view.viewfinderview.ViewfinderView, the scan overlay that zxing-lite 3.2.0's layout
 * zxl_camera_scan names and that no registry serves here. Its callers only inflate it and hold it
 * (AlrinixQrScanActivity, BarcodeCameraScanActivity look it up by id and call nothing on it), so it is a
 * plain View with the constructor the layout inflater uses; the layout sets none of its attributes.
 */
package com.king.view.viewfinderview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ViewfinderView extends View {
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
