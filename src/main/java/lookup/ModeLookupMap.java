package lookup;

import java.util.HashMap;

/** A HashMap for the per-mode and per-code-set lookups of BarcodeWriter. */
public final class ModeLookupMap<K, V> extends HashMap<K, V> {
}
