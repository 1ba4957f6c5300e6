#!/usr/bin/python3
"""STAND-IN for the Mitazo label printer on USB: an emulated USB printer (umockdev), NOT the real
printer. Each emulated device serves its own printer model of printer_model.py, whose top lists
the command lines and the replies.

    /usr/bin/python3 stubs/printer/usb_printer.py [--two] [--serial SN ...] [--status 0x59] [--out DIR]

It prints one line, UMOCKDEV_DIR=<testbed> LD_PRELOAD=libumockdev-preload.so.0: a program started
with those two variables (usb4java's libusb) finds the printers; it runs until SIGTERM or Ctrl-C.
The devices come from printer.umockdev (one printer, serial 1280317260) or, with --two,
two-printers.umockdev (serials 1280317260 and 1280317261); --serial replaces the serials in order.
Each device answers, with its own strings and model:
  control 0xa1/0x01 GET_PORT_STATUS   one byte: --status, 0 (ready) by default
  control 0xa1/0x00 GET_DEVICE_ID     2-byte big-endian length 48, then the id, padded with spaces:
                                      MFG:<manufacturer>;MDL: <product>;CMD:ZMIPL1;
  control 0x80/0x06 string descriptor 1 manufacturer, 2 product, 3 serial
  bulk OUT 0x01                       the command bytes, fed to the model
  bulk IN 0x82                        the model's replies; with none queued the read stays pending
                                      until libusb's timeout (LIBUSB_ERROR_TIMEOUT, -7)
Claiming the interface starts afresh: an unfinished command line and unread replies are dropped.
Printed labels land as PNG files in --out/<serial>; prints, tag writes, feeds and replies are logged.
"""
import argparse
import os
import re
import shutil
import signal
import struct
import threading

import gi

gi.require_version("UMockdev", "1.0")
from gi.repository import UMockdev

from printer_model import PrinterModel


def IOC(d, nr, size):
    return (d << 30) | (size << 16) | (ord("U") << 8) | nr


SUBMITURB, DISCARDURB, REAPURB, REAPURBNDELAY = IOC(2, 10, 56), IOC(0, 11, 0), IOC(1, 12, 8), IOC(1, 13, 8)
CLAIM, GETDRIVER, GET_CAPS = IOC(2, 15, 4), IOC(1, 8, 260), IOC(2, 26, 4)
# release, set configuration, clear halt, reset, disconnect-claim: done at once
ACCEPTED = (IOC(2, 16, 4), IOC(2, 5, 4), IOC(2, 21, 4), IOC(0, 20, 0), IOC(2, 27, 264))
EINVAL, ENODATA, ENOENT, ENOTTY, EPIPE, EAGAIN = 22, 61, 2, 25, 32, 11
URB_CONTROL, URB_BULK = 2, 3


class Printer:
    """One emulated device: its strings, its printer model and its queued replies."""
    def __init__(self, attrs, out, status):
        self.strings = {1: attrs["manufacturer"], 2: attrs["product"], 3: attrs["serial"]}
        self.model = PrinterModel(os.path.join(out, attrs["serial"]), error=status, ready_code=0, name=attrs["product"])
        # UsbConnection.readDeviceIdName drops the length bytes only as 00 1e or 00 30 ("0"): 48 bytes in all.
        self.device_id = ("MFG:%s;MDL: %s;CMD:ZMIPL1;" % (attrs["manufacturer"], attrs["product"])).ljust(46).encode()
        self.pending_in = bytearray()

    def control(self, setup):
        bmreq, breq, wval, _widx, wlen = struct.unpack("<BBHHH", setup)
        if bmreq == 0x80 and breq == 6 and wval >> 8 == 3:  # GET_DESCRIPTOR(string)
            s = self.strings.get(wval & 0xFF, "").encode("utf-16-le") if wval & 0xFF else b"\x09\x04"
            return (bytes([2 + len(s), 3]) + s)[:wlen]
        if bmreq == 0xA1 and breq == 1:  # GET_PORT_STATUS
            return bytes([self.model.error or self.model.ready_code])[:wlen]
        if bmreq == 0xA1 and breq == 0:  # GET_DEVICE_ID
            return (struct.pack(">H", len(self.device_id) + 2) + self.device_id)[:wlen]
        return b"" if bmreq & 0x80 == 0 else None  # any OUT request is accepted; others STALL

    def bulk_out(self, data):
        reply = self.model.feed(data)
        if reply:
            print("%s replies %r" % (self.strings[3], reply.decode("utf-8", "replace")), flush=True)
        self.pending_in += reply


