#!/bin/bash
# Unpacks the AARs that Maven copied, puts their classes on the class path and makes every R class
# and the resource apk with Debian's aapt. Argument: the build directory (target).
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
unpack() { # $1: folder of AARs, $2: where their classes go
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        dir="${aar%.aar}"
        mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
        for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$j" ] && (cd "$2" && jar xf "$j" && rm -rf META-INF)
        done
    done
    return 0
}
unpack "$target/aar-files/main" "$target/classes"
unpack "$target/aar-files/test" "$target/test-aar-classes"
res=(-S "$root/src/main/res")
packages=com.garmeria.esupcommon
for dir in "$target"/aar-files/main/*/; do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done
mkdir -p "$target/generated-sources/r" "$target/aapt"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    -J "$target/generated-sources/r" -F "$target/aapt/resources.ap_" --extra-packages "$packages"
