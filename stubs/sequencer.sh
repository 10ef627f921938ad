#!/usr/bin/env bash
# Stand-in for the lighting sequencer: writes frames of CHANNELS bytes to PORT (the device side
# of the input port from stubs/ports.sh), with a pause of about 50 ms between frames.
# Channel i carries the value FIRST+i (mod 256), so a remap can be read off the output.
# With "glediator", each frame starts with the 0x01 start byte.
# Usage: sequencer.sh PORT CHANNELS [FIRST] [glediator]; runs until stopped, e.g.
#   stubs/sequencer.sh /tmp/ttyUSB0-far 24
set -eu
PORT=$1
CHANNELS=$2
FIRST=${3:-0}
frame=""
[ "${4:-}" = glediator ] && frame='\x01'
for ((i = 0; i < CHANNELS; i++)); do
  frame+=$(printf '\\x%02x' $(((FIRST + i) % 256)))
done
file=$(mktemp)
trap 'rm -f "$file"' EXIT
printf "$frame" > "$file"
exec 3>"$PORT"
while true; do
  cat "$file" >&3 # one write a frame
  sleep 0.05
done
