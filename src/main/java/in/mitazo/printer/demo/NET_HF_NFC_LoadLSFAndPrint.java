/*
 * Declares an empty class with no members or entry point.
 */
package in.mitazo.printer.demo;

public class NET_HF_NFC_LoadLSFAndPrint {

}
