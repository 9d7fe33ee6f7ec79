#!/usr/bin/env bash
# Build step: unpacks the AARs' classes for javac and the tests, and compiles the app's res and assets
# with the AARs' res in one aapt run into R classes and the resources file Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar-res"
resArgs=()
packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    out="$target/classes"
    case "$name" in monitor-*) out="$target/test-classes" ;; esac
    if unzip -l "$aar" classes.jar >/dev/null 2>&1; then
        unzip -qo "$aar" classes.jar -d "$target/aar-res/$name"
        unzip -qo "$target/aar-res/$name/classes.jar" -d "$out"
    fi
    unzip -qo "$aar" AndroidManifest.xml -d "$target/aar-res/$name"
    if unzip -l "$aar" 'res/*' >/dev/null 2>&1; then
        rm -rf "$target/aar-res/$name/res"
        unzip -qo "$aar" 'res/*' -d "$target/aar-res/$name"
        # aapt 1 reads neither <id name="x"/> nor the newer android:lStar attribute.
        find "$target/aar-res/$name/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' {} +
        resArgs+=(-S "$target/aar-res/$name/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$target/aar-res/$name/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resArgs[@]}" \
    "${assets[@]}" -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$extra"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(pwd)/$target/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.ixvitor.bible
PROPS
