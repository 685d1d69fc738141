#!/usr/bin/env bash
# Called by the pom in generate-sources, after maven-dependency-plugin has copied the AARs to
# target/aar/main and target/aar/test. Maven puts no AAR on a class path, so this unpacks each
# one's classes (into target/classes or target/test-classes), links the app's resources with
# theirs through Debian's aapt into target/resources.ap_ (which Robolectric reads), and compiles
# the libraries' R classes. The app's own R.java stays the one in src/main/java.
set -euo pipefail
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar/unpacked
gen=$target/generated-sources/aapt
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes"

res=()
packages=()
for scope in main test; do
    out=$target/classes
    [ "$scope" = test ] && out=$target/test-classes
    for aar in "$target/aar/$scope"/*.aar; do
        dir=$work/$(basename "$aar" .aar)
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
        done
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
            if [ -d "$dir/res" ]; then
                # aapt 10 knows neither the <id name="x"/> shorthand nor android:lStar (API 31);
                # a local attr keeps the styleable field name that core reads.
                find "$dir/res" -name '*.xml' -exec sed -i \
                    -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item name="\1" type="id"/>|g' \
                    -e 's|<attr name="android:lStar"[[:space:]]*/>|<attr name="android_lStar" format="float"/>|g' \
                    -e 's|android:lStar=|app:lStar=|g' {} +
                res+=(-S "$dir/res")
            fi
        fi
    done
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" -F "$target/resources.ap_" -J "$gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

find "$gen" -name R.java ! -path '*/com/calberex/yunji/R.java' -print0 \
    | xargs -0 javac -nowarn -encoding UTF-8 -d "$target/classes"
