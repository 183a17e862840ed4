/*
 * Holds one shared regex that matches a run of one or more whitespace characters.
 */
package io.nekohasekai.sagernet.data.config;

import kotlin.text.Regex;

public abstract class PredefinedDns {

    public static final Regex WHITESPACE = new Regex("\\s+");
}
