package barcode;

import android.util.SparseIntArray;

/** A SparseIntArray of the patterns and masks BarcodeWriter looks up by key. */
public final class IntSparseArray extends SparseIntArray {
}
