#!/usr/bin/env bash
# Puts the AndroidX AARs on the class paths and links the app's resources with aapt (run by Maven
# in generate-sources, after maven-dependency-plugin copied the AARs into target/aars/).
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes

unpack() { # aar, class output folder
    local aar=$1 out=$2 name tmp
    name=$(basename "$aar" .aar)
    tmp=$T/aar-res/$name && mkdir -p "$tmp"
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/MANIFEST.MF' -d "$out" 2>/dev/null
    done
    rm -rf "$tmp"/classes.jar "$tmp"/libs
}
# Unpacked once per clean build (the stamp goes with target/).
if [ ! -f $T/aar-res/.done ] || [ pom.xml -nt $T/aar-res/.done ]; then
rm -rf $T/aar-res && mkdir -p $T/aar-res
for aar in $T/aars/main/*.aar; do unpack "$aar" $T/classes; done
for aar in $T/aars/all/*.aar; do
    [ -f "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" $T/test-classes
done

# aapt v1 does not read two newer forms in AAR values: <id name=".."/> and android:lStar.
find $T/aar-res -path '*/res/values*/*.xml' -print0 | xargs -0 sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<id name="([^"]+)">[^<]*</id>#<item type="id" name="\1"/>#g' \
    -e '/android:lStar/d'
find $T/aar-res -path '*/res/color*/*.xml' -print0 | xargs -0 sed -i -E 's# android:lStar="[^"]*"##g'
touch $T/aar-res/.done
fi
rm -rf $T/gen && mkdir -p $T/gen

res_args=(-S src/main/res)
packages=()
for d in $T/aar-res/*/; do
    [ -d "$d/res" ] && [ -f "$d/R.txt" ] && [ -s "$d/R.txt" ] || continue
    res_args+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I $FW \
    "${res_args[@]}" -A src/main/assets --extra-packages "$extra" -J $T/gen -F $T/resources.ap_

# The hand-kept R.java is the app's R: every resource it shares with the linked table keeps its id.
python3 build/check-r.py src/main/java/com/belvetec/ang/R.java $T/gen/com/belvetec/ang/R.java
rm $T/gen/com/belvetec/ang/R.java
# androidx.core's ColorStateListItem_android_lStar was stripped with the attribute: alias it.
for r in $(grep -rl 'ColorStateListItem_lStar' $T/gen); do
    grep -q 'ColorStateListItem_android_lStar' "$r" ||
        sed -i -E 's#(public static int ColorStateListItem_lStar=[^;]*;)#\1 public static int ColorStateListItem_android_lStar=ColorStateListItem_lStar;#' "$r"
done
javac -nowarn -d $T/classes $(find $T/gen -name R.java) 2>&1 | grep -v '^Note:' || true

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.belvetec.ang
PROPS
