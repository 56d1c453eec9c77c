#!/usr/bin/env bash
# Unpacks the support library AARs onto the class path and lets Debian's aapt make R.java and
# the resources package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf "$t/aar" && mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/aapt"
resargs=()
n=0
unpack() { # list-file, classes-dir
    local f
    for f in $(tr ':' ' ' < "$1"); do
        n=$((n + 1))
        local d="$t/aar/$n"
        mkdir -p "$d" && unzip -q -o "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
        done
        if [ -d "$d/res" ]; then resargs+=(-S "$d/res"); fi
    done
    rm -rf "$2/META-INF"
}
unpack "$t/aars-main.txt" "$t/classes"
unpack "$t/aars-test.txt" "$t/test-classes"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res -A src/main/assets "${resargs[@]}" \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.v7.recyclerview:android.support.coordinatorlayout \
    -J "$t/generated-sources/r" -F "$t/aapt/resources.ap_"
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/aapt/resources.ap_
PROPS
