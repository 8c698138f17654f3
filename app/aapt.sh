#!/usr/bin/env bash
# Links the app's resources with those of its libraries through Debian's aapt: R for the app (read
# by kotlinc and javac) and R for the libraries whose classes read their own (javac only), and the
# resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
libs=../libs/target
res=()
for dir in "$libs"/aar/*/res; do res+=(-S "$dir"); done
rm -rf target/generated-sources/r target/generated-sources/r-app
mkdir -p target/generated-sources/r target/generated-sources/r-app/com/zenlalin/knowncalls
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(cat "$libs/aar-packages.txt")" \
    -J target/generated-sources/r -F target/resources.ap_
mv target/generated-sources/r/com/zenlalin/knowncalls/R.java target/generated-sources/r-app/com/zenlalin/knowncalls/
