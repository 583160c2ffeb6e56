/*
 * Holds an ordered list of connection history entries. Each entry records a hostname, an account,
 * and the times the connection was made and ended. The list starts empty and may be swapped out
 * whole through the setter.
 */
package com.zalvono.vpnplus.vos;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryLogVo {

    /**
     * Starts as an empty list, so a fresh object never returns null from the getter.
     */
    private List<HistoryLog> historyLogs = new ArrayList<HistoryLog>();

    public List<HistoryLog> getHistoryLogs() {
        return historyLogs;
    }

    /**
     * Stores the given list itself in place of the current one, so a later change to that list
     * shows through here, and passing null makes the getter return null.
     */
    public void setHistoryLogs(List<HistoryLog> historyLogs) {
        this.historyLogs = historyLogs;
    }

    public static class HistoryLog {

        private String hostname;
        private String account;
        private Date connectedDate;
        private Date disconnectedDate;

        /**
         * Routes every argument through its setter, so a value set by the constructor is stored
         * the same way as one set later.
         */
        public HistoryLog(String hostname, String account, Date connectedDate, Date disconnectedDate) {
            setHostname(hostname);
            setAccount(account);
            setConnectedDate(connectedDate);
            setDisconnectedDate(disconnectedDate);
        }

        public String getHostname() {
            return hostname;
        }

        public void setHostname(String hostname) {
            this.hostname = hostname;
        }

        public String getAccount() {
            return account;
        }

        public void setAccount(String account) {
            this.account = account;
        }

        public Date getConnectedDate() {
            return connectedDate;
        }

        public void setConnectedDate(Date connectedDate) {
            this.connectedDate = connectedDate;
        }

        public Date getDisconnectedDate() {
            return disconnectedDate;
        }

        public void setDisconnectedDate(Date disconnectedDate) {
            this.disconnectedDate = disconnectedDate;
        }
    }
}
