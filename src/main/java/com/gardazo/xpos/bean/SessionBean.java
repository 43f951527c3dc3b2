/*
 * Holds two string lists, host and chip, behind plain getters and setters; the setters store the
 * given list references as they are, and toString prints both lists.
 */
package com.gardazo.xpos.bean;

import java.util.List;

public class SessionBean {
    @Override
    public String toString() {
        return "Sessionbean{" +
                "host=" + host +
                ", chip=" + chip +
                '}';
    }

    private List<String> host;
    private List<String> chip;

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
