/*
 * Callback interface that receives the key of a changed preference entry.
 */
package io.nekohasekai.sagernet.database.preference;

public interface OnPreferenceDataStoreChangeListener {
    void onPreferenceDataStoreChanged(String key);
}
