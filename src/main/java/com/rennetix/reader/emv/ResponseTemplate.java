/*
 * Maps the one-byte template tag, written as two hex characters, that opens a reply's data to its
 * kind. getEnumForTemplate scans the values in declaration order and returns UNKNOWN for any tag
 * that matches none of them, including null.
 */
package com.rennetix.reader.emv;

public enum ResponseTemplate {

    RESPONSE_DATA("E1"),
    DECISION_REQUIRED("E2"),
    TRANSACTION_APPROVED("E3"),
    ONLINE_AUTHORISATION_REQUIRED("E4"),
    TRANSACTION_DECLINED("E5"),
    TERMINAL_STATUS_CHANGED("E6"),
    FILE_CONTROL("6F"),
    P2PE_DATA("EE"),
    UNKNOWN("");

    private String tag;

    ResponseTemplate(String tag){
        this.tag = tag;
    }

    public final String getTag(){
        return this.tag;
    }

    public static ResponseTemplate getEnumForTemplate(String detectTerminalTagFrom){
        for(ResponseTemplate template: ResponseTemplate.values()){
            if(template.getTag().equals(detectTerminalTagFrom)){
                return template;
            }
        }
        return UNKNOWN;
    }
}
