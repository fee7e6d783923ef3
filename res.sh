#!/usr/bin/env bash
# Runs in target/: unpacks the AARs (classes into classes/), packs the app's, Capacitor's and the
# AARs' resources with the assets into app.apk, writes the library R classes into r/ and points
# Robolectric at app.apk.
set -e
root=$(cd .. && pwd)
cap=$root/node_modules/@capacitor/android/capacitor/src/main
rm -rf aar-x r assets && mkdir -p aar-x classes r assets/public test-classes/com/android/tools
res=(-S "$root/src/main/res" -S "$cap/res")
packages=com.getcapacitor.android
for aar in aar/*.aar; do
    dir=aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d classes
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done
find aar-x -path '*/res/values*/*.xml' -exec sed -i -E 's|<id name="([^"]*)" */>|<item type="id" name="\1"/>|g' {} +
cp -r "$root/src/main/assets/." "$cap/assets/." assets/
cp "$root/node_modules/@capacitor/core/cordova.js" assets/public/
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res[@]}" -A assets \
    -I /usr/share/android-framework-res/framework-res.apk -F app.apk -J r --extra-packages "$packages"
rm r/de/melvetec/app/R.java
echo "android_resource_apk=$PWD/app.apk" > test-classes/com/android/tools/test_config.properties
