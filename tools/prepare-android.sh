#!/usr/bin/env bash
# Build step run by Maven (generate-sources): Maven puts no AAR on a class path, so this unpacks the AARs
# that the dependency plugin copied (classes into target/classes, test-scope ones into target/test-classes),
# links src/main/res with the AARs' resources through aapt (R classes into target/gen, resources.ap_ for
# Robolectric) and writes the test_config.properties through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar-x $T/gen $T/classes $T/test-classes/com/android/tools

pkgs="de.lorvanix.base:de.evlator.gong.base:de.evlator.ads:com.facebook"
res=()
for aar in $T/aars/all/*.aar; do
  n=$(basename "$aar" .aar); d=$T/aar-x/$n
  out=$T/test-classes; [ -f $T/aars/main/$n.aar ] && out=$T/classes
  if [ ! -f "$d/.done" ] || [ "$aar" -nt "$d/.done" ]; then
    rm -rf "$d"; unzip -q -o "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ ! -f "$j" ] || unzip -q -o "$j" -d $out -x 'META-INF/*'
    done
    # aapt rejects <id name="..."/> in values
    [ -d "$d/res" ] && grep -rl '<id name=' "$d/res" | xargs -r sed -i -E 's#<id name="([^"]+)"[^/]*/>#<item type="id" name="\1"/>#g' || true
    touch "$d/.done"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done

# aapt's framework lacks android:lStar, which androidx uses: a tiny package "android" that declares it
L=$T/lstar
if [ ! -f $L/lstar.apk ]; then
  mkdir -p $L/res/values
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $L/AndroidManifest.xml
  cat > $L/res/values/attrs.xml <<'X'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
X
  aapt package -f -x -M $L/AndroidManifest.xml -S $L/res -F $L/lstar.apk
fi

assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW -I $L/lstar.apk \
  -J $T/gen -F $T/resources.ap_ -S src/main/res "${res[@]}" "${assets[@]}" --extra-packages "$pkgs" 2>&1 | { grep -v "is beyond type entryCount" || true; }

cat > $T/test-classes/com/android/tools/test_config.properties <<X
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=de.lorvanix.tvdigital
X
