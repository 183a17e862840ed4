/*
 * Groups one layout's title, scrollable message, progress indicator with its text, and positive,
 * neutral and negative buttons into final fields. The constructor fills them once, so callers can
 * reach each view directly without repeated lookups.
 */
package io.nekohasekai.sagernet.databinding;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.google.android.material.progressindicator.LinearProgressIndicator;

public final class LayoutUpdateBinding {
    public final TextView message;
    public final NestedScrollView messageScroll;
    public final Button negative;
    public final Button neutral;
    public final Button positive;
    public final LinearProgressIndicator progress;
    public final TextView progressText;
    public final TextView title;

    /**
     * The root LinearLayout is accepted but not stored in any field, so callers that need it must
     * keep their own reference.
     */
    public LayoutUpdateBinding(LinearLayout rootView, TextView message, NestedScrollView messageScroll, Button negative, Button neutral, Button positive, LinearProgressIndicator progress, TextView progressText, TextView title) {
        this.message = message;
        this.messageScroll = messageScroll;
        this.negative = negative;
        this.neutral = neutral;
        this.positive = positive;
        this.progress = progress;
        this.progressText = progressText;
        this.title = title;
    }

}
