/*
 * Keeps the JSON an entity came from and carries it through Java serialization as text.
 * writeObject and readObject must write and read in the same order: default fields first, then the
 * JSON string or null.
 */
package ibox.pro.sdk.external.entities;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the server entities: keeps the JSON object the entity was read from; getters read it on
 * demand. Serialized as the JSON text, since JSONObject itself is not Serializable.
 */
public abstract class AbstractEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * transient, so default serialization skips it; the two private methods below carry it
     * instead.
     */
    private transient JSONObject json;

    public AbstractEntity(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJSON() {
        return json;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(json == null ? null : json.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String text = (String) in.readObject();
        try {
            json = text == null ? null : new JSONObject(text);
        } catch (JSONException e) {
            // Malformed stored text surfaces as InvalidObjectException, which is an IOException,
            // so callers see it as a stream error.
            throw new InvalidObjectException(e.getMessage());
        }
    }
}
