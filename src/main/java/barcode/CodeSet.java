package barcode;

/**
 * The Code128 code set in use while encode128 reads data. ShiftA and ShiftB hold for one
 * character after a shift escape.
 */
public enum CodeSet {
    A,
    B,
    C,
    ShiftA,
    ShiftB
}
