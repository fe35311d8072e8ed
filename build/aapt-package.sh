#!/bin/bash
# 1) Extracts every AAR that maven-dependency-plugin copied to <build-dir>/aars/{main,test}/*.aar
#    into a folder of the same name (without .aar).
# 2) Compiles src/main/AndroidManifest.xml + src/main/res (+ res of every main-scope AAR)
#    with Debian's aapt into <build-dir>/resources.ap_, and writes R.java for the app package
#    and (same ids) for the package of every main-scope AAR.
# Usage: aapt-package.sh <basedir> <build-dir>
set -euo pipefail
BASE=$1
OUT=$2
FW=/usr/share/android-framework-res/framework-res.apk
GEN=$OUT/generated-sources/aapt

# aars/test gets every AAR of the test class path (includeScope=test; excludeScope=runtime did not
# filter anything): keep there only the test-only ones (androidx.test monitor, espresso-idling-resource).
for aar in "$OUT"/aars/test/*.aar; do
  [ -e "$aar" ] || continue
  if [ -e "$OUT/aars/main/$(basename "$aar")" ]; then rm -rf "$aar" "${aar%.aar}"; fi
done

for scope in main test; do
  for aar in "$OUT"/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir"; mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
  done
done

# aapt (v1) cannot read two things that today's AARs contain:
#  - <id name="x"/> (aapt2 syntax, e.g. lifecycle-runtime 2.6.2)   -> <item type="id" name="x"/>
#  - <attr name="android:lStar"/> in a styleable (API 31 attribute, androidx.core >= 1.7;
#    Debian's framework-res.apk is API 29, so aapt fails: "unable to find attribute android:lStar")
#    -> dropped here; R.styleable.ColorStateListItem_android_lStar is added back below.
#  - facebook-common's two themes extend appcompat's, which is not on the class path
#    -> they extend the framework's matching themes; its two device-login dialog layouts, which
#    need cardview and appcompat attributes and which nothing here shows, are left out.
for f in "$OUT"/aars/main/*/res/values*/*.xml; do
  [ -e "$f" ] || continue
  sed -i -E -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"[[:space:]]*\/>/d' \
            -e 's#"@style/Theme.AppCompat.NoActionBar"#"@android:style/Theme.NoTitleBar"#' \
            -e 's#"@style/Theme.AppCompat.Dialog"#"@android:style/Theme.Dialog"#' "$f"
done

rm -f "$OUT"/aars/main/facebook-common-*/res/layout/com_facebook_{device_auth,smart_device}_dialog_fragment.xml

rm -rf "$GEN"; mkdir -p "$GEN"
res_args=(-S "$BASE/src/main/res")
pkgs=()
for d in "$OUT"/aars/main/*/; do
  [ -d "$d" ] || continue
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
  fi
  if [ -f "$d/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
  fi
done
extra=()
if [ ${#pkgs[@]} -gt 0 ]; then
  extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
fi

set -x
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  -I "$FW" \
  -F "$OUT/resources.ap_" \
  -J "$GEN" \
  "${extra[@]}"
set +x

# androidx.core's ColorStateListInflaterCompat reads R.styleable.ColorStateListItem_android_lStar.
# Nothing compiled against API-29 framework-res can carry android:lStar, so point it at app:lStar.
for r in $(find "$GEN" -name R.java); do
  sed -i -E 's/^([[:space:]]*)public static final int ColorStateListItem_lStar ?= ?([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' "$r"
done
