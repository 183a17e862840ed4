/*
 * Holds one shared regex for an optionally signed decimal integer, such as -42.
 */
package io.nekohasekai.sagernet.document.json;

import kotlin.text.Regex;

public abstract class QtStrings {
    public static final Regex INTEGER = new Regex("[+-]?[0-9]+");
}
