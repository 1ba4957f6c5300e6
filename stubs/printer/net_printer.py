#!/usr/bin/python3
"""STAND-IN for the Mitazo label printer on the network (raw TCP), NOT the real printer. It serves
the printer model of printer_model.py, whose top lists the command lines and the replies.

    /usr/bin/python3 stubs/printer/net_printer.py [--port 9100] [--status 0x59] [--out DIR]

It listens on 127.0.0.1. Each connection is read until the sender closes or half-closes (as the
CUPS socket backend and PrintUtility do), replies are sent as they come, then it is closed;
connections are served one after another. Printed labels land as PNG files in --out.
"""
import argparse
import os
import socketserver

from printer_model import PrinterModel


def main():
    parser = argparse.ArgumentParser(description="Stand-in network label printer (not the real printer).")
    parser.add_argument("--port", type=int, default=9100)
    parser.add_argument("--status", type=lambda s: int(s, 0), default=0x30,
                        help="status code it reports: 0x30 is ready (default), others are errors, e.g. 0x59")
    parser.add_argument("--out", help="folder for the printed labels (default: target/printer-out in the project)",
                        default=os.path.normpath(os.path.join(os.path.dirname(os.path.abspath(__file__)),
                                                              "..", "..", "target", "printer-out")))
    args = parser.parse_args()
    # The model holds an error code (0 = none); the network reports ready as 0x30.
    model = PrinterModel(args.out, error=0 if args.status == 0x30 else args.status, ready_code=0x30)

    class Handler(socketserver.BaseRequestHandler):
        def handle(self):
            self.request.settimeout(10)
            try:
                data = self.request.recv(65536)
                while data:
                    self.request.sendall(model.feed(data))
                    data = self.request.recv(65536)
            except OSError as e:
                print("connection dropped: %s" % e, flush=True)
            model.end()

    socketserver.TCPServer.allow_reuse_address = True
    with socketserver.TCPServer(("127.0.0.1", args.port), Handler) as server:
        print("stand-in printer on 127.0.0.1:%d, status 0x%02X, labels to %s" % (args.port, args.status, args.out),
              flush=True)
        server.serve_forever()


if __name__ == "__main__":
    main()
