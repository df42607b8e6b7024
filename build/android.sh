#!/usr/bin/env bash
# Puts the classes of the AARs that Maven resolved (target/aar) on the class path, links the app's
# resources with theirs through aapt, and points Robolectric at the resulting apk.
set -euo pipefail
t=$1
cd "$(dirname "$0")/.."
res=() pkgs=()
for a in "$t"/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" "$t/classes"
    unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$t/classes"; fi
    # aapt v1 reads no <id name="x"/> in a values file
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
    fi
  fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
mkdir -p "$t/generated-sources/r" "$t/classes/com/android/tools"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F "$t/app.apk" \
  -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# the app's own R classes are first-commit files
rm -rf "$t/generated-sources/r/com/ralderix/hercules3"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n' "$t/app.apk" \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/src/main/assets" > "$t/classes/com/android/tools/test_config.properties"
