#!/usr/bin/env bash
# Run by Maven in the initialize phase (pom.xml). Maven puts no AAR on a class path, so this unzips
# the classes of the AARs that Maven copied to target/aars, and of React Native's AAR, taken from
# its npm package, into target/classes (androidx.test's monitor into target/test-classes). Then
# Debian's aapt makes R (the app's and androidx.core's) and the resource APK that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/rn
rn=package/android/com/facebook/react/react-native/0.70.15/react-native-0.70.15-release.aar
if [ ! -f $t/rn/$rn ]; then
  (cd $t/rn && npm pack --silent react-native@0.70.15 >/dev/null && tar xzf react-native-0.70.15.tgz $rn && rm react-native-0.70.15.tgz)
fi
for aar in $t/aars/*.aar $t/rn/$rn; do
  case "${aar##*/}" in monitor-*) dest=$t/test-classes ;; *) dest=$t/classes ;; esac
  unzip -p "$aar" classes.jar > $t/aar-classes.jar
  unzip -qo $t/aar-classes.jar -d $dest
done
# androidx.core's resources; Debian's framework-res.apk (API 29) has no android:lStar.
rm -rf $t/core-res && unzip -qo $t/aars/core-1.16.0.aar 'res/*' -d $t/core-res
sed -i '/android:lStar/d' $t/core-res/res/values/values.xml
aapt package -f -m --auto-add-overlay --extra-packages androidx.core -J $t/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res -S $t/core-res/res \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.apk
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.apk" > $t/test-classes/com/android/tools/test_config.properties
