#!/usr/bin/env bash
# Runs Debian's aapt over the app's res (first, so it wins) and the exploded AARs' res: writes R.java for the app
# and each library package, the resource package target/app.ap_ (with the assets), and Robolectric's test config.
set -euo pipefail
app_package=$1
src=../src/main
aar_dir=../android-libs/target/aar
res_args=() pkgs=()
for d in "$aar_dir"/*/; do
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res_args+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
mkdir -p target/generated-sources/r "$src/assets" target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M "$src/AndroidManifest.xml" -S "$src/res" "${res_args[@]}" -A "$src/assets" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J target/generated-sources/r -F target/app.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$(pwd)/$src/AndroidManifest.xml
android_resource_apk=$(pwd)/target/app.ap_
android_custom_package=$app_package
PROPS
