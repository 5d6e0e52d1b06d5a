#!/bin/bash
# What Gradle's Android plugin does for an app, for Maven: unpacks the AARs that Maven copied to
# target/aar, links the app's, Capacitor's and the AARs' resources with aapt into one resources
# apk with their R classes, merges the assets, and writes Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")"
t=$PWD/target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar/x" "$t/generated-sources/r" "$t/assets"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/assets"
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in "$t"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/x/$name
  unzip -qo "$aar" -d "$dir"
  out=$t/test-classes
  if [ -f "$t/aar/main/$name.aar" ]; then
    out=$t/classes
    if [ -d "$dir/res" ]; then
      # aapt v1 knows neither API 31's android:lStar nor the short <id name="x"/> form.
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' \
        -e 's|<id name="([^"]+)"/>|<item type="id" name="\1"/>|g' {} +
      res+=(-S "$dir/res")
      packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
done
cp "$cap/assets/native-bridge.js" "$t/assets/"
cp -r src/main/assets/. "$t/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$t/assets" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The committed R classes stay.
rm -f "$t/generated-sources/r/es/garletro/podcasts/R.java" "$t/generated-sources/r/androidx/viewpager/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=es.garletro.podcasts
END
