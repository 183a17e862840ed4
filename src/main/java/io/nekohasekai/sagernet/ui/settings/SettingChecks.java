/*
 * Exposes one shared list holding the two lowercase scheme strings http and https.
 */
package io.nekohasekai.sagernet.ui.settings;

import java.util.List;

import kotlin.collections.CollectionsKt__CollectionsKt;

public abstract class SettingChecks {
   public static final List HTTP = CollectionsKt__CollectionsKt.listOf(new String[]{"http", "https"});
}
