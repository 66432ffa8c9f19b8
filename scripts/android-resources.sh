#!/usr/bin/env bash
# Puts the AARs' classes on the classpath (target/classes) and compiles the app's, the bridge's and
# the AARs' resources with aapt v1: the R classes into target/generated-sources/r and the resource
# APK that Robolectric loads into target/resources.apk. Maven runs it in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar-unpacked target/assets target/generated-sources/r
mkdir -p target/classes target/aar-unpacked target/assets target/generated-sources/r

res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in target/aars/*.aar; do
    dir=target/aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 does not know aapt2's short form of an id.
        find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done

cp -r src/main/assets/. target/assets/
cp "$capacitor/assets/native-bridge.js" target/assets/
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    -A target/assets -J target/generated-sources/r \
    --custom-package com.zoho.accounts.externalframework --extra-packages "$packages" \
    -F target/resources.apk
