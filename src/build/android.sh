#!/bin/bash
# Run by Maven (generate-sources): unpacks the Android libraries that the dependency plugin copied
# to target/libs, puts their classes into target/classes, and compiles the app's and the
# libraries' resources with Debian's aapt into target/resources.ap_, with an R class for each
# library package in target/generated-sources/r (the app's own R is src/main/java/.../R.java).
set -e
cd "$(dirname "$0")/../../target"
rm -rf aar generated-sources/r && mkdir -p aar classes generated-sources/r
res=() packages=()
for jar in libs/*.jar; do unzip -qo "$jar" -d classes; done
for lib in libs/*.aar; do
  dir=aar/$(basename "$lib" .aar)
  unzip -qo "$lib" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d classes; done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  if [ -d "$dir/res" ]; then
    # aapt v1 reads neither <id name="x"/> nor android:lStar (API 31; framework-res is API 29).
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar" */>|<attr name="android_lStar" format="float"/>|g' {} +
    res+=(-S "$dir/res")
  fi
done
packages=($(printf '%s\n' "${packages[@]}" | sort -u))
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
  --custom-package "${packages[0]}" --extra-packages "$extra" -F resources.ap_
