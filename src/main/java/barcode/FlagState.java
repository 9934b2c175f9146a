package barcode;

/** Whether BarcodeWriter drew a run last: Invalid until set, then No or Yes. */
public enum FlagState {
    Invalid,
    No,
    Yes
}
