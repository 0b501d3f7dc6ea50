#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: unpack the AARs that Maven resolved
# (their classes onto the class path), make R and the resource apk with aapt, and tell
# Robolectric where the manifest and the resources are.
# Usage: android.sh <project dir> <build dir>; the build dir holds aars-main.txt and aars-test.txt.
set -euo pipefail
base=$1 out=$2
framework=/usr/share/android-framework-res/framework-res.apk
# The app's own classes are compiled anew each time: stale ones would hide a missing class.
rm -rf "$out/classes/it" "$out/test-classes/it"
mkdir -p "$out/aar" "$out/aar-res" "$out/classes" "$out/test-classes" "$out/generated-sources/r"

unpack() { # <aar> <classes dir>
  local name dir
  name=$(basename "$1" .aar); dir="$out/aar/$name"
  if [ ! -d "$dir" ]; then
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/MANIFEST.MF'
    done
  fi
  echo "$dir"
}

res=() packages=()
while read -r aar || [ -n "$aar" ]; do
  [ -n "$aar" ] || continue
  dir=$(unpack "$aar" "$out/classes")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    copy="$out/aar-res/$(basename "$dir")"
    if [ ! -d "$copy" ]; then
      cp -r "$dir/res" "$copy"
      # aapt (Android 10) reads neither <id name="x"/> nor android:lStar.
      find "$copy" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
    fi
    res+=(-S "$copy")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done < "$out/aars-main.txt"

while read -r aar || [ -n "$aar" ]; do
  [ -n "$aar" ] && ! grep -qxF "$aar" "$out/aars-main.txt" && unpack "$aar" "$out/test-classes" > /dev/null
done < "$out/aars-test.txt"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$extra" \
  -S "$base/src/main/res" "${res[@]}" > /dev/null

mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=it.blackout.mesh
PROPS
