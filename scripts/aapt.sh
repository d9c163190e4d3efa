#!/usr/bin/env bash
# Unpacks the support AARs' classes onto the class paths and makes R with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aar/res $T/generated-sources/r

unpack() { # $1: folder of copied AARs, $2: classes folder
  find "$1" -name '*.aar' 2>/dev/null | while read -r aar; do
    name=$(basename "$aar" .aar)-$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")
    dir=$T/aar/res/$name
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    true
  done
}
unpack $T/aar/main $T/classes
unpack $T/aar/test $T/test-classes

res_args=(-S src/main/res)
packages=()
for dir in $T/aar/res/*/; do
  [ -f "$dir/AndroidManifest.xml" ] || continue
  case "$dir" in *monitor*|*espresso*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  if [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" -I $FRAMEWORK \
  --extra-packages "$extra" -J $T/generated-sources/r -F $T/app.ap_
