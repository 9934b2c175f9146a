package barcode;

import java.util.HashMap;

/** Maps each EncodingMode to a module width. */
public final class ModeIntMap extends HashMap<EncodingMode, Integer> {
}
