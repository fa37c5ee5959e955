#!/usr/bin/env bash
# Called by the build (generate-sources): puts every aar's classes into the output folder and runs
# aapt over the app's resources and those of the three support aars that carry resources. It writes
# the R classes, the resource apk and the file through which Robolectric loads both.
# Usage: build-res.sh <build folder> <framework-res.apk>
set -euo pipefail
out=$1
framework=$2
base=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/aar"
for aar in "$out"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then
      (cd "$out/classes" && jar xf "$dir/classes.jar")
    fi
  fi
done
res() { ls -d "$out"/aar/com.android.support."$1"-*/res; }
aapt package -f -m --auto-add-overlay \
  -J "$out/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" -S "$(res appcompat-v7)" -S "$(res coordinatorlayout)" -S "$(res support-compat)" \
  --extra-packages android.support.v7.appcompat:android.support.coordinatorlayout:android.support.compat \
  -I "$framework" \
  -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=jp.co.syvimex.sample
PROPS
