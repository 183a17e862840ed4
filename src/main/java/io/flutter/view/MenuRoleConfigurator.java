/*
 * Sets a node's accessibility class name, popup flag, actions and range, using the kind fixed
 * at construction. Ids 0 and 1 make a spinner that can open a popup, 2 makes a progress bar, and
 * any other id makes a seek bar that accepts ACTION_SET_PROGRESS. For the last two, the node's
 * value, minValue and maxValue strings are parsed as floats into a RangeInfo. A missing or
 * unparsable bound becomes an infinity, and an unparsable value turns the whole range into zeros.
 */
package io.flutter.view;

import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;

public final class MenuRoleConfigurator extends BaseRoleConfigurator {
  /**
   * Picks the branch in configureRole, and every value outside 0 to 2 falls to the seek bar.
   */
  public final int kind;

  public MenuRoleConfigurator(int kind) {
    this.kind = kind;
  }

  @Override
  public void configureRole(
      AccessibilityNodeInfo nodeInfo,
      AccessibilityBridge.SemanticsNode semanticsNode) {
    switch (kind) {
      case 0:
        nodeInfo.setClassName("android.widget.Spinner");
        nodeInfo.setCanOpenPopup(true);
        return;
      case 1:
        nodeInfo.setClassName("android.widget.Spinner");
        nodeInfo.setCanOpenPopup(true);
        return;
      case 2:
        nodeInfo.setClassName("android.widget.ProgressBar");
        // With a null value no RangeInfo is set, so the node keeps only its class name.
        String value = semanticsNode.value;
        if (value != null) {
          float min;
          float max;
          float current;
          String minValue = semanticsNode.minValue;
          if (minValue != null) {
            try {
              min = Float.parseFloat(minValue);
            } catch (NumberFormatException e) {
              // An unparsable bound is treated the same as a missing one: open on that side.
              min = Float.NEGATIVE_INFINITY;
            }
          } else {
            min = Float.NEGATIVE_INFINITY;
          }
          String maxValue = semanticsNode.maxValue;
          if (maxValue != null) {
            try {
              max = Float.parseFloat(maxValue);
            } catch (NumberFormatException e) {
              max = Float.POSITIVE_INFINITY;
            }
          } else {
            max = Float.POSITIVE_INFINITY;
          }
          // The percent sign is not stripped here, so a value such as "50%" fails to parse and
          // takes the zero-range branch.
          try {
            current = Float.parseFloat(value);
          } catch (NumberFormatException e) {
            // API 36 and newer get range type 3 instead of type 1, and min, max and current are
            // all 0 in both cases.
            if (Build.VERSION.SDK_INT >= 36) {
              nodeInfo.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(3, 0.0f, 0.0f, 0.0f));
              return;
            } else {
              nodeInfo.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(1, 0.0f, 0.0f, 0.0f));
              return;
            }
          }
          // An infinite bound from above is passed through unchanged.
          nodeInfo.setRangeInfo(
              AccessibilityNodeInfo.RangeInfo.obtain(1, min, max, current));
          return;
        }
        return;
      default:
        nodeInfo.setClassName("android.widget.SeekBar");
        nodeInfo.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS);
        String sliderValue = semanticsNode.value;
        if (sliderValue != null) {
          float sliderMin;
          float sliderMax;
          float progress;
          String sliderMinValue = semanticsNode.minValue;
          if (sliderMinValue != null) {
            try {
              sliderMin = Float.parseFloat(sliderMinValue);
            } catch (NumberFormatException e) {
              sliderMin = Float.NEGATIVE_INFINITY;
            }
          } else {
            sliderMin = Float.NEGATIVE_INFINITY;
          }
          String sliderMaxValue = semanticsNode.maxValue;
          if (sliderMaxValue != null) {
            try {
              sliderMax = Float.parseFloat(sliderMaxValue);
            } catch (NumberFormatException e) {
              sliderMax = Float.POSITIVE_INFINITY;
            }
          } else {
            sliderMax = Float.POSITIVE_INFINITY;
          }
          try {
            // Only a trailing "%" is removed, so "25%" parses as 25, while "%25" throws and ends
            // in the catch below.
            boolean endsWith = sliderValue.endsWith("%");
            float parsed =
                Float.parseFloat(endsWith ? sliderValue.substring(0, sliderValue.length() - 1) : sliderValue);
            // A percentage is mapped onto the range only when both bounds are known.
            if (endsWith
                && sliderMax != Float.POSITIVE_INFINITY
                && sliderMin != Float.NEGATIVE_INFINITY) {
              // Example: with min "0", max "200" and value "25%", parsed is 25 and progress is
              // (200 - 0) * 0.25 + 0 = 50. With max missing, progress stays 25.
              progress = (((sliderMax - sliderMin) * (parsed / 100.0f)) + sliderMin);
            } else {
              progress = parsed;
            }
            nodeInfo.setRangeInfo(
                AccessibilityNodeInfo.RangeInfo.obtain(1, sliderMin, sliderMax, progress));
            return;
          } catch (NumberFormatException e) {
            // Any parse failure of the value ends here, and the bounds parsed above are dropped.
            if (Build.VERSION.SDK_INT >= 36) {
              nodeInfo.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(3, 0.0f, 0.0f, 0.0f));
              return;
            } else {
              nodeInfo.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(1, 0.0f, 0.0f, 0.0f));
              return;
            }
          }
        }
        return;
    }
  }
}
