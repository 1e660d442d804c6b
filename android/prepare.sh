#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven puts no AAR on a class path, so this unpacks the classes
# of the AARs it copied to target/aar (test-scope ones into test-classes), compiles the app's
# resources with those of the AARs through Debian's aapt into R sources and a resource apk, and
# tells Robolectric where the manifest and that apk are.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
exploded=$target/aar/exploded
rm -rf "$exploded" "$target/generated-sources/r"
mkdir -p "$exploded" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_args=()
packages=()
for aar in "$target"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$exploded/$name
    unzip -q -o "$aar" -d "$dir"
    out=$target/test-classes
    [ -f "$target/aar/main/$name.aar" ] && out=$target/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    if [ "$out" = "$target/classes" ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

manifest=$base/src/main/AndroidManifest.xml
apk=$target/resources.ap_
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$manifest" -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$apk"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.qualera.logiccalculator\n' \
    "$manifest" "$apk" > "$config/test_config.properties"
