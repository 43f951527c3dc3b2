/* Stand-in for androidx.core.util.Consumer (androidx.core is an AAR that Maven Central does not serve): the one member its callers use. */
package androidx.core.util;

/** Takes one value and gives nothing back. */
public interface Consumer<T> {
    void accept(T t);
}
