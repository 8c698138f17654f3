#!/usr/bin/env bash
# Unpacks each AAR that Maven resolved: its classes.jar into target/classes, its res/ and manifest
# into target/aar/<name>/, patched so that Debian's aapt (v1) can link them. Writes the packages
# whose classes read their own R to target/aar-packages.txt for aapt's --extra-packages.
set -euo pipefail
cd "$(dirname "$0")/target"
cmp -s aar-paths.txt aar/.done && exit 0
rm -rf aar classes && mkdir -p aar classes
packages=()
IFS=: read -ra aars < aar-paths.txt || true
for aar in "${aars[@]}"; do
    name=$(basename "$aar" .aar)
    dir=aar/$name
    mkdir -p "$dir"
    unzip -qo "$aar" 'classes.jar' 'res/*' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
    if [ -f "$dir/classes.jar" ]; then
        mkdir -p "$dir/classes"
        unzip -qo "$dir/classes.jar" -d "$dir/classes"
        pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        if grep -rqa "${pkg//.//}/R\\$" "$dir/classes"; then
            packages+=("$pkg")
        fi
        cp -r "$dir/classes/." classes/
        rm -rf "$dir/classes" "$dir/classes.jar"
    fi
done
shopt -s nullglob
for values in aar/*/res/values/values.xml; do
    sed -i -E -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"\s*/>#<attr name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' \
        -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item format="fraction" name="\1" type="dimen">\2</item>#g' \
        "$values"
done
for layout in aar/*/res/layout*/*.xml; do sed -i 's#"@id/#"@+id/#g' "$layout"; done
rm -rf aar/*/res/*-v3[0-9]*
(IFS=:; echo "${packages[*]}") > aar-packages.txt
cp aar-paths.txt aar/.done
