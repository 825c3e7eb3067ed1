#!/bin/bash
# Unpacks the AARs and the PullToRefresh apklib that maven-dependency-plugin copied to target/aars,
# puts their classes on the class path and runs Debian's aapt over the app's and the libraries' res:
# R for the app and every library package, and the resource package Robolectric reads.
set -e
T=target
rm -rf $T/aar $T/apklib $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=() pkgs=()
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -q -o "$a" -d "$d"
  case "$a" in */androidx.test.*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && [ "$out" = $T/classes ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
unzip -q -o $T/aars/*pulltorefresh*.apklib -d $T/apklib
# The served 2.1.1 calls the OnRefreshListener only when a pull is let go; the app, written for the
# library's later revisions, also has setRefreshing() call it (after the state change), as they do.
b=$T/apklib/src/com/handmark/pulltorefresh/library/PullToRefreshBase.java
sed -i 's/^\(\t*\)onRefreshing(params\[0\]);$/&\n\1if (mState == State.MANUAL_REFRESHING) post(new Runnable() { public void run() {\n\1\tif (isRefreshing() \&\& null != mOnRefreshListener) mOnRefreshListener.onRefresh(PullToRefreshBase.this); } });/' $b
grep -q 'mState == State.MANUAL_REFRESHING) post' $b
res+=(-S $T/apklib/res)
pkgs+=(com.handmark.pulltorefresh.library)
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --min-sdk-version 14 --target-sdk-version 22 \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
rm -f $T/generated-sources/r/com/zalvazo/childrenwatch/Manifest.java
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
EOT
