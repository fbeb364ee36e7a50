#!/usr/bin/env bash
# Puts each AAR's classes on the class path, builds R and the resources apk with Debian's aapt,
# and writes the test_config.properties through which Robolectric loads them.
set -euo pipefail
cd "$(dirname "$0")/.."
t=${1:-$PWD/target}
rm -rf "$t/generated-sources/r"
mkdir -p "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=(-S src/main/res)
pkgs=()
for a in "$t"/aars/*.aar; do
	d=${a%.aar}/
	[ -d "$d" ] || unzip -qo "$a" -d "$d"
	for j in "$d"classes.jar "$d"libs/*.jar; do
		[ -f "$j" ] && unzip -qo "$j" -d "$t/classes"
	done
	if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then
		res+=(-S "$d"res)
		pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)")
	fi
done
rm -rf "$t/classes/META-INF"
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
	-M src/main/AndroidManifest.xml "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
	-J "$t/generated-sources/r" -F "$t/resources.ap_"
# The first commit's Manifest.java stays the only com.britefen.app.Manifest.
rm -f "$t/generated-sources/r/com/britefen/app/Manifest.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.britefen.app
PROPS
