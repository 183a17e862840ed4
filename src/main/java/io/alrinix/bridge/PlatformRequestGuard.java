/*
 * Holds shared tools for redaction: a pattern that matches absolute device paths and one
 * LogRedactor instance.
 */
package io.alrinix.bridge;

import kotlin.text.Regex;

import moe.matsuri.nb4a.utils.LogRedactor;

/**
 * Helpers for scrubbing sensitive text, such as absolute device paths.
 */
public abstract class PlatformRequestGuard {
    /** Absolute POSIX paths under well-known device roots, not preceded by a word character or dot. */
    public static final Regex ABSOLUTE_PATH =
            new Regex("(?<![\\w.])/(?:data|storage|sdcard|system|proc|sys|dev|mnt|vendor|product|apex|odm|oem|run)(?:/[^\\s\"'<>:;,)]*)+");
    /**
     * Built once at class load and shared by every caller.
     */
    public static final LogRedactor redactor = new LogRedactor(true);
}
