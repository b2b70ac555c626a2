#!/usr/bin/env bash
# Does the Android build's part that Maven has no plugin for: puts each unpacked AAR's classes.jar
# on the class paths, builds the resource package and every R class with Debian's aapt, merges the
# assets and tells Robolectric where all of it is.
# Usage: android-resources.sh <target dir> <Capacitor's src/main>
set -euo pipefail
target=$1
capacitor=$2
root=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aar
res=$target/aar-res
gen=$target/generated-sources/aapt
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen"
rm -rf "$aars" "$res" "$target/assets" "$gen"/*

# Classes: androidx.test's monitor is the tests' own, the rest ship with the app.
for aar in "$target"/aar-files/*.aar; do
  dir=$aars/$(basename "$aar" .aar)
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  [ -f "$dir/classes.jar" ] || continue
  case $(basename "$dir") in monitor-*|espresso-*) out=$target/test-classes ;; *) out=$target/classes ;; esac
  (cd "$out" && jar xf "$dir/classes.jar")
done

# Resources: this aapt (API 29) reads no <id name=.../> tag, no android:lStar and no -v31+ folder.
overlays=()
packages=com.getcapacitor.android
add_res() {
  local from=$1 to=$2
  cp -r "$from" "$to"
  find "$to" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[1-9]|[4-9][0-9])' -exec rm -rf {} +
  find "$to" -name '*.xml' -exec sed -i -E -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
  overlays+=(-S "$to")
}
mkdir -p "$res"
for dir in "$aars"/*/; do
  name=$(basename "$dir")
  case $name in monitor-*|espresso-*) continue ;; esac
  pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages=$packages:$pkg
  [ -d "$dir/res" ] && add_res "$dir/res" "$res/$name"
done
add_res "$capacitor/res" "$res/capacitor"

mkdir -p "$target/assets"
cp -r "$root/src/main/assets/." "$target/assets/"
cp "$capacitor/assets/native-bridge.js" "$target/assets/"

aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${overlays[@]}" \
  -A "$target/assets" --extra-packages "$packages" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/app.ap_" -J "$gen"
# These two R classes are committed with the sources.
rm -f "$gen/ru/selrinia/messenger/R.java" "$gen/androidx/viewpager/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/app.ap_
android_custom_package=ru.selrinia.messenger
PROPS
