#!/usr/bin/env bash
# Makes a release of the app for the version server stand-in: a real archive built by aapt from the app's
# manifest and resources, with the given versionName, signed by jarsigner with the key in KEYSTORE
# (made by keytool on first use; never committed). PACKAGE renames the app's package (default: unchanged).
# Usage: stubs/make-release.sh KEYSTORE VERSION OUT.apk [PACKAGE]
set -e
keystore=$1 version=$2 out=$3
cd "$(dirname "$0")/.."
mkdir -p "$(dirname "$out")" "$(dirname "$keystore")"
[ -f "$keystore" ] || keytool -genkeypair -keystore "$keystore" -storepass release -alias release \
  -dname CN=release -keyalg RSA -keysize 2048 -validity 3650 >/dev/null 2>&1
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -I /usr/share/android-framework-res/framework-res.apk \
  --replace-version --version-name "$version" ${4:+--rename-manifest-package "$4"} -F "$out"
jarsigner -keystore "$keystore" -storepass release "$out" release >/dev/null
