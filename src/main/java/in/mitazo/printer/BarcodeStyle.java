/*
 * Lists the offered barcode types; the constants carry no values, so only declaration order
 * distinguishes them through ordinal().
 */
package in.mitazo.printer;

/**
 * Available barcode symbologies.
 */
public enum BarcodeStyle {
    Code_128_Auto,
    Code_128_A,
    Code_128_B,
    Code_128_C,
    EAN13,
    Code_39,
    Code_39_Extended,
    Code_93,
    QR_Code,
    PDF_417,
    Data_Matrix,
    GM_Code,
    Hanxin
}
