#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes beside the app's, and compiles every resource with Debian's aapt
# into target/app.apk and R classes, which Robolectric finds through test_config.properties.
set -eu
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
for aar in $t/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d"
    unzip -q "$aar" -d "$d"
    unzip -q -o "$d/classes.jar" -d $t/classes -x 'META-INF/*'
    pkgs+=:$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml")
    [ -d "$d/res" ] || continue
    # aapt 1 reads neither <id name="…"/> nor android:lStar (API 31).
    find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
    res+=(-S "$d/res")
done
mkdir -p $t/generated-sources/r $t/classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $cap/assets \
    -J $t/generated-sources/r --extra-packages $pkgs -F $t/app.apk
# The app's R is src/main/java/kz/draretor/app/R.java, pinned by res/values/public.xml.
rm $t/generated-sources/r/kz/draretor/app/R.java
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$t/app.apk" \
    "$PWD/src/main/AndroidManifest.xml" > $t/classes/com/android/tools/test_config.properties
