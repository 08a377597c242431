#!/usr/bin/env bash
# Unpacks the support library's AARs that Maven copied to target/aar, puts their classes on the
# class path (through target/classes), and runs Debian's aapt over the app's res/ and every AAR's res/:
# it writes R for the app and each library package, and the resource package Robolectric loads.
# Arguments: project dir, build dir, framework-res.apk.
set -euo pipefail
base=$1
target=$2
framework=$3

aars=$target/aar
mkdir -p "$target/classes" "$target/aar-classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"
        mkdir -p "$dir"
        (cd "$dir" && unzip -qo "$aar")
        if [ -f "$dir/classes.jar" ]; then
            (cd "$target/aar-classes" && unzip -qo "$dir/classes.jar" -x 'META-INF/*')
        fi
    fi
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

cp -r "$target/aar-classes/." "$target/classes/"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" \
    -J "$target/generated-sources/r" \
    --extra-packages "$extra" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=polis.app.callrecorder
PROPS
