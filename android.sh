#!/usr/bin/env bash
# Lo de Android que Maven no hace (lo llama en generate-sources, tras copiar las AAR a target/aar):
# instala aapt y android-framework-res (Debian) y Capacitor (npm ci) si faltan, descomprime las
# clases de cada AAR en target/classes (las de prueba en target/test-classes) y hace con aapt el R
# de la app, de Capacitor y de cada AAR con recursos, más el apk de recursos de Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f $FRAMEWORK ]; then
  apt-get install -y aapt android-framework-res ||
    { apt-get update && apt-get install -y aapt android-framework-res; }
fi
[ -d node_modules/@capacitor/android ] || npm ci
CAPACITOR=node_modules/@capacitor/android/capacitor/src/main

recursos=(-S src/main/res -S $CAPACITOR/res)
paquetes=com.getcapacitor.android
for aar in target/aar/*.aar target/aar/test/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -q "$aar" -d "$d"
  clases=target/classes
  [[ $aar == target/aar/test/* ]] && clases=target/test-classes
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $clases
  done
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  # aapt 10 no conoce la forma corta <id name="x"/> de aapt2 ni el atributo android:lStar (API 31).
  sed -i -E -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#' "$d"/res/values/*.xml
  recursos+=(-S "$d/res")
  paquetes+=:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml")
done

# API 29 no conoce foregroundServiceType="remoteMessaging": aapt lee una copia sin él.
sed -E 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > target/AndroidManifest.xml
rm -rf target/generated-sources/r && mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M target/AndroidManifest.xml -I $FRAMEWORK \
  "${recursos[@]}" -A $CAPACITOR/assets -J target/generated-sources/r --extra-packages $paquetes \
  -F target/resources.ap_
