#!/usr/bin/env bash
# Stand-in for a real printer: starts CUPS and adds a cups-pdf virtual printer named PDF as the
# default one. Each job printed to it lands as a PDF file in the user's ~/PDF.
# Needs Debian's cups, cups-bsd and printer-driver-cups-pdf; run as root.
set -e
if ! lpstat -r | grep -q "is running"; then
    mkdir -p /run/cups
    cupsd
    for _ in $(seq 1 30); do lpstat -r | grep -q "is running" && break; sleep 1; done
fi
lpadmin -p PDF -E -v cups-pdf:/ -P /usr/share/ppd/cups-pdf/CUPS-PDF_opt.ppd
lpadmin -d PDF
lpstat -d
