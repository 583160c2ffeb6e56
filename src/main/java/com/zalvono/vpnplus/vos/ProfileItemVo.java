/*
 * Keeps the list of saved login profiles and puts it in newest-first order by timestamp. Each
 * ProfileItem holds a password that is encrypted through the KeyStoreHelper default singleton when
 * set and decrypted when read. A profile built without remember-me keeps an empty password, and a
 * profile that is switched off later loses its password.
 */
package com.zalvono.vpnplus.vos;

import android.text.TextUtils;

import com.zalvono.sylib.security.KeyStoreHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The saved profiles, stored by ProfileManager as JSON.
 */
public class ProfileItemVo {

    private List<ProfileItem> data = new ArrayList<>();

    public List<ProfileItem> getData() {
        return data;
    }

    /**
     * Newest first, so the latest profile is at index 0.
     */
    public void sort() {
        // The comparison is reversed, b before a, so the order is descending: timestamps 2 and 1
        // sort as [2, 1]. Long.compare avoids the overflow that subtracting two longs could give.
        Collections.sort(data, (a, b) -> Long.compare(b.getTimeStamp(), a.getTimeStamp()));
    }

    public static class ProfileItem {

        private String address;
        private String account;
        /**
         * Encrypted by the key store; empty unless remember-me is on.
         */
        private String password;
        private boolean isRememberMe;
        private boolean isAutoReconnect;
        private long timeStamp;

        public ProfileItem(String address, String account, String password, boolean isRememberMe, boolean isAutoReconnect) {
            this.address = address;
            this.account = account;
            this.isRememberMe = isRememberMe;
            this.isAutoReconnect = isAutoReconnect;
            // When remember-me is off the password is passed as null, and setPassword stores ""
            // for it. So getPassword later returns "" without calling the key store.
            setPassword(isRememberMe ? password : null);
            // Creation time is the sort key; setTimeStamp can overwrite it, and the tests do so to
            // fix the order.
            this.timeStamp = System.currentTimeMillis();
        }

        /**
         * Only address and account decide whether two items are the same record; password, flags
         * and timestamp are ignored. TextUtils.equals treats two nulls as equal.
         */
        public boolean sameRecord(ProfileItem other) {
            return other != null && TextUtils.equals(address, other.address) && TextUtils.equals(account, other.account);
        }

        public String getAddress() {
            return address;
        }

        public String getAccount() {
            return account;
        }

        /**
         * Text stored before passwords were encrypted does not decrypt and is given as it is.
         */
        public String getPassword() {
            // An empty stored value short-circuits, so the key store is not asked to decrypt "".
            if (TextUtils.isEmpty(password)) {
                return "";
            }
            try {
                return KeyStoreHelper.getDefaultSingleton().decrypt(password);
            } catch (Exception e) {
                return password;
            }
        }

        public void setPassword(String password) {
            // Null and empty input both store "", which getPassword reads back as "".
            this.password = TextUtils.isEmpty(password) ? "" : KeyStoreHelper.getDefaultSingleton().encrypt(password);
        }

        public boolean isRememberMe() {
            return isRememberMe;
        }

        /**
         * A profile that is not remembered keeps no password.
         */
        public void setRememberMe(boolean rememberMe) {
            isRememberMe = rememberMe;
            if (!rememberMe) {
                // Only the stored ciphertext is cleared; setting remember-me back to true does not
                // restore a password.
                password = "";
            }
        }

        public boolean isAutoReconnect() {
            return isAutoReconnect;
        }

        public void setAutoReconnect(boolean autoReconnect) {
            isAutoReconnect = autoReconnect;
        }

        public long getTimeStamp() {
            return timeStamp;
        }

        public void setTimeStamp(long timeStamp) {
            this.timeStamp = timeStamp;
        }
    }
}
