#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (Maven cannot unpack .aar), puts their classes
# in target/classes, and has Debian's aapt build R (for the app and for each library with
# resources) and the resource apk that Robolectric loads.
# Usage: build-resources.sh <project dir> <framework-res.apk>
set -e
cd "$1/target"
mkdir -p classes generated-sources/r
res=()
pkgs=()
for aar in aars/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d classes -x 'META-INF/*'
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M "$1/src/main/AndroidManifest.xml" -I "$2" -S "$1/src/main/res" "${res[@]}" \
  -J generated-sources/r -F resources.ap_
