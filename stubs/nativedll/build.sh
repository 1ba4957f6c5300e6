#!/usr/bin/env bash
# Builds the native library stand-in (mitazo_native_standin.c) as a Linux shared library and puts
# it where UsbConnectionForWin.loadDll looks for it on a 64-bit JVM. Run after `mvn compile`
# (`mvn clean` removes it). JNA loads the shared library whatever its file name. It links Debian's
# libusb (package libusb-1.0-0-dev) to drive the USB stand-in printer.
set -eu
cd "$(dirname "$0")/../.."
out=target/classes/in/mitazo/printer/nativedll/MitazoPrinterNative64.dll
mkdir -p "$(dirname "$out")"
gcc -shared -fPIC -O2 -Wall -Wextra -I/usr/include/libusb-1.0 -o "$out" stubs/nativedll/mitazo_native_standin.c -lusb-1.0
echo "built $out"
