/*
 * Pairs a domain name with a checked flag, both set at construction; only the name can be read.
 */
package com.garmeria.map.contract;

public class ChartDomain {
    private final String domain;
    private boolean checked;

    public ChartDomain(String domain, boolean checked) {
        this.domain = domain;
        this.checked = checked;
    }

    public String getDomain() {
        return domain;
    }
}
