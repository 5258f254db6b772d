#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): unpacks the support AARs onto the class
# paths, compiles and links the resources with Debian's aapt2 into target/resources.ap_ and the R
# classes, tells Robolectric where they are, builds the native AES library and the hosts file
# that points the device's name at this machine.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar-res $T/generated-sources/r $T/native

unpack() { # aar-dir classes-dir
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aar-x/$(basename "$aar" .aar); rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      aapt2 compile --dir "$d/res" -o $T/aar-res/$(basename "$aar" .aar).zip
      PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
  done
}
PKGS=app
unpack $T/aars $T/classes
unpack $T/test-aars $T/test-libs

aapt2 compile --dir src/main/res -o $T/app-res.zip
LIBS=()
for z in $T/aar-res/*.zip; do LIBS+=(-R "$z"); done
aapt2 link -o $T/resources.ap_ -I $FW --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${LIBS[@]}" -R $T/app-res.zip -A src/main/assets --java $T/generated-sources/r --extra-packages "$PKGS"

cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
P
echo "127.0.0.1 dc5c44mpgj" > $T/hosts

# The app's native AES library (src/main/c), built for this machine's JVM into java.library.path.
JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" -o $T/native/libaescrypter.so src/main/c/aescrypter.c
