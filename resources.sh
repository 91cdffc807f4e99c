#!/usr/bin/env bash
# Build step, run by Maven (generate-sources) with the folder of the AARs and Android's
# framework-res.apk: unpacks the AARs, puts their classes on the class path (target/classes), and runs Debian's aapt
# over the app's resources and the libraries' to make R (target/generated-sources/r, one R for each
# library package that has resources) and the resource package Robolectric loads (target/resources.ap_).
set -euo pipefail
aars=$1 framework=$2
cd "$(dirname "$0")"
top=$PWD
mkdir -p target/classes/com/android/tools target/generated-sources/r
res=() packages=()
for file in "$aars"/*.aar; do
    aar=${file%.aar}
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    if [ -f "$aar/classes.jar" ]; then
        unzip -qo "$aar/classes.jar" -d target/classes
    fi
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        res+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done
assets=()
if [ -d src/main/assets ]; then
    assets=(-A src/main/assets)
fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
    -I "$framework" -J target/generated-sources/r -F target/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# Robolectric finds the app's manifest and resources through this file.
cat > target/classes/com/android/tools/test_config.properties <<PROPERTIES
android_resource_apk=$top/target/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_custom_package=com.pelreVan
PROPERTIES
