#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has copied
# the AARs to target/aar-libs/{main,test}.
#  1. unzips each AAR to target/aar/NAME (main) or target/aar-test/NAME (test scope)
#  2. runs Debian's aapt (v1) on the app's res/ plus every AAR's res/ to write
#     - target/generated-sources/r/**/R.java for the app package and each AAR package (--extra-packages)
#     - target/resources.ap_ : the binary resource package Robolectric loads (android_resource_apk)
# Usage: aapt.sh <project basedir> <build directory>
set -euo pipefail
base=$1
target=$2
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

command -v aapt >/dev/null || { echo "aapt.sh: aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "aapt.sh: $framework not found: apt-get install -y android-framework-res" >&2; exit 1; }

# target/aar* were emptied by the clean-aars execution, so each build unpacks the AARs it resolved
extract() { # extract ZIP DIR
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}
mkdir -p "$target/aar" "$target/aar-test"
for f in "$target"/aar-libs/main/*.aar; do
  if [ -e "$f" ]; then extract "$f" "$target/aar/$(basename "$f" .aar)"; fi
done
for f in "$target"/aar-libs/test/*.aar; do
  if [ -e "$f" ]; then extract "$f" "$target/aar-test/$(basename "$f" .aar)"; fi
done

# Optional (AAPT_COMPAT=1 in the environment): rewrite the unpacked AAR resources that newer AGP/aapt2
# wrote in forms aapt v1 rejects. Off by default; the versions in pom.xml need none of it.
#  <id name="x"/>                          -> <item type="id" name="x"/>   ("Found tag id where item is expected")
#  <attr format=".." name="android:y"/>    -> <attr name="android:y"/>     ("Attribute "android:alpha" has already been defined")
#  "@id/x" in layout/menu/xml/drawable XML -> "@+id/x"                     (forward references: "No resource found that matches")
if [ "${AAPT_COMPAT:-0}" = 1 ]; then
  find "$target/aar" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g'
  find "$target/aar" -path '*/res/*' ! -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#"@id/#"@+id/#g'
fi

gen=$target/generated-sources/r
rm -rf "$gen"
mkdir -p "$gen"

# the leftmost -S wins where two define the same resource: the app's own res/ goes first
res_args=(-S "$base/src/main/res")
# res/raw zips of the bundled content, made by the build from src/main/content (pom.xml, content-zips)
[ -d "$target/generated-res" ] && res_args+=(-S "$target/generated-res")
pkgs=()
for aar in "$target"/aar/*/; do
  aar=${aar%/}
  [ -d "$aar" ] || continue
  [ -f "$aar/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  if [ -d "$aar/res" ]; then
    res_args+=(-S "$aar/res")
  fi
  # a library R class is needed where the AAR has resources or an R.txt with symbols
  if [ -n "$pkg" ] && { [ -d "$aar/res" ] || [ -s "$aar/R.txt" ]; }; then
    pkgs+=("$pkg")
  fi
done
# packages of the first commit's own id tables (app.ui.resources.StringIds/ViewIds, app.resources4.ResourceIds)
pkgs+=(app.ui.resources app.only3)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

asset_args=()
[ -d "$base/src/main/assets" ] && asset_args=(-A "$base/src/main/assets")

set -x
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" \
  "${res_args[@]}" \
  "${asset_args[@]}" \
  -J "$gen" \
  --extra-packages "$extra" \
  -F "$target/resources.ap_"
