#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources) with the build folder, target. Unpacks the AARs that
# copy-dependencies put in target/aars, puts their classes in target/classes, and links their res/
# with the app's own by Debian's aapt, which writes the R sources and target/resources.ap_ (the
# resources that Robolectric loads).
set -euo pipefail
shopt -s nullglob
target=$1
out=$target/aar
rm -rf "$out" "$target/generated-sources/r"
mkdir -p "$out" "$target/classes" "$target/generated-sources/r"
packages=()
res=()
for aar in "$target"/aars/*.aar; do
    dir=$out/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        unzip -qo "$jar" -d "$target/classes"
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # aapt v1 takes no <id name="..."/> tag: write it as an item of type id.
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" -J "$target/generated-sources/r" -F "$target/resources.ap_"
