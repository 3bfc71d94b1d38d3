#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aar (their classes onto the class
# path, their res/ for aapt), then runs Debian's aapt to make R and the resource apk Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# R classes that the project writes by hand: aapt must not generate these.
HANDWRITTEN=" mpp.common androidx.lifecycle.runtime androidx.recyclerview "
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aar/x
RES_ARGS=()
PACKAGES=()
for aar in $T/aar/runtime/*.aar $T/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    if [[ $aar == $T/aar/test/* ]]; then
        [ -e "$T/aar/runtime/$name.aar" ] && continue
        classes=$T/test-classes
    else
        classes=$T/classes
    fi
    dir=$T/aar/x/$name
    if [ ! -d "$dir" ]; then
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
        done
        # aapt v1 does not read aapt2's short form of an id declaration.
        if [ -d "$dir/res/values" ]; then
            sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$dir"/res/values/*.xml
        fi
    fi
    [ "$classes" = "$T/test-classes" ] && continue
    [ -d "$dir/res" ] && RES_ARGS+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -n "$package" ] && [ -d "$dir/res" ] && [[ $HANDWRITTEN != *" $package "* ]]; then
        PACKAGES+=("$package")
    fi
done

# Attributes newer than Debian's framework-res (API 29) that the libraries' resources name, declared
# at their android-all ids in a stub 'android' package that aapt reads beside framework-res.
STUB=$T/android-stub
mkdir -p $STUB/res/values
cat > $STUB/AndroidManifest.xml <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > $STUB/res/values/public.xml <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
# aapt warns that the stub's attr table is longer than framework-res's: expected, left out.
quiet() { grep -vE "beyond type entryCount|entry count inconsistent" >&2 || true; }
aapt package -f -x -M $STUB/AndroidManifest.xml -S $STUB/res -I $FRAMEWORK -F $STUB/android-stub.apk 2> >(quiet)

extra=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I $FRAMEWORK -I $STUB/android-stub.apk -S src/main/res "${RES_ARGS[@]}" \
    -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_ 2> >(quiet)
