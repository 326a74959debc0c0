#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, where javac
# and surefire see them. Debian's aapt then makes R.java for the app and each AAR's package from
# src/main/res and the AARs' res/, and target/resources.apk for Robolectric.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes aars generated-sources/r
res="" packages=""
for aar in aar/*.aar; do
    dir=aars/$(basename "$aar" .aar)
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
    [ ! -d "$dir/res" ] || res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
    --extra-packages "${packages#:}" -F resources.apk
