#!/bin/bash
# Unpacks the AARs that Maven copied to the build folder (target, or $1), puts their classes in target/classes and
# makes R (com.elnorel.ObrasPublicas.R and each library's R) with Debian's aapt.
set -e
cd "$(dirname "$0")/.."
T="${1:-$PWD/target}"
mkdir -p $T/classes $T/generated-sources/r
S_ARGS=""
PKGS=""
for aar in $T/aar/*.aar; do
    d=$T/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    unzip -qo "$d/classes.jar" -d $T/classes
    if [ -d "$d/res" ]; then
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
        S_ARGS="$S_ARGS -S $d/res"
    fi
    PKGS="${PKGS:+$PKGS:}$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res $S_ARGS -I /usr/share/android-framework-res/framework-res.apk \
    --custom-package com.elnorel.ObrasPublicas --extra-packages "$PKGS" -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.elnorel.ObrasPublicas
PROPS
