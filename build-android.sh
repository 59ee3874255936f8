#!/usr/bin/env bash
# Android and native steps of the build, called by Maven (pom.xml) as: build-android.sh TARGET FRAMEWORK_RES_APK
# - aapt makes R (app and AAR packages) and the resource APK that Robolectric reads;
# - test_config.properties tells Robolectric where that APK and the manifest are;
# - target/native holds lept, tess (Debian's Leptonica, Tesseract) and the mixed_sample stand-in.
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
target=$1
framework=$2
aars="$target/aar"
gen="$target/generated-sources/r"
mkdir -p "$gen" "$target/test-config/com/android/tools" "$target/native" "$target/classes"

# Each AAR unpacked beside itself; its classes go where javac and the tests find them.
for aar in "$aars"/*.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d "$target/classes"
  done
done

res_args=(-S "$root/src/main/res")
packages=()
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  if [ -f "$dir/AndroidManifest.xml" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
  -J "$gen" --extra-packages "$extra" -F "$target/resources.apk"

cat > "$target/test-config/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.apk
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=vxg.lotto.ont.library
EOF

arch=$(gcc -print-multiarch)
ln -sf "/usr/lib/$arch/liblept.so" "$target/native/liblept.so"
ln -sf "/usr/lib/$arch/libtesseract.so" "$target/native/libtess.so"
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
g++ -shared -fPIC -O2 -o "$target/native/libmixed_sample.so" "$root/stubs/native/mixed_sample.cpp" \
  -I"$java_home/include" -I"$java_home/include/linux" $(pkg-config --cflags --libs opencv4)
