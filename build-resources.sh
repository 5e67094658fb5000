#!/bin/bash
# Puts the support library AARs' classes on the class path and links the app's resources with
# aapt2 into target/resources.ap_ (what Robolectric loads) and R into target/generated-sources/r.
set -e
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/res-zips $T/generated-sources/r
mkdir -p $T/aar $T/res-zips $T/classes $T/test-classes $T/generated-sources/r
zips=()
pkgs=()
for scope in compile test; do
    dest=$T/classes
    [ $scope = test ] && dest=$T/test-classes
    for aar in $T/aars/$scope/*.aar; do
        [ -e "$aar" ] || continue
        dir=$T/aar/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qqo "$jar" -x 'META-INF/*' -d $dest 2>/dev/null
        done
        if [ $scope = compile ] && [ -s "$dir/R.txt" ]; then
            aapt2 compile --dir "$dir/res" -o "$T/res-zips/$(basename "$dir").zip"
            zips+=("$T/res-zips/$(basename "$dir").zip")
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
        fi
    done
done
aapt2 compile --dir src/main/res -o $T/res-zips/app.zip
aapt2 link -I $FRAMEWORK --manifest src/main/AndroidManifest.xml --auto-add-overlay "${zips[@]}" \
    -R $T/res-zips/app.zip --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    --custom-package net.brisavia.android.mtg -A src/main/assets \
    --java $T/generated-sources/r -o $T/resources.ap_
