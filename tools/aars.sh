#!/bin/bash
# Run by the build in target/: gathers src/main/java, stubs/ and the unimodule packages' sources
# into main-java/, unzips the AARs (classes into aar-classes/), and has aapt make R and resources.ap_.
set -e
base=$1 framework=$2
[ -d $base/node_modules/react-native ] || (cd $base && npm ci)
rm -rf main-java aar aar-classes r; mkdir -p aar aar-classes r
cp -r $base/src/main/java main-java
for s in $base/stubs $base/node_modules/{@unimodules/*,unimodules-*,expo-*}/android/src/main/java; do cp -r $s/. main-java; done
cp $base/node_modules/react-native/android/com/facebook/react/react-native/*/*.aar aars/
S=''; P='com.melvinia.beacon.ui'
for a in aars/*.aar; do
  d=aar/$(basename $a .aar); mkdir -p $d
  unzip -q -o $a classes.jar 'libs/*' 'res/*' AndroidManifest.xml -d $d 2>/dev/null || [ $? = 11 ]
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -q -o $j -d aar-classes; done
  # React Native's styles need appcompat, and its R is not needed
  case $d in */react-native-*) continue;; esac
  if [ -d $d/res ]; then
    # aapt 10 rejects <id name="…"/>
    sed -i -E 's#<id name=("[^"]*")[^/>]*/>#<item type="id" name=\1/>#g' $d/res/values*/*.xml 2>/dev/null || true
    S="$S -S $d/res"; P="$P:$(sed -nE 's/.*package="([^"]+)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M $base/src/main/AndroidManifest.xml -I $framework \
  -S $base/src/main/res $S --extra-packages $P -J r -F resources.ap_
javac -nowarn -d aar-classes $(find r -name R.java)
