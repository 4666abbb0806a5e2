#!/usr/bin/env bash
# What Maven cannot do for an Android app, run by the pom before compiling: unpacks the AARs
# (their classes into target/classes), merges the assets and runs Debian's aapt for the R classes
# and the resource packages that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/assets $T/test-assets
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=(-S src/main/res -S $CAP/res)
pkgs=com.getcapacitor.android
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  if [ -d "$d/res" ]; then
    # Debian's aapt wants ids declared in values files as items.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=:$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  fi
done

# The app's assets: Capacitor's bridge script, src/main/assets and the three.js that shell.json lists.
mkdir -p $T/assets/vendor/three/build
cp $CAP/assets/native-bridge.js $T/assets/
cp -r src/main/assets/. $T/assets/
cp node_modules/three/build/three.module.js $T/assets/vendor/three/build/
# Robolectric's runs and tests: the same assets with src/test/assets laid over them.
cp -r $T/assets $T/test-assets
cp -r src/test/assets/. $T/test-assets/

aapt_package() {
  aapt package -f --auto-add-overlay --min-sdk-version 23 --extra-packages "$pkgs" \
    -M src/main/AndroidManifest.xml -I $FW "${res[@]}" "$@"
}
aapt_package -m -J $T/generated-sources/r -A $T/assets -F $T/app.ap_
aapt_package -A $T/test-assets -F $T/test.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.torvorio.online\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/test.ap_" > $T/test-classes/com/android/tools/test_config.properties
