r"""STAND-IN for the Mitazo label printer: a plain model of the device, NOT the real printer and none
of its firmware. One model serves every transport (net_printer.py for TCP; usb_printer.py, an
emulated USB printer, with a ready code of 0): feed() takes the command byte stream in pieces of any
size and returns the reply bytes.

Command lines (each ends in CRLF), as PrintUtility and UsbConnection send them:
  I8,1,001  S<speed*10>  H<darkness>       accepted, no effect
  q<width dots>  Q<height dots>,<gap dots> label size in dots
  N                                        starts a new label (clears drawing, text and bitmap)
  GW<x>,<y>,<bytesPerRow>,<rows>,<bitmap>  bitmap at x,y: bytesPerRow*rows raw bytes follow the
                                           last comma at once (MSB first, bit 1 = black), then CRLF
  T... / b...                              text / barcode lines: noted in a .txt next to the PNG
  RW<enc>,<area>,<datatype>,<errortimes>,"<data>"   tag write (\" is a quote in data); enc 0 = UHF
                                           into memory area <area>, other enc = HF from block <area>
  PN<count>,<copies> / PR<count>,<copies>  prints count*copies labels, each saved as a PNG and
                                           moving on to the next tag; PR then replies "Print success"
  W<n>                                     feeds n blank labels (moves on n tags; no PNG)
  DU1,<len>,"<payload>"                    pass-through to the RFID module: replies "OK"
  RD<area>,1,0,<feed>[,"00000000",0,0,0]   UHF (and GJB) read: replies the data of that area
  HS2,<protocol>,<retries>,0  then  HR0,1,0,3,0,1,1      HF read: HR replies the tag's UID
  ?S                                       status query: replies ONE byte, the status code
                                           (error code if set, else the transport's ready code)
  ?D                                       resolution query: replies the dpi as text, e.g. "300"
  ?N                                       name query: replies the printer name as text
  ?U                                       UHF RFID state: "0" when ready, else the status code
  ?A                                       tag detector AD reading: "512" (a plain value)
  ?R                                       UHF RSSI of the tag under the head: "-45" (a plain value)
  ?I                                       inlay under the head: the number n of that tag (below),
                                           "0" with an error status
Replies carry no line end. A failed read (no data in that area, or an error status) replies
"X0000000"; with an error status nothing prints either. The <feed> digit of RD is not acted on.
Tag n (n = 1, 2, ... per start) holds: UHF area 0 (TID) "E2801170" + n as 16 hex digits, area 1
(EPC) "3000" + n as 20 hex digits, other areas empty; HF UID "E0040000" + n as 8 hex digits.
"""
import os
import re
import struct
import time
import zlib

GW_HEAD = re.compile(rb"GW(\d+),(\d+),(\d+),(\d+),")


