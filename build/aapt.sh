#!/bin/bash
# Unpacks the AARs, links the resources with Debian's aapt2 into target/resources.ap_ and R.java,
# and tells Robolectric where the manifest and the resources are.
set -e
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/rzip && mkdir -p $T/aar $T/rzip $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
for kind in main test; do
    for a in $T/aars/$kind/*.aar; do
        d=$T/aar/$(basename "$a" .aar)
        unzip -qo "$a" -d "$d"
        out=$T/classes; [ $kind = test ] && out=$T/test-classes
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$j" ] && unzip -qo "$j" -d $out
        done
        if [ $kind = main ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
            aapt2 compile --dir "$d/res" -o $T/rzip/$(basename "$d").zip
        fi
    done
done
aapt2 compile --dir src/main/res -o $T/app-res.zip
# the ids src/main/java/androidx/recyclerview/R.java hard-codes keep their values
sed -nE 's/.*class (attr|dimen|id) .*/\1/p; s/.*int ([A-Za-z_0-9]+) = (0x7f[0-9a-f]+);.*/\1 = \2/p' \
    src/main/java/androidx/recyclerview/R.java \
    | awk '/^(attr|dimen|id)$/ {t=$1; next} {print "com.mjx.mdrone:" t "/" $0}' > $T/stable-ids.txt
R=""; for z in $T/rzip/*.zip; do R="$R -R $z"; done
ASSETS=""; [ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt2 link -I $FW --manifest src/main/AndroidManifest.xml --auto-add-overlay $R $T/app-res.zip $ASSETS \
    --java $T/generated-sources/r --stable-ids $T/stable-ids.txt \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:com.facebook.drawee \
    -o $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.mjx.mdrone
PROPS
