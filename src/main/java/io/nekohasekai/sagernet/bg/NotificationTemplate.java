/*
 * Matches placeholders like "{name}", capturing only the ASCII letters between the braces.
 */
package io.nekohasekai.sagernet.bg;

import kotlin.text.Regex;

public abstract class NotificationTemplate {
    public static final Regex PLACEHOLDER = new Regex("\\{([A-Za-z]+)\\}");
}
