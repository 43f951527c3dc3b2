/*
 * Wraps one schedule JSON object and serializes it as AbstractEntity's JSON text.
 */
package ibox.pro.sdk.external.entities;

import org.json.JSONObject;

/**
 * A scheduled (recurring) payment created by a payment request.
 */
public class ScheduleItem extends AbstractEntity {
    private static final long serialVersionUID = 1L;

    public ScheduleItem(JSONObject json) {
        super(json);
    }
}
