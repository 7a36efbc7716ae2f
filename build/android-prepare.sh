#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources with the build directory (target).
set -euo pipefail
BUILD=${1:?usage: android-prepare.sh BUILD_DIR [MANIFEST] [RES_DIR] [ASSETS_DIR]}
MANIFEST=${2:-src/main/AndroidManifest.xml}; RES=${3:-src/main/res}; ASSETS=${4:-src/main/assets}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install android-framework-res" >&2; exit 1; }

unpack() { # $1 = archive, $2 = destination dir, $3 = n: keep files already there
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -q${3:-o} "$1" -d "$2"
  else (cd "$2" && jar xf "$(realpath "$1")"); fi
}
aapt1_fixups() { # AAR resources are written for aapt2; make them acceptable to aapt 1
  [ -d "$1/res" ] || return 0
  find "$1/res" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
  # aapt 1 does not see ids that a layout declares further down the same file
  find "$1/res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i 's#"@id/#"@+id/#g'
}
aar_classes() { # $1 = aars/<scope> dir, $2 = class folder to fill
  mkdir -p "$1" "$2"
  local aar d j keep
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    d=${aar%.aar}
    [ -d "$d" ] && [ "$d" -nt "$aar" ] && [ -f "$2/META-INF/aar/${d##*/}" ] && continue   # done before
    rm -rf "$d"; unpack "$aar" "$d"
    aapt1_fixups "$d"
    # support-compat 28 brings its own androidx.core IconCompatParcelizer: AndroidX's classes stay
    keep=; grep -q 'package="android\.support' "$d/AndroidManifest.xml" && keep=n
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unpack "$j" "$2" $keep; done
    mkdir -p "$2/META-INF/aar" && touch "$2/META-INF/aar/${d##*/}"
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
aar_classes "$BUILD/aars/main" "$BUILD/classes"
aar_classes "$BUILD/aars/test" "$BUILD/test-classes"
# The support library 28 (stripe's widgets) has resources of the same names as AndroidX: its AARs go last,
# so AndroidX's win; aapt 1 takes no second attr definition, so a later one goes at top level and is a plain
# reference in a styleable
aars=(); late=()
for aar in "$BUILD"/aars/main/*.aar; do
  if grep -q 'package="android\.support' "${aar%.aar}/AndroidManifest.xml"; then late+=("${aar%.aar}/")
  else aars+=("${aar%.aar}/"); fi
done
aars+=("${late[@]}"); values=()
for d in "${aars[@]}"; do [ -f "${d}res/values/values.xml" ] && values+=("${d}res/values/values.xml"); done
perl -0777 -i -pe 'sub def { my ($t, $top) = @_; my ($n) = $t =~ /name="([^"]+)"/;
    return $t unless $top || $t =~ /format=|<\/attr>/; return $t unless $seen{$n}++; $top ? "" : "<attr name=\"$n\"/>" }
  s{(<declare-styleable\b.*?</declare-styleable>)|(<attr\b[^>]*?/>|<attr\b[^>]*[^/]>.*?</attr>)}{
    defined $2 ? def($2, 1) : $1 =~ s{<attr\b[^>]*?/>|<attr\b[^>]*[^/]>.*?</attr>}{def($&, 0)}gser }gse' "${values[@]}"

res_args=(-S "$RES"); pkgs=()
for d in "${aars[@]}"; do
  [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ] && res_args+=(-S "${d}res")
  pkg=$(grep -o '[[:space:]]package="[^"]*"' "${d}AndroidManifest.xml" | head -1 | cut -d'"' -f2 || true)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
IFS=: read -r -a more <<< "${AAPT_EXTRA_PACKAGES:-}"   # more packages that need an R
extra=$(printf '%s\n' "${pkgs[@]}" "${more[@]}" | { grep . || true; } | sort -u | paste -sd: -)
asset_args=(); [ -d "$ASSETS" ] && asset_args=(-A "$ASSETS")
mkdir -p "$BUILD/generated-sources/aapt" "$BUILD/android"
cp "$MANIFEST" "$BUILD/android/AndroidManifest.xml"   # android_merged_manifest for Robolectric
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${res_args[@]}" "${asset_args[@]}" \
  -I "$FRAMEWORK" \
  -J "$BUILD/generated-sources/aapt" ${extra:+--extra-packages "$extra"} \
  -F "$BUILD/android/resources.ap_"
