/*
 * STAND-IN for the printer maker's native library (MitazoPrinterNative64.dll), a device library
 * that cannot be had. This is NOT the real library and holds none of its code: no port is opened
 * and nothing is printed. It exists so that the demo in.mitazo.printer.demo.NativeDllTest can run
 * on Linux through UsbConnectionForWin and JNA.
 *
 * It holds only the functions that NativeDllTest's run path reaches (OpenPort and ClosePort via
 * UsbConnectionForWin.open/close, and the dll.ZM_... calls of the demo). Signatures follow
 * UsbConnectionForWin.NativeLib with JNA's default mapping: int -> int, String -> const char*,
 * boolean -> int. Every function prints its name and arguments on one flushed stdout line and
 * returns 0, which the Java code treats as success (OpenPort must return 0).
 *
 * Build: bash stubs/nativedll/build.sh (after mvn compile).
 */
#include <stdio.h>

#define STR(p) ((p) ? (p) : "(null)")
#define REPORT(...) do { printf("[native stand-in] " __VA_ARGS__); printf("\n"); fflush(stdout); } while (0)

int OpenPort(int port) { REPORT("OpenPort(%d)", port); return 0; }

int ClosePort(void) { REPORT("ClosePort()"); return 0; }

int ZM_ClearBuffer(void) { REPORT("ZM_ClearBuffer()"); return 0; }

int ZM_SetPrintSpeed(int speed) { REPORT("ZM_SetPrintSpeed(%d)", speed); return 0; }

int ZM_SetDarkness(int darkness) { REPORT("ZM_SetDarkness(%d)", darkness); return 0; }

int ZM_SetLabelWidth(int zmmm) { REPORT("ZM_SetLabelWidth(%d)", zmmm); return 0; }

int ZM_SetLabelHeight(int zmmm, int luxi) { REPORT("ZM_SetLabelHeight(%d, %d)", zmmm, luxi); return 0; }

int ZM_DrawTextTrueTypeW(int Xpos, int Ypos, int Fheight, int FWidth, const char *FType,
        int Fspin, int Fweight, int Fitalic, int Funline,
        int FBold, const char *Fdata, const char *codepage)
{
    REPORT("ZM_DrawTextTrueTypeW(%d, %d, %d, %d, \"%s\", %d, %d, %d, %d, %d, \"%s\", \"%s\")",
           Xpos, Ypos, Fheight, FWidth, STR(FType), Fspin, Fweight, Fitalic, Funline, FBold,
           STR(Fdata), STR(codepage));
    return 0;
}

int ZM_PcxGraphicsDel(const char *filename) { REPORT("ZM_PcxGraphicsDel(\"%s\")", STR(filename)); return 0; }

int ZM_BmpGraphicsDownload(const char *filename, const char *grfname, int ncolor)
{
    /* Only reports the path it is given; the file is not opened. */
    REPORT("ZM_BmpGraphicsDownload(\"%s\", \"%s\", %d)", STR(filename), STR(grfname), ncolor);
    return 0;
}

int ZM_DrawPcxGraphics(int Xpos, int Ypos, const char *grfname)
{
    REPORT("ZM_DrawPcxGraphics(%d, %d, \"%s\")", Xpos, Ypos, STR(grfname));
    return 0;
}

int ZM_PrintLabel(int printnumber, int Number) { REPORT("ZM_PrintLabel(%d, %d)", printnumber, Number); return 0; }
