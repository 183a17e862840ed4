/*
 * Holds two raw lists, v4 and v6, which start empty and can be filled by callers.
 */
package io.nekohasekai.sagernet.data.config;

import java.util.ArrayList;

public final class PredefinedDnsEntry {

    public final ArrayList v4 = new ArrayList();

    public final ArrayList v6 = new ArrayList();
}
