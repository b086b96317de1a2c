#!/bin/sh
# Explode AAR/apklib deps copied by maven-dependency-plugin, compile all resources with
# Debian's aapt into one resource apk + R.java (app package and every library package),
# and point Robolectric at the result.  Usage: sh android-res.sh <app.package>   (cwd = project dir)
set -eu
APP_PKG=$1
FW=/usr/share/android-framework-res/framework-res.apk
EXTRA_PKGS=com.donkingliang.imageselector   # stand-in library: gets an R, has no resources of its own
T=$PWD/target
X=$T/aar/exploded
rm -rf "$X" "$T/aar-classes" "$T/generated-sources/r" "$T/generated-sources/apklib"
mkdir -p "$X" "$T/classes" "$T/aar-classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/generated-sources/apklib"

manifest_pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }
RES_ARGS=""
for f in "$T"/aar/main/*.aar "$T"/aar/main/*.apklib; do
  [ -e "$f" ] || continue
  d=$X/$(basename "$f"); mkdir -p "$d"; (cd "$d" && jar xf "$f")
  [ -f "$d/classes.jar" ] && (cd "$T/classes" && jar xf "$d/classes.jar") && (cd "$T/aar-classes" && jar xf "$d/classes.jar")
  if [ -d "$d/src" ]; then   # apklib: its Java sources are compiled by this build
    cp -r "$d/src/." "$T/generated-sources/apklib/"
  fi
  # an R class is needed for every library whose code may use its own R (non-empty R.txt, or own res)
  HAS_RES=$(ls -A "$d/res" 2>/dev/null || true)
  if [ -s "$d/R.txt" ] || [ -n "$HAS_RES" ]; then
    EXTRA_PKGS=$EXTRA_PKGS:$(manifest_pkg "$d/AndroidManifest.xml")
  fi
  if [ -n "$HAS_RES" ]; then RES_ARGS="$RES_ARGS -S $d/res"; fi
done
# apklib files that use android.util.FloatMath (removed from the SDK) are left out
find "$T/generated-sources/apklib" -name 'PullToRefreshWebView*.java' -delete
for f in "$T"/aar/test/*.aar; do   # test-scoped AARs (androidx.test:monitor ...): classes only
  [ -e "$f" ] || continue
  d=$X/test-$(basename "$f"); mkdir -p "$d"; (cd "$d" && jar xf "$f")
  [ -f "$d/classes.jar" ] && (cd "$T/test-classes" && jar xf "$d/classes.jar")
done
EXTRA_PKGS=$(echo "$EXTRA_PKGS" | tr ':' '\n' | grep -v "^$APP_PKG\$" | sort -u | paste -sd: -)

ASSETS=""; [ -d src/main/assets ] && ASSETS="-A src/main/assets"
# app res first = highest priority; libraries are overlays
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$FW" \
  -S src/main/res $RES_ARGS $ASSETS \
  --extra-packages "$EXTRA_PKGS" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
PROPS
echo "android-res: R for $APP_PKG:$EXTRA_PKGS"
