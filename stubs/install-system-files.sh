#!/bin/sh
# Installs the device's stand-in system files (stubs/system) at their device paths when absent.
cd "$(dirname "$0")/system" || exit 1
for f in bin/getprop bin/setprop etc/media_codecs.xml; do
  if [ ! -e "/system/$f" ]; then
    mkdir -p "/system/$(dirname "$f")" && cp "$f" "/system/$f"
  fi
done
