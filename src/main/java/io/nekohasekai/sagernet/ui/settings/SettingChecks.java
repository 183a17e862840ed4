/*
 * Exposes one shared list holding the two lowercase scheme strings http and https.
 */
package io.nekohasekai.sagernet.ui.settings;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class SettingChecks {
   public static final List<String> HTTP = CollectionsKt.listOf(new String[]{"http", "https"});
}
