#!/usr/bin/env bash
# Maven puts no AAR on a class path. This unzips the AARs copied to target/dependency, makes R and the
# resource apk with Debian's aapt, puts the AARs' classes in target/classes and tells Robolectric
# where the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/generated-sources/r $t/classes/com/android/tools
res=(-S src/main/res)
packages=
for aar in $t/dependency/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    python3 -m zipfile -e "$aar" "$d"
    if [ -f "$d/classes.jar" ]; then
        python3 -m zipfile -e "$d/classes.jar" $t/classes
    fi
    if [ -d "$d/res" ]; then
        # Two forms that aapt v1 rejects.
        find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
            -e '/<attr [^>]*name="android:/ s/ format="[^"]*"//' {} +
        res+=(-S "$d/res")
    fi
    packages="$packages${packages:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$packages"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.sollania.sdk\n' \
    "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/classes/com/android/tools/test_config.properties
