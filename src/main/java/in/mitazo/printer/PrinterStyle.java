/*
 * Printer connection kinds, each family offered by driver, USB or network.
 */
package in.mitazo.printer;

public enum PrinterStyle {
    DRIVER,
    USB,
    NET,
    RFID_DRIVER,
    RFID_USB,
    RFID_NET,
    GBGM_USB,
    GBGM_NET,
    GJB_USB,
    GJB_NET
}
