/*
 * Stand-in for the Flutter embedding's io.flutter.view.AccessibilityBridge, reduced to the parts of
 * its SemanticsNode that MenuRoleConfigurator reads: the node's value and its bounds, as text.
 */
package io.flutter.view;

public final class AccessibilityBridge {
  static final class SemanticsNode {
    String value;
    String minValue;
    String maxValue;
  }
}
