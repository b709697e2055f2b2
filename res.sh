#!/bin/sh
# Unpacks the AARs (arguments after Capacitor's src/main), puts their classes on the class path and
# links all resources into target/app.apk, writing the R classes of Capacitor and the AARs.
set -e
cap=$1; shift
rm -rf target/aar target/gen
mkdir -p target/aar target/classes target/gen target/test-classes/com/android/tools
res="-S src/main/res -S $cap/res" pk=
for a in "$@"; do
  d=target/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d target/classes
  [ ! -d "$d/res" ] || res="$res -S $d/res"
  pk="$pk:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
done
# aapt v1 takes ids only as items.
sed -i 's/<id name=/<item type="id" name=/' target/aar/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -A src/main/assets -A "$cap/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/app.apk -J target/gen \
  --custom-package com.getcapacitor.android --extra-packages "${pk#:}"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$PWD/target/app.apk" > target/test-classes/com/android/tools/test_config.properties
