/*
 * Stand-in for the maker's library interface
 * com.zalvono.sylib.sycertificatemanager.CertificateSyncListener (not served by any registry).
 */
package com.zalvono.sylib.sycertificatemanager;

public interface CertificateSyncListener {
    void onSyncComplete();
}
