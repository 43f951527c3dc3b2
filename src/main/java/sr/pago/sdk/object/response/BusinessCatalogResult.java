/*
 * Serializable response item that adds one public key string to what BaseItem provides.
 */
package sr.pago.sdk.object.response;

import java.io.Serializable;

import sr.pago.sdk.object.BaseItem;

public class BusinessCatalogResult extends BaseItem implements Serializable {

    private static final long serialVersionUID = 1763464127644365892L;

    public String key;
}
