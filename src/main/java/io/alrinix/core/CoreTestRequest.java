/*
 * Mutable parameter holder whose constructor sets every String field to an empty string and
 * creates both lists, so no reference field starts null; int fields start at zero and booleans at
 * false.
 */
package io.alrinix.core;

import java.util.ArrayList;

public final class CoreTestRequest {
    public String coreConfig;
    public String url;
    public int timeoutMs;
    public boolean useDefaultOutbound;
    /**
     * Only the reference is final; callers add tags to the list in place.
     */
    public final ArrayList outboundTags;
    public final ArrayList vpnEndpointTags;
    public int maxConcurrency;
    public int countryConcurrency;
    public boolean simpleDownload;
    public String simpleDownloadAddr;
    public String ipProvider;
    public boolean testCurrent;
    public boolean testDownload;
    public boolean testUpload;
    public boolean onlyCountry;

    public CoreTestRequest() {
        this.coreConfig = "";
        this.url = "";
        this.simpleDownloadAddr = "";
        this.ipProvider = "";
        this.outboundTags = new ArrayList();
        this.vpnEndpointTags = new ArrayList();
    }
}
