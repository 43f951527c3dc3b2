/*
 * Holds two string lists, host and chip, with plain accessors and a toString that prints both; the
 * setters store the lists they are given, and nothing is parsed or checked.
 */
package com.gardazo.xpos.bean;

import java.util.List;

public class SessionBean {

    private List<String> host;
    private List<String> chip;

    @Override
    public String toString() {
        return "Sessionbean{" +
                "host=" + host +
                ", chip=" + chip +
                '}';
    }

    public List<String> getHost() {
        return host;
    }

    public void setHost(List<String> host) {
        this.host = host;
    }

    public List<String> getChip() {
        return chip;
    }

    public void setChip(List<String> chip) {
        this.chip = chip;
    }
}
