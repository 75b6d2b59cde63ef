#!/usr/bin/env bash
# Android-часть сборки (то, что делает Gradle): распаковка библиотек, слияние манифестов,
# ресурсы через aapt из Debian, R-классы библиотек и настройка Robolectric.
# Вызывается из pom.xml (maven-antrun-plugin); $1 — classpath с manifest-merger.
set -euo pipefail
T=target
rm -rf $T/aar $T/gen
mkdir -p $T/aar $T/gen $T/merged $T/assets $T/classes $T/test-classes/com/android/tools
libs=() res=() pkgs=()

# $1 — папка с библиотеками, $2 — куда классы
unpack() {
  for f in "$1"/*; do
    case $f in
      *.jar) unzip -qo "$f" -x 'META-INF/MANIFEST.MF' -d "$2" ;;
      *.aar)
        d=$T/aar/$(basename "$f" .aar)
        unzip -qo "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
          [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/MANIFEST.MF' -d "$2"
        done
        [ "$2" = $T/classes ] || continue
        libs+=("$d/AndroidManifest.xml")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        if [ -d "$d/res" ]; then
          # aapt v1 не знает <id name=""/> и android:lStar (API 31)
          find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
          res+=(-S "$d/res")
        fi ;;
    esac
  done
}
unpack $T/deps/main $T/classes
unpack $T/deps/test $T/test-classes

java -cp "$1" com.android.manifmerger.Merger --main src/main/AndroidManifest.xml \
  --libs "$(IFS=:; echo "${libs[*]}")" --placeholder applicationId=ru.miteno.wc_irkutsk \
  --remove-tools-declarations --out $T/merged/AndroidManifest.xml

aapt package -f -m --auto-add-overlay -M $T/merged/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -J $T/gen \
  --custom-package ru.miteno.wc_irkutsk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_

# R.java приложения и lifecycle-runtime лежат в src/main/java со своими номерами
rm $T/gen/ru/miteno/wc_irkutsk/R.java $T/gen/androidx/lifecycle/runtime/R.java
javac -nowarn -d $T/classes $(find $T/gen -name R.java)

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/$T/merged/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=ru.miteno.wc_irkutsk
PROPS