def write_png(path, width, height, rows):
    """Writes a 1-bit grayscale PNG; rows are bytes with bit 1 = white."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = b"".join(b"\0" + row for row in rows)
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 1, 0, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


class PrinterModel:
    def __init__(self, out_dir, error=0, ready_code=0x30, dpi=300, name="Mitazo stand-in printer"):
        self.out_dir, self.error, self.ready_code, self.dpi, self.name = out_dir, error, ready_code, dpi, name
        self.buf, self.tag_no, self.printed = b"", 0, 0
        self.width = self.height = 0
        self.new_label()
        self.next_tag()

    def new_label(self):
        self.bitmaps, self.texts = [], []

    def next_tag(self):
        self.tag_no += 1
        n = self.tag_no
        self.uhf = {0: "E2801170%016X" % n, 1: "3000%020X" % n}
        self.uid, self.hf = "E0040000%08X" % n, {}

    def end(self):
        """The sender closed: drop an unfinished line."""
        self.buf = b""

    def feed(self, data):
        self.buf += data
        reply = b""
        while True:
            m = GW_HEAD.match(self.buf)
            if m:
                size = int(m.group(3)) * int(m.group(4))
                if len(self.buf) < m.end() + size:
                    break
                self.bitmaps.append(tuple(int(g) for g in m.groups()) + (self.buf[m.end():m.end() + size],))
                self.buf = self.buf[m.end() + size:]
                continue
            if re.fullmatch(rb"G(W[\d,]*)?", self.buf):
                break  # maybe the start of a bitmap line
            end = self.buf.find(b"\r\n")
            if end < 0:
                break
            line, self.buf = self.buf[:end].decode("utf-8", "replace"), self.buf[end + 2:]
            try:
                reply += self.command(line).encode("utf-8")
            except (ValueError, IndexError):
                print("unreadable line: %r" % line, flush=True)
        return reply

    def command(self, line):
        cmd, args = line[:2], line[2:].split(",")
        if cmd == "?S":
            return chr(self.error or self.ready_code)
        if cmd == "?D":
            return str(self.dpi)
        if cmd == "?N":
            return self.name
        if cmd == "?U":
            return str(self.error)
        if cmd in ("?A", "?R"):
            return "512" if cmd == "?A" else "-45"
        if cmd == "?I":
            return "0" if self.error else str(self.tag_no)
        if line == "N":
            self.new_label()
        elif line[:1] == "q":
            self.width = int(line[1:])
        elif line[:1] == "Q":
            self.height = int(line[1:].split(",")[0])
        elif line and line[0] in "Tb":
            self.texts.append(line)
        elif cmd == "RW":
            data = line.split(",", 4)[4].strip()[1:-1].replace('\\"', '"')
            (self.uhf if args[0] == "0" else self.hf)[int(args[1])] = data
            print("tag %d: %s %s <- %s" % (self.tag_no, "UHF area" if args[0] == "0" else "HF block", args[1], data), flush=True)
        elif cmd == "RD":
            return "X0000000" if self.error else self.uhf.get(int(args[0])) or "X0000000"
        elif cmd == "HR":
            return "X0000000" if self.error else self.uid
        elif cmd == "DU":
            return "OK"
        elif line[:1] == "W" and not self.error:
            for _ in range(int(line[1:] or 1)):
                print("tag %d: fed blank" % self.tag_no, flush=True)
                self.next_tag()
        elif cmd in ("PN", "PR") and not self.error:
            for _ in range(int(args[0]) * max(1, int(args[1]))):
                self.print_label()
            return "Print success" if cmd == "PR" else ""
        return ""

    def print_label(self):
        """Saves the label as a PNG (and its T/b lines as .txt), then moves on to the next tag."""
        width = self.width or max([x + bpr * 8 for x, y, bpr, rows, data in self.bitmaps] + [8])
        height = self.height or max([y + rows for x, y, bpr, rows, data in self.bitmaps] + [8])
        canvas = [0] * height
        for x, y, bpr, rows, data in self.bitmaps:
            shift = width - x - bpr * 8
            for r in range(min(rows, height - y)):
                row = int.from_bytes(data[r * bpr:(r + 1) * bpr], "big")
                canvas[y + r] |= row << shift if shift >= 0 else row >> -shift
        rowbytes = (width + 7) // 8
        mask = (1 << width) - 1
        rows = [((~c & mask) << (rowbytes * 8 - width)).to_bytes(rowbytes, "big") for c in canvas]
        self.printed += 1
        os.makedirs(self.out_dir, exist_ok=True)
        path = os.path.join(self.out_dir, "label-%s-%04d" % (time.strftime("%Y%m%d-%H%M%S"), self.printed))
        write_png(path + ".png", width, height, rows)
        if self.texts:
            with open(path + ".txt", "w", encoding="utf-8") as f:
                f.write("\n".join(self.texts) + "\n")
        print("tag %d: printed %s.png; tag holds UHF %s, HF %s %s" % (self.tag_no, path, self.uhf, self.uid, self.hf), flush=True)
        self.next_tag()
