#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven copied to target/aar/files, puts their classes on the
# class paths, and compiles the app's and the libraries' resources with aapt into R and
# target/resources.ap_, which Robolectric loads (test_config.properties).
set -euo pipefail
base=${1:-$(pwd)}
target=$base/target
aar=$target/aar
mkdir -p "$target/classes" "$aar/test-classes" "$target/generated-sources/r" \
  "$target/test-classes/com/android/tools"
res_args=(-S "$base/src/main/res")
packages=()
for scope in compile runtime test; do
  for file in "$aar/files/$scope"/*.aar; do
    [ -e "$file" ] || continue
    dir=$aar/x/$(basename "$file" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -qo "$file" -d "$dir"
      dest=$target/classes
      [ "$scope" = test ] && dest=$aar/test-classes
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -d "$dest"
      done
      rm -f "$dest/META-INF/MANIFEST.MF"
    fi
    if [ "$scope" != test ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res_args[@]}" \
  ${extra:+--extra-packages "$extra"} -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.draroria.remonrtc
PROPS
