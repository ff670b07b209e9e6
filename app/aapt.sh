#!/usr/bin/env bash
# Generates R (com.PelvoVia.R, com.CallRecordFull.R and the libraries' R) and the binary
# resources (target/resources.ap_) with Debian's aapt, from src/main/res and the AARs' res.
set -euo pipefail
ROOT="$1"; T="$2"; AAR="$3"
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
res=(-S "$ROOT/src/main/res")
while read -r d; do [ -n "$d" ] && res+=(-S "$d"); done < "$AAR/res-dirs.txt"
assets=(); [ -d "$ROOT/src/main/assets" ] && assets=(-A "$ROOT/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$ROOT/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" \
  --extra-packages "$(cat "$AAR/packages.txt"):com.CallRecordFull" \
  -F "$T/resources.ap_"
