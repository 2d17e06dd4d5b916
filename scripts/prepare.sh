#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AARs, makes R and the resource package with
# Debian's aapt, tells Robolectric where they are, and builds the native stand-in library.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools

res_args=() packages=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "../$name.aar")
    [ -f "$dir/classes.jar" ] && (cd $T/classes && jar xf "../aar/$name/classes.jar")
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -E -i \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    fi
    touch "$dir/.done"
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
rm -rf $T/classes/META-INF

# AARs that only the tests use (Robolectric's androidx.test): classes for the test class path.
for aar in $T/aar-test/*.aar; do
  [ -f "$T/aar/$(basename "$aar")" ] || (cd $T/test-classes && unzip -qo "../aar-test/$(basename "$aar")" classes.jar \
    && jar xf classes.jar && rm classes.jar)
done
rm -rf $T/test-classes/META-INF

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.rensania.accelerator
PROPS

JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -o $T/libnative-lib.so stubs/native-lib/native-lib.c -lpthread
