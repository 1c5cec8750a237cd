#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aars, puts their classes on the
# class paths, and compiles src/main/res with Debian's aapt2 (in the aapt package) into R classes
# and the resource apk that Robolectric loads. aapt2 numbers the types as the first commit's build
# did (anim 0x01, ...), so public.xml can pin the anim ids app.share.AnimIds holds.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
RES=()
PKGS=()
for scope in compile runtime test provided; do
  [ -d $T/aars/$scope ] || continue
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aars/$scope/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $out
    done
    if [ $scope != test ]; then
      # later overlays win: libraries in reverse, the app last
      [ -d "$d/res" ] && aapt2 compile --dir "$d/res" -o "$d.flat.zip" && RES=(-R "$d.flat.zip" "${RES[@]}")
      p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      [ -n "$p" ] && PKGS+=("$p")
    fi
  done
done
aapt2 compile --dir src/main/res -o $T/aar-x/app.flat.zip
aapt2 link --auto-add-overlay --manifest src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${RES[@]}" -R $T/aar-x/app.flat.zip \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" --java $T/generated-sources/r -o $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.zenvevio.glass
P
