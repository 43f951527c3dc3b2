/*
 * Gets the reader's answers to commands as a ResponseTemplate, and the messages it sends unasked
 * as an UnSolicitedType, each with its field map.
 */
package com.rennetix.reader.emv.commands;

import com.rennetix.reader.emv.ResponseTemplate;

import java.util.Map;

/**
 * Receives the decoded frames of the reader.
 */
public interface OnResponseListener {
    void onResponse(ResponseTemplate template, Map<String, String> dataMap);

    void onUnsolicitedResponse(UnSolicitedType type, Map<String, String> dataMap);
}
