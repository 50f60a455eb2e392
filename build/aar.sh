#!/bin/bash
# Run by Maven: unpack AARs into the class dirs, build resources with aapt for Robolectric.
set -euo pipefail
shopt -s nullglob
T=$PWD/target X=$PWD/target/aar/x G=$PWD/target/aar/gen
rm -rf "$X" "$G"
mkdir -p "$G"
res=() extra=() main=() test=()
for scope in main test; do
  out=$T/classes
  [ $scope = test ] && out=$T/test-classes
  mkdir -p "$X/meta-$scope/services" "$out"
  for aar in "$T"/aar/$scope/*.aar; do
    n=$(basename "$aar" .aar) d=$X/$n
    unzip -q "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      rm -rf "$d/c"
      unzip -q -o "$j" -d "$d/c"
      for f in "$d"/c/META-INF/*.kotlin_module; do mv "$f" "$X/meta-$scope/$n.${f##*/}"; done
      for f in "$d"/c/META-INF/services/*; do { cat "$f"; echo; } >>"$X/meta-$scope/services/${f##*/}"; done
      rm -rf "$d"/c/META-INF/services "$d"/c/META-INF/MANIFEST.MF
      cp -r "$d"/c/. "$out"/
    done
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    extra+=("$p")
    [ $scope = main ] && main+=("$p") || test+=("$p")
    if [ -d "$d/res" ]; then
      find "$d/res" -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"\/>/d' \
        -e 's/ android:lStar="[^"]*"//g' -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
      res+=(-S "$d/res")
    fi
  done
  cp -r "$X/meta-$scope"/. "$out/META-INF/"
done
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/></application>#' \
  src/main/AndroidManifest.xml >"$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$T/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
  -J "$G" --extra-packages "$(IFS=:; echo "${extra[*]}")" -F "$T/resources.ap_"
rm -rf "$G/gg"
find "$G" -name R.java -exec sed -i \
  's/^\( *\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +
rj() { for p in "$@"; do echo "$G/${p//.//}/R.java"; done | sort -u; }
javac -nowarn -d "$T/classes" $(rj "${main[@]}")
javac -nowarn -d "$T/test-classes" $(rj "${test[@]}")
mkdir -p "$T/test-classes/com/android/tools"
cat >"$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$T/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=gg.torvidor.client
EOF
