#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources): unpacks each AAR that maven-dependency-plugin
# copied to target/aars, puts its classes into target/classes, and compiles the app's resources
# together with the libraries' by Debian's aapt (R in com.belveZa.parlonsFr and each library).
set -e
res=(-S src/main/res) pkgs=()
mkdir -p target/classes target/generated-sources/r
for aar in target/aars/*.aar; do
  dir="${aar%.aar}"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --custom-package com.belveZa.parlonsFr \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J target/generated-sources/r -F target/app.ap_
