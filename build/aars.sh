#!/usr/bin/env bash
# Called by the pom (generate-sources): unpacks the AARs that Maven copied to target/aar/{main,test}
# onto the class paths, then makes R for the app and every AAR package in one aapt run.
set -e
framework_res=$1
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r src/main/assets
res="-S src/main/res"
pkgs=""
for scope in main test; do
  out=$t/classes
  [ $scope = test ] && out=$t/test-classes
  for a in $t/aar/$scope/*.aar; do
    [ -e "$a" ] || continue
    d=${a%.aar}
    rm -rf "$d"
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && unzip -qo "$j" -d $out -x META-INF/MANIFEST.MF
    done
    if [ $scope = main ]; then
      [ -d "$d/res" ] && res="$res -S $d/res"
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      pkgs="$pkgs${pkgs:+:}$p"
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" $res \
  -A src/main/assets --extra-packages "$pkgs" -J $t/generated-sources/r -F $t/resources.ap_
