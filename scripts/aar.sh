#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the classes of the AARs that maven-dependency-plugin
# copied to target/aar/{main,test}, and generates the R classes and resources.ap_ with aapt.
set -euo pipefail
T=target

unpack() { # AAR folder, classes folder
  local list; list=$(ls "$1" 2>/dev/null || true)
  [ "$list" = "$(cat "$1.done" 2>/dev/null)" ] && return 0
  mkdir -p "$2"
  for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    unzip -qqo "$a" classes.jar -d "$T/aar/tmp"
    x=(); unzip -Z1 "$T/aar/tmp/classes.jar" | grep '^META-INF/' >/dev/null && x=(-x 'META-INF/*')
    unzip -qqo "$T/aar/tmp/classes.jar" "${x[@]}" -d "$2"
  done
  echo "$list" > "$1.done"
}
unpack "$T/aar/main" "$T/classes"
unpack "$T/aar/test" "$T/test-classes"

apk=$T/aapt/resources.ap_
if [ -f "$apk" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml "$T/aar/main" -newer "$apk" | head -1)" ]; then
  exit 0
fi
args=(-S src/main/res) pkgs=()
for a in "$T"/aar/main/*.aar; do
  [ -n "$(unzip -p "$a" R.txt 2>/dev/null | head -c1)" ] || continue
  d=$T/aar/res/$(basename "$a" .aar)
  rm -rf "$d"; mkdir -p "$d"
  unzip -qqo "$a" AndroidManifest.xml 'res/*' -d "$d" 2>/dev/null || true
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name=\("[^"]*"\)[[:space:]]*/>#<item type="id" name=\1/>#g' {} +
    args+=(-S "$d/res")
  fi
done
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r" "$T/aapt"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  ${extra:+--extra-packages "$extra"} -F "$apk"
