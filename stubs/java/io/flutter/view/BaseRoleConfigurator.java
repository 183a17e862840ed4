/*
 * Stand-in for the Flutter embedding's io.flutter.view.BaseRoleConfigurator: sets up the
 * accessibility node of one semantics node by its role; MenuRoleConfigurator is one of these.
 */
package io.flutter.view;

import android.view.accessibility.AccessibilityNodeInfo;

public abstract class BaseRoleConfigurator {
  public abstract void configureRole(
      AccessibilityNodeInfo nodeInfo, AccessibilityBridge.SemanticsNode semanticsNode);
}
