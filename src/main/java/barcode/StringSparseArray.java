package barcode;

import android.util.SparseArray;

/** A SparseArray of the module patterns BarcodeWriter looks up by character or value. */
public final class StringSparseArray extends SparseArray<String> {
}
