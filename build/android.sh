#!/usr/bin/env bash
# Called by pom.xml in generate-sources: unpacks the AARs that Maven listed, puts their classes
# beside ours (test-only ones beside the tests), and makes R and resources.ap_ with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar" "$T/aar-res" "$T/generated-sources/r"

main_aars=$(tr ':' '\n' < "$T/aars-main.txt" | sort -u)
test_aars=$(comm -13 <(echo "$main_aars") <(tr ':' '\n' < "$T/aars-test.txt" | sort -u))

unpack() { # $1 AAR, $2 classes folder
    local dir=$T/aar/$(basename "$1" .aar)
    [ -d "$dir" ] || unzip -qo "$1" -d "$dir"
    if [ ! -f "$dir/.in-$(basename "$2")" ]; then
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$2"
        done
        touch "$dir/.in-$(basename "$2")"
    fi
}

res_args=(-S src/main/res -S "$T/ids-res")
packages=()
for aar in $main_aars; do
    unpack "$aar" "$T/classes"
    dir=$T/aar/$(basename "$aar" .aar)
    [ -d "$dir/res" ] || continue
    res=$T/aar-res/$(basename "$aar" .aar)
    if [ ! -d "$res" ]; then
        # aapt v1 reads an older resource format: rewrite what it refuses.
        cp -r "$dir/res" "$res"
        rm -rf "$res"/*-v3[1-9]
        find "$res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
            -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
    fi
    res_args+=(-S "$res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in $test_aars; do unpack "$aar" "$T/test-classes"; done

# An @id/x used before its @+id/x fails in aapt v1: declare every such id once.
mkdir -p "$T/ids-res/values"
{
    echo '<?xml version="1.0" encoding="utf-8"?><resources>'
    grep -rhoE '@\+id/[A-Za-z0-9_.]+' src/main/res "$T/aar-res" 2>/dev/null | sort -u \
        | sed -E 's#@\+id/(.*)#<item type="id" name="\1"/>#'
    echo '</resources>'
} > "$T/ids-res/values/ids.xml"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I "$FRAMEWORK" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=im.crisp.client
PROPS
