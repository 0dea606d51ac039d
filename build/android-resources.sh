#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar/{main,test}, puts their classes on the main
# and test class paths, and compiles the app's resources with the libraries' into the resources
# apk that Robolectric loads, making the libraries' R classes. Usage: android-resources.sh
# <build directory> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
res=(-S "$base/src/main/res")
packages=()
for scope in main test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    mkdir -p "$classes"
    for aar in "$target/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$target/aar/unpacked/$(basename "$aar" .aar)
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        [ "$scope" = main ] || continue
        if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
            # aapt v1 reads only the long form of an id item.
            find "$dir/res" -name '*.xml' -exec sed -i -E 's|<id name="([^"]*)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
            res+=(-S "$dir/res")
        elif [ ! -s "$dir/R.txt" ]; then
            continue
        fi
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    done
done
gen=$target/generated-sources/r
rm -rf "$gen"
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" "${res[@]}" \
    -A "$base/src/main/assets" --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F "$target/resources.apk"
# The app's own R is the checked-in one, whose ids res/values/public.xml pins.
rm -f "$gen/com/garvavo/ultrasound/R.java"
