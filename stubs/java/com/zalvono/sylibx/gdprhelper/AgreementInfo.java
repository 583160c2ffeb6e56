/*
 * Stand-in for the maker's library class com.zalvono.sylibx.gdprhelper.AgreementInfo (not served by
 * any registry): whether the privacy agreement is given, and the analytics (UDC) choice.
 */
package com.zalvono.sylibx.gdprhelper;

public class AgreementInfo {

    private final boolean agreed;
    private final boolean agreeUdc;

    AgreementInfo(boolean agreed, boolean agreeUdc) {
        this.agreed = agreed;
        this.agreeUdc = agreeUdc;
    }

    public boolean isAgreed() {
        return agreed;
    }

    public boolean isAgreeUdc() {
        return agreeUdc;
    }
}
