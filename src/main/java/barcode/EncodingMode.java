package barcode;

/**
 * Selects the module widths that BarcodeWriter.encode uses. ExtMode1 to ExtMode9 take the same
 * widths as Mode1 to Mode9.
 */
public enum EncodingMode {
    Mode1,
    Mode2,
    Mode3,
    Mode4,
    Mode5,
    Mode6,
    Mode7,
    Mode8,
    Mode9,
    ExtMode1,
    ExtMode2,
    ExtMode3,
    ExtMode4,
    ExtMode5,
    ExtMode6,
    ExtMode7,
    ExtMode8,
    ExtMode9
}
