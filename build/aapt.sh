#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (their classes onto the compile and test class
# paths, their res for aapt), then makes R.java and the resources apk with Debian's aapt.
# Usage (from pom.xml, generate-sources): bash build/aapt.sh /path/to/framework-res.apk
set -euo pipefail
framework=$1
t=target
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res=(-S src/main/res)
pkgs=()
for scope in main test; do
  dest=$t/classes; [ $scope = test ] && dest=$t/test-classes
  for a in $t/aars/$scope/*.aar; do
    [ -e "$a" ] || continue
    [ $scope = test ] && [ -e "$t/aars/main/$(basename "$a")" ] && continue
    d=$t/aar/$(basename "$a" .aar)
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && unzip -qo "$a" -d "$d"
    fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && unzip -qo "$j" -d $dest -x 'META-INF/*' 2>/dev/null || true
    done
    [ $scope = main ] || continue
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" \
  --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
