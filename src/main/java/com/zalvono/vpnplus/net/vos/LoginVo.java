package com.zalvono.vpnplus.net.vos;

/**
 * The vo after login.
 */
public class LoginVo {

    /**
     * Field names mirror the login response keys and are kept in snake case.
     */
    public String did;
    public String sid;
    public boolean is_portal_port;
}
