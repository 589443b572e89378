#!/usr/bin/env bash
# X display :99 (Debian's Xvfb) for the installer window's tests; the test JVM gets DISPLAY=:99.
set -euo pipefail
if ! command -v Xvfb >/dev/null || ! command -v xdpyinfo >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq xvfb x11-utils >/dev/null
fi
if ! xdpyinfo -display :99 >/dev/null 2>&1; then
  nohup Xvfb :99 -screen 0 1024x768x24 -nolisten tcp >/tmp/xvfb99.log 2>&1 &
fi
for i in $(seq 1 30); do
  if xdpyinfo -display :99 >/dev/null 2>&1; then exit 0; fi
  sleep 1
done
echo "Xvfb :99 did not answer" >&2; exit 1
