#!/bin/bash
# Unpacks the AARs that Maven copied to <target>/aar, puts their classes on the class path and
# runs Debian's aapt over src/main/res and every AAR's res: it writes R for the app and for each
# AAR package, the resource package that Robolectric loads, and Robolectric's test_config.
# Usage: aapt.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$(cd "$1" && pwd)
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
manifest=$root/src/main/AndroidManifest.xml
unpacked=$target/aar-unpacked
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

# unpack <aar> <dir for its classes>
unpack() {
  local dir=$unpacked/$(basename "$1" .aar)
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$1")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] && (cd "$2" && jar xf "$jar")
  done
  rm -rf "$2/META-INF"
}

res=(-S "$root/src/main/res")
packages=()
for aar in "$target"/aar/main/*.aar; do
  unpack "$aar" "$target/classes"
  dir=$unpacked/$(basename "$aar" .aar)
  [[ -d $dir/res ]] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
for aar in "$target"/aar/test/*.aar; do
  [[ -f $aar ]] && unpack "$aar" "$target/test-classes"
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)

aapt package -f -m --auto-add-overlay -M "$manifest" "${res[@]}" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$manifest
android_custom_package=com.tordezo.coolchat
PROPS
