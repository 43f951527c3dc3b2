/*
 * Holds one name. The field is protected, so subclasses such as Code can also read or set it
 * directly.
 */
package sr.pago.sdk.object;

import java.io.Serializable;

/**
 * Base of the items the server answers with: one name, read through getName().
 */
public class PixzelleClass implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
