/*
 * Final class with no fields and a single public no-argument constructor.
 */
package unnamed;

import java.util.Hashtable;

public final class TableHolder {

    public TableHolder() {
        new Hashtable();
    }
}
