#!/usr/bin/env bash
# Unpacks the libraries' AARs (classes into target/classes and target/test-classes) and runs
# Debian's aapt over src/main/res and the libraries' res/ to make R and target/resources.ap_.
set -e
fw="$1"
cd "$(dirname "$0")"
t="${2:-target}"
if [ ! -f $t/aars-x/.done ]; then
    mkdir -p $t/aars-x $t/classes $t/test-classes
    for a in $t/aars/*.aar $t/test-aars/*.aar; do
        d=$t/aars-x/$(basename "$a" .aar)
        mkdir -p "$d" && unzip -qo "$a" -d "$d"
        case "$a" in $t/test-aars/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
        [ -d "$d/libs" ] && for j in "$d"/libs/*.jar; do unzip -qo "$j" -d $out; done
    done
    touch $t/aars-x/.done
fi
res=() pkgs=()
for d in $t/aars-x/*/; do
    case "$d" in *media3*|*monitor*|*espresso*) continue ;; esac
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
mkdir -p $t/generated-sources/r
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res \
    "${res[@]}" --auto-add-overlay --extra-packages "$extra" -I "$fw" -F $t/resources.ap_
