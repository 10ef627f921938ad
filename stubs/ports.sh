#!/usr/bin/env bash
# Stand-in for the two serial devices: makes a pair of virtual serial ports with socat.
# The program's sides are linked at names jssc lists (default /dev/ttyUSB0 for input,
# /dev/ttyUSB1 for output); the device sides are linked in /tmp under the same base names with
# "-far" added. Send frames into /tmp/ttyUSB0-far with stubs/sequencer.sh; read the output with od:
#   od -An -tu1 -w9 -v /tmp/ttyUSB1-far
# Runs until stopped (Ctrl-C). Needs root to link under /dev.
set -eu
IN=${1:-/dev/ttyUSB0}
OUT=${2:-/dev/ttyUSB1}
trap 'kill 0' EXIT
for link in "$IN" "$OUT"; do
  socat pty,raw,echo=0,link="$link" pty,raw,echo=0,link="/tmp/$(basename "$link")-far" &
done
wait
