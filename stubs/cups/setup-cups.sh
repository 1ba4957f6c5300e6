#!/usr/bin/env bash
# Sets up the real CUPS from Debian as the stand-in for the operating system's print system.
# Installs what is missing, starts cupsd and creates the queues the driver demos use:
#   Default  raw queue, the job's bytes unchanged to socket://127.0.0.1:PORT (the stand-in
#            printer; PORT is the first argument, 9100 by default); the default destination.
#   PDF      Java's printed pictures as PDF files (cups-pdf; as root in ~/PDF).
# Run as root before starting Java: a running JVM does not see queues added later. Safe to rerun.
set -eu
port=${1:-9100}
missing=$(for p in cups cups-client cups-bsd printer-driver-cups-pdf poppler-utils; do
  dpkg -s "$p" >/dev/null 2>&1 || echo "$p"; done)
if [ -n "$missing" ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends $missing
fi
lpstat -r 2>/dev/null | grep -q "is running" || cupsd
lpadmin -p Default -E -v "socket://127.0.0.1:$port" -m raw
lpadmin -d Default
lpadmin -p PDF -E -v cups-pdf:/ -m lsb/usr/cups-pdf/CUPS-PDF_opt.ppd
lpstat -p -d
