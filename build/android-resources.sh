#!/usr/bin/env bash
# Android part of the Maven build (exec-maven-plugin, generate-sources): unpacks each AAR that Maven copied to target/aars,
# puts its classes.jar into target/classes and its res (rewritten where Debian's aapt v1 refuses it) beside; aapt then makes
# com.app.slh.R and each AAR's R with final ids, and the resource package (with assets) that Robolectric reads through
# com/android/tools/test_config.properties.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar-unpacked; gen=$target/generated-sources/r; conf=$target/test-config/com/android/tools
rm -rf "$work" "$gen"; mkdir -p "$work" "$gen" "$conf" "$target/classes"

res_args=(); packages=()
for aar in "$target"/aars/*.aar; do
  dir=$work/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  # aapt v1: <id name="x"/> is "Found tag id where item is expected"; android:lStar (API 31) is unknown to API 29
  find "$dir/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
       -e '/<attr name="android:lStar"\s*\/>/d' {} +
  res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # the checked-in com/android/billingclient/R.java stays as it is
  [ -n "$pkg" ] && [ "$pkg" != com.android.billingclient ] && packages+=("$pkg")
done

assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" -I "$framework" -J "$gen" -F "$target/resources.ap_" "${assets[@]}"

cat > "$conf/test_config.properties" <<CONF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.app.slh
CONF