class Handler(UMockdev.IoctlBase):
    """Serves the usbfs ioctls of one device node: URBs are completed as the device model allows."""
    def __init__(self, printer):
        super().__init__()
        self.printer, self.urbs, self.lock = printer, [], threading.Lock()
        self.connect("handle-ioctl", Handler.on_ioctl)

    def process(self):
        for u in self.urbs:
            if u["done"]:
                continue
            if u["type"] == URB_CONTROL:
                raw = u["buf"].retrieve()
                reply = self.printer.control(raw[:8])
                if reply is None:
                    self.finish(u, -EPIPE, 0)
                else:
                    if reply:
                        u["buf"].update(8, reply)
                    self.finish(u, 0, len(reply) if raw[0] & 0x80 else u["len"] - 8)
            elif u["type"] == URB_BULK and not u["ep"] & 0x80:
                self.printer.bulk_out(bytes(u["buf"].retrieve()))
                self.finish(u, 0, u["len"])
            elif u["type"] == URB_BULK and self.printer.pending_in:
                chunk = bytes(self.printer.pending_in[:u["len"]])
                del self.printer.pending_in[:len(chunk)]
                u["buf"].update(0, chunk)
                self.finish(u, 0, len(chunk))

    def finish(self, u, status, actual):
        u["urb"].update(4, struct.pack("<i", status))
        u["urb"].update(28, struct.pack("<i", actual))
        u["done"] = True

    def on_ioctl(self, client):
        req, arg = client.get_request(), client.get_arg()
        with self.lock:
            if req == SUBMITURB:
                urb = arg.resolve(0, (req >> 16) & 0x3FFF)
                typ, ep, _st, _fl, _bp, blen = struct.unpack_from("<BBxxiIxxxxQi", bytes(urb.retrieve()))
                self.urbs.append(dict(urb=urb, buf=urb.resolve(16, blen) if blen else None, type=typ, ep=ep,
                                      len=blen, done=False, addr=urb.client_addr))
                self.process()
                client.complete(0, 0)
            elif req in (REAPURB, REAPURBNDELAY):
                self.process()
                u = next((u for u in self.urbs if u["done"]), None)
                if u is None:
                    client.complete(-1, EAGAIN)
                else:
                    self.urbs.remove(u)
                    arg.resolve(0, 8).set_ptr(0, u["urb"])
                    client.complete(0, 0)
            elif req == DISCARDURB:
                addr = struct.unpack("<Q", bytes(arg.retrieve()))[0]
                u = next((u for u in self.urbs if u["addr"] == addr and not u["done"]), None)
                if u is None:
                    client.complete(-1, EINVAL)
                else:
                    self.finish(u, -ENOENT, 0)
                    client.complete(0, 0)
            elif req == GET_CAPS:
                arg.resolve(0, 4).update(0, struct.pack("<I", 0x01 | 0x02 | 0x04 | 0x10))
                client.complete(0, 0)
            elif req == GETDRIVER:
                client.complete(-1, ENODATA)  # no kernel driver bound
            elif req == CLAIM:
                self.printer.model.end()
                self.printer.pending_in.clear()
                client.complete(0, 0)
            elif req in ACCEPTED:
                client.complete(0, 0)
            else:
                print("usb_printer: unhandled ioctl 0x%x" % req, flush=True)
                client.complete(-1, ENOTTY)
        return True


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="Stand-in USB label printer (an emulated device, not the real printer).")
    parser.add_argument("--two", action="store_true", help="two printers (two-printers.umockdev) instead of one")
    parser.add_argument("--serial", nargs="+", default=[], help="serial numbers, in device order")
    parser.add_argument("--status", type=lambda s: int(s, 0), default=0,
                        help="status byte it reports: 0 is ready (default), others are errors, e.g. 0x59")
    parser.add_argument("--out", default=os.path.normpath(os.path.join(here, "..", "..", "target", "usb-printer-out")),
                        help="folder for the printed labels, one subfolder per serial (default: target/usb-printer-out)")
    args = parser.parse_args()
    with open(os.path.join(here, "two-printers.umockdev" if args.two else "printer.umockdev")) as f:
        text = "".join(line for line in f if not line.startswith("#"))
    serials = iter(args.serial)
    text = re.sub(r"(?m)^A: serial=(.*)$", lambda m: "A: serial=" + next(serials, m.group(1)), text)

    testbed = UMockdev.Testbed.new()  # sets UMOCKDEV_DIR with C's setenv, which os.environ does not see
    testbed.add_from_string(text)
    handlers = []
    for block in text.strip().split("\n\n"):
        lines = block.splitlines()
        attrs = dict(line[3:].split("=", 1) for line in lines if line.startswith("A: "))
        handlers.append(Handler(Printer(attrs, args.out, args.status)))
        testbed.attach_ioctl("/dev/" + next(line[3:] for line in lines if line.startswith("N: ")), handlers[-1])
    print("UMOCKDEV_DIR=%s LD_PRELOAD=libumockdev-preload.so.0" % testbed.get_root_dir(), flush=True)
    for h in handlers:
        print("stand-in USB printer %s (%s), status 0x%02X, labels to %s"
              % (h.printer.strings[3], h.printer.strings[2], args.status, h.printer.model.out_dir), flush=True)

    def stop(*_):
        shutil.rmtree(testbed.get_root_dir(), ignore_errors=True)
        os._exit(0)
    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    while True:
        signal.pause()


if __name__ == "__main__":
    main()
