package syno.javax.jmdns.impl;

/**
 * Package-private, so only classes in this package can implement it.
 */
interface DNSListener {
    /**
     * Notifies the listener of a DNS entry update at the given time.
     *
     * @param cache the DNS cache
     * @param now the current time
     * @param entry the updated entry
     */
    public void updateRecord(DNSCache cache, long now, DNSEntry entry);

}
