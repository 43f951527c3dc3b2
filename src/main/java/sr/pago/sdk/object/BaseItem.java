/*
 * An empty Serializable base with a fixed serialVersionUID.
 */
package sr.pago.sdk.object;

import java.io.Serializable;

/**
 * Base of the catalog entries the server answers with.
 */
public class BaseItem implements Serializable {

    private static final long serialVersionUID = 1L;
}
