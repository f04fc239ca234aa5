#!/usr/bin/env bash
# Run by Maven (generate-sources), after the AARs are copied to target/aar-files.
# 1. Lays the sources that are in the build under target/src-main: every file of src/main/java
#    but those named in build/pending.txt (not in the build yet), the SDK stand-ins of stubs/sdk,
#    and the view binding classes of the layouts (build/viewbinding.py).
# 2. Unpacks each AAR under target/aars and puts its classes (classes.jar, libs/*.jar) into
#    target/classes, on the class path.
# 3. Links src/main/res with the AARs' res through Debian's aapt against framework-res.apk:
#    R.java for the app and for every library package, and target/resources.ap_.
# 4. Writes the test_config.properties that points Robolectric at the manifest and resources.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
src=$target/src-main

rm -rf "$src" "$target/classes" "$target/kotlin-classes" "$target"/kapt* "$target/generated-sources/kapt" && mkdir -p "$src" "$target/classes/com/android/tools"

link_tree() { # $1 root, $2 file of paths to leave out
  (cd "$1" && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||') | sort |
    comm -23 - <(sort "$2") |
    while read -r f; do
      mkdir -p "$src/$(dirname "$f")"
      ln -s "$1/$f" "$src/$f"
    done
}
link_tree "$base/src/main/java" "$base/build/pending.txt"
link_tree "$base/stubs/sdk" /dev/null
python3 "$base/build/viewbinding.py" "$base/src/main/res" "$src/databinding"

rm -rf "$target/aars" && mkdir -p "$target/aars"
for f in "$target"/aar-files/*.aar; do
  unzip -qo "$f" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$target/aars/$(basename "$f" .aar)" 2>/dev/null || true
done
# aapt 1 reads ids declared as <item type="id">, not as the newer <id> tag.
find "$target/aars" -path '*/res/values*' -name '*.xml' -exec \
  sed -i 's#<id name="\([^"]*\)"\( */>\|></id>\)#<item type="id" name="\1"/>#g' {} +
# aapt 1 refuses a format on a framework attr that a library re-declares (constraintlayout), and an
# @id/ that a layout names before declaring it (material).
find "$target/aars" -path '*/res/values*' -name '*.xml' -exec \
  sed -i 's#<attr format="[^"]*" name="android:\([^"]*\)"/>#<attr name="android:\1"/>#g' {} +
find "$target/aars" -path '*/res/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
# framework-res.apk (API 29) has no android:lStar: androidx.core's ColorStateListItem takes a
# stand-in framework attr that no colour item sets, and its R field gets lStar's name back below.
sed -i 's#<attr name="android:lStar"/>#<attr name="android:textColor"/>#' "$target"/aars/core-*/res/values/values.xml

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aars/*/; do
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qqo "$jar" -x 'META-INF/*' -d "$target/classes" 2>/dev/null || [ $? = 11 ]; fi
  done
  if [ -f "$aar/AndroidManifest.xml" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
  if [ -d "$aar/res" ]; then res_args+=(-S "$aar/res"); fi
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$src" -F "$target/resources.ap_"
find "$src" -name R.java -exec sed -i 's/ColorStateListItem_android_textColor/ColorStateListItem_android_lStar/' {} +

cat > "$target/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=co.valmera.app
EOF
