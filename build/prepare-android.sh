#!/bin/bash
# Called by exec-maven-plugin in generate-sources (after dependency:copy-dependencies put the AARs in target/aar/{main,test}).
#  1. unpacks each AAR; its classes.jar (+ libs/*.jar) go into target/classes (test-only AARs into target/test-classes)
#  2. runs Debian's aapt (v1) over app + library res: R.java for the app package and every library package,
#     and target/robolectric/resources.ap_
#  3. writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASEDIR=$1; TARGET=$2; PKG=$3
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES not found: apt-get install -y android-framework-res" >&2; exit 1; }

UNPACK=$TARGET/aar-unpacked
mkdir -p "$UNPACK" "$TARGET/classes" "$TARGET/test-classes" "$TARGET/generated-sources/r" "$TARGET/robolectric"

unpack_classes() { # $1 = unpacked aar dir, $2 = destination class dir
  local jar
  for jar in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -q -o "$jar" -d "$2"
  done
  rm -f "$2/module-info.class" "$2"/META-INF/versions/*/module-info.class
  return 0
}

fix_res() { # rewrite aapt2-only syntax found in AAR res/values so aapt v1 accepts it
  [ -d "$1/res" ] || return 0
  find "$1/res" -path '*/values*/*.xml' -type f -print0 | xargs -0 -r perl -0pi -e '
    s#<id\s+name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g;                       # <id name=x/> -> <item type="id">
    s#<attr\s+format="[^"]*"\s+name="(android:[^"]+)"#<attr name="$1"#g;             # no format= on android: attrs
    s#<attr\s+name="(android:[^"]+)"\s+format="[^"]*"#<attr name="$1"#g;'
  # aapt v1 rejects a forward @id/x before the @+id/x that declares it in the same file
  find "$1/res" -name '*.xml' -not -path '*/values*' -type f -print0 | xargs -0 -r perl -pi -e 's#"\@id/#"\@+id/#g'
}

RES_ARGS=(); EXTRA_PKGS=()
for aar in "$TARGET"/aar/main/*.aar; do
  name=$(basename "$aar" .aar); dir=$UNPACK/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then rm -rf "$dir"; unzip -q -o "$aar" -d "$dir"; fix_res "$dir"; fi
  unpack_classes "$dir" "$TARGET/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
    EXTRA_PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# AARs only the tests need (androidx.test:monitor etc. brought by Robolectric)
for aar in "$TARGET"/aar/test/*.aar; do
  [ -f "$TARGET/aar/main/$(basename "$aar")" ] && continue
  name=$(basename "$aar" .aar); dir=$UNPACK/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then rm -rf "$dir"; unzip -q -o "$aar" -d "$dir"; fi
  unpack_classes "$dir" "$TARGET/test-classes"
done

# merged assets: library assets first, app assets last (app wins)
ASSETS_DIR=$TARGET/merged-assets; rm -rf "$ASSETS_DIR"; mkdir -p "$ASSETS_DIR"
for dir in "$UNPACK"/*/; do
  [ -f "$TARGET/aar/main/$(basename "$dir").aar" ] && [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$ASSETS_DIR/"
done
[ -d "$BASEDIR/src/main/assets" ] && cp -r "$BASEDIR/src/main/assets/." "$ASSETS_DIR/"

PKG_LIST=$(printf '%s\n' "${EXTRA_PKGS[@]}" | grep -v -x "$PKG" | sort -u | paste -sd: -)
rm -rf "$TARGET/generated-sources/r"; mkdir -p "$TARGET/generated-sources/r"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -S "$BASEDIR/src/main/res" "${RES_ARGS[@]}" -A "$ASSETS_DIR" \
  -I "$FRAMEWORK_RES" \
  --extra-packages "$PKG_LIST" \
  -J "$TARGET/generated-sources/r" \
  -F "$TARGET/robolectric/resources.ap_"

CFG=$TARGET/generated-test-resources/robolectric/com/android/tools
mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<P
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_resource_apk=$TARGET/robolectric/resources.ap_
android_custom_package=$PKG
P
# copy-dependencies refills target/aar on every build: removing it keeps AARs of an old version out of the next build
rm -rf "$TARGET/aar"
echo "prepare-android: ${#RES_ARGS[@]} res args, R packages: $PKG $PKG_LIST"
