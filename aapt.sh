#!/bin/sh
# Run by Maven (antrun, generate-sources) after dependency:copy-dependencies put every AAR in target/aar/.
# 1) AAR classes.jar (+ libs/*.jar) -> target/classes
# 2) target/resources.apk (app res + all AAR res + manifest; Robolectric reads it via com/android/tools/test_config.properties)
# 3) R.java for the app package, and for each AAR package a tiny R whose nested classes extend the app's (same ids)
set -e
T=target; G=$T/generated-sources/r
rm -rf $G; mkdir -p $G $T/classes
S=""; P=""
for a in $T/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"
  unzip -qo "$a" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || true
  # aapt2-isms in AAR res that aapt1 rejects: <id name=x/>, format= on android: attrs in declare-styleable, forward @id/ refs
  [ -d "$d"/res ] && find "$d"/res -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"/<item type="id" name="\1"/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' -e 's/"@id\//"@+id\//g' {} +
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  [ -d "$d"/res ] && S="$S -S $d/res"
  [ -s "$d"/R.txt ] && P="$P $(grep -o 'package="[^"]*"' "$d"/AndroidManifest.xml | head -1 | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $G -F $T/resources.apk
APP=$(grep -o 'package="[^"]*"' src/main/AndroidManifest.xml | head -1 | cut -d'"' -f2)
R=$G/$(echo $APP | tr . /)/R.java
sed -i 's/public static final class/public static class/' $R
TYPES=$(grep -o 'public static class [a-z_]*' $R | cut -d' ' -f4)
for p in $P; do
  mkdir -p $G/$(echo $p | tr . /)
  { echo "package $p; public final class R {"
    for t in $TYPES; do echo "  public static final class $t extends $APP.R.$t {}"; done; echo "}"; } > $G/$(echo $p | tr . /)/R.java
done
