#!/usr/bin/env bash
# Unpacks every AAR of target/aar-files: classes.jar (and libs/*.jar) into target/classes, res and
# AndroidManifest.xml into target/aar/<name>/; writes target/aar/packages.txt (the AARs' packages,
# colon-separated, for aapt's --extra-packages) and target/aar/res-dirs.txt (the support AARs' res).
set -euo pipefail
T="$1"
rm -rf "$T/aar"; mkdir -p "$T/aar" "$T/classes"
pkgs=(); : > "$T/aar/res-dirs.txt"
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar); d="$T/aar/$n"
  mkdir -p "$d"; (cd "$d" && unzip -qo "$f" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true)
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$T/classes" && unzip -qo "$j")
  done
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
  # androidx and android.arch resources stay out: they clash with support-compat's. WorkManager's
  # own bools (read when it starts) clash with nothing.
  case "$n" in androidx.work.work-runtime-*) echo "$d/res" >> "$T/aar/res-dirs.txt" ;; androidx.*|android.arch.*) ;; *) [ -d "$d/res" ] && echo "$d/res" >> "$T/aar/res-dirs.txt" ;; esac
done
printf "%s\n" "${pkgs[@]}" | sort -u | paste -sd: > "$T/aar/packages.txt"
