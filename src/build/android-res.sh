#!/usr/bin/env bash
# Build step that pom.xml runs in generate-sources, after copy-dependencies has left the AARs in
# target/aar/main (the app's) and target/aar/test (the tests'). Maven puts no AAR on a class path,
# so each one is unpacked and its classes.jar goes into target/classes or target/test-classes.
# Debian's aapt then links src/main/res with every AAR's res/ against framework-res.apk, writing R
# for the app and each AAR's package, and the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/../.."
t=target

unpack() { # $1: folder of .aar files, $2: where their classes go
    for aar in "$t/aar/$1"/*.aar; do
        [ -e "$aar" ] || continue
        [ "$1" = main ] || [ ! -e "$t/aar/main/${aar##*/}" ] || continue
        rm -rf "${aar%.aar}" && unzip -qo "$aar" -d "${aar%.aar}"
        [ ! -f "${aar%.aar}/classes.jar" ] || unzip -qo "${aar%.aar}/classes.jar" -d "$2"
    done
}
unpack main "$t/classes"
unpack test "$t/test-classes"

res=(-S src/main/res)
packages=()
for dir in "$t"/aar/main/*/; do
    if [ -d "$dir/res" ]; then
        # aapt 1 does not know the short <id name="..."/> form.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
done

mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=io.weldaria.masterConnect
PROPERTIES
