#!/bin/bash
# Unpacks every AAR that Maven copied to target/aars: classes into target/classes, resources beside them;
# then Debian's aapt makes the R classes of the app and of every AAR package, and the resource apk
# (target/app.ap_) that Robolectric reads. Usage: scripts/aars.sh <build dir> <project dir>
set -euo pipefail
T=$1; P=$2
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/aar" "$T/r"
stamp="$T/aar/.done"
if [ ! -f "$stamp" ] || [ -n "$(find "$T/aars" -newer "$stamp" -name '*.aar')" ]; then
  for f in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$f" .aar)"
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" || true
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" || true; done
    if [ -d "$d/res" ]; then
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
    fi
  done
  touch "$stamp"
fi
res=(); pk=()
for d in "$T"/aar/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pk+=("$p")
done
rm -rf "$T/r"; mkdir -p "$T/r"
resdir=(); [ -d "$P/src/main/res" ] && resdir=(-S "$P/src/main/res")
aapt package -f -m --auto-add-overlay --non-constant-id -M "$P/src/main/AndroidManifest.xml" -I "$FW" \
  "${resdir[@]}" "${res[@]}" --extra-packages "$(IFS=:; echo "${pk[*]}")" -J "$T/r" -F "$T/app.ap_"
javac -nowarn -d "$T/classes" $(find "$T/r" -name '*.java')
