#!/usr/bin/env bash
# Turns the AARs that Maven copied into target/aars into a class path and the R classes:
# unzips each AAR's classes.jar into target/classes, links every res/ folder with Debian's aapt,
# and writes the test_config.properties that Robolectric reads.
set -euo pipefail
target=$(cd "$1" && pwd)
base=$(pwd)
aars="$target/aars"
work="$target/aar-unpacked"
gen="$target/generated-sources/r"
classes="$target/classes"
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$classes"
res_args=()
packages=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$work/$name"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        [ "$pkg" != "androidx.cardview" ] && packages+=("$pkg")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -J "$gen" -F "$target/reikirooms.ap_"
mkdir -p "$classes/com/android/tools"
cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/reikirooms.ap_
PROPS
