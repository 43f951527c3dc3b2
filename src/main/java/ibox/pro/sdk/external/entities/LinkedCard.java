/*
 * Wraps one linked-card JSON object; all of its serialization comes from AbstractEntity.
 */
package ibox.pro.sdk.external.entities;

import org.json.JSONObject;

/**
 * A card linked to the account, one entry of the server's LinkedCards array.
 */
public class LinkedCard extends AbstractEntity {
    private static final long serialVersionUID = 1L;

    public LinkedCard(JSONObject json) {
        super(json);
    }
}
