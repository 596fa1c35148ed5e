#!/usr/bin/env bash
# Build step run by Maven at generate-sources: puts the classes of each AAR on the class path
# (target/classes, test-only AARs in target/test-classes), compiles the resources with Debian's
# aapt into R.java and a resource apk, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt"

res_args=() packages=()
for aar in $(tr ':' ' ' < "$T/aar-test.txt"); do
    dir="$T/aar/$(basename "$aar" .aar)"
    into="$T/test-classes"
    if tr ':' '\n' < "$T/aar-main.txt" | grep -qxF "$aar"; then
        into="$T/classes"
    fi
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$into" && jar xf "$jar")
    done
    rm -rf "$into/META-INF"
    if [ "$into" = "$T/classes" ]; then
        [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -J "$T/generated-sources/aapt" -F "$T/resources.ap_" \
    -S src/main/res -A src/main/assets "${res_args[@]}" \
    --extra-packages "$extra"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.lanbevo.citypizza.CityPizza
EOF
