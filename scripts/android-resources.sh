#!/usr/bin/env bash
# Android resources and AAR classes for a plain-Maven build; run by exec-maven-plugin in
# generate-sources, after maven-dependency-plugin copied the AARs to target/aar/{main,test}.
#  1. unpacks each AAR to target/aapt/aars/<name>/ and unzips its classes.jar (+ libs/*.jar)
#     into target/classes (main AARs) or target/test-classes (test AARs): Maven puts no AAR
#     on a class path, so kotlinc, javac and Surefire find the classes there;
#  2. rewrites the two aapt2-only constructs the AARs' res/values use, for aapt v1;
#  3. aapt v1: src/main/res + every AAR's res  ->  R.java of the app package, R.txt and
#     target/resources.ap_ (the binary resources Robolectric loads);
#  4. a lean R.java per library package (the symbols of the AAR's own R.txt, the app's ids),
#     into generated-sources/aapt, except for a package that has its own R.java under
#     src/main/java (androidx.cardview: its ids are pinned in res/values/public.xml);
#  5. com/android/tools/test_config.properties for Robolectric.
#  Resources of AARs whose file name (groupId.artifactId-version.aar) starts with one of the
#  prefixes in $4 are left out (e.g. "com.android.support. android.arch.": the support
#  library's res duplicate AndroidX's with clashing attr formats); their classes stay.
# Usage: android-resources.sh <basedir> <build dir> <app package> ["<AAR prefixes without res>"]
# Needs: bash, unzip, aapt and framework-res.apk (Debian: apt-get install aapt android-framework-res)
set -euo pipefail
shopt -s inherit_errexit
base=$1; out=$2; pkg=$3; no_res=${4:-}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
res=$base/src/main/res
work=$out/aapt
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "no $FRAMEWORK_RES: apt-get install android-framework-res" >&2; exit 1; }
mkdir -p "$work/aars" "$out/classes" "$out/test-classes"

# --- 1 + 2: AARs ----------------------------------------------------------------------------
unpack() { # <dir of .aar files> <classes dir>; prints the unpacked dirs
  local aar d j
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=$work/aars/$(basename "$aar" .aar)
    if [ ! -f "$d/.done" ] || [ "$aar" -nt "$d/.done" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -qq -o "$aar" -d "$d"
      if [ -d "$d/res" ]; then
        # aapt v1 knows <item type="id"/> but not <id/>, and rejects a format on android: attrs
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
          -e 's#<attr format="[^"]*" name="(android:[^"]+)"[[:space:]]*/>#<attr name="\1"/>#g' {} +
      fi
      touch "$d/.done"
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qq -o "$j" -d "$2"
    done
    echo "$d"
  done
}
main_aars=$(unpack "$out/aar/main" "$out/classes")
unpack "$out/aar/test" "$out/test-classes" >/dev/null
for c in "$out/classes" "$out/test-classes"; do
  rm -rf "$c/module-info.class" "$c/META-INF/versions" "$c/META-INF/MANIFEST.MF"
done
res_dirs=()
[ -d "$res" ] && res_dirs+=("$res")
for d in $main_aars; do
  skip=; for p in $no_res; do case $(basename "$d") in "$p"*) skip=1;; esac; done
  [ -z "$skip" ] && [ -d "$d/res" ] && res_dirs+=("$d/res")
done

# aapt v1 cannot resolve a forward @id/x (x declared further down by @+id/x), which aapt2
# allows: declare every @+id up front
mkdir -p "$work/ids/values"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z_][A-Za-z0-9_.]*' "${res_dirs[@]}" | sed 's#@+id/##' | sort -u \
    | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'; } > "$work/ids/values/ids.xml"

# --- 3: aapt --------------------------------------------------------------------------------
gen=$out/generated-sources/aapt
rm -rf "$gen"; mkdir -p "$gen"
args=(package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$FRAMEWORK_RES"
      -J "$gen" -F "$out/resources.ap_" --output-text-symbols "$work")
for d in "${res_dirs[@]}"; do args+=(-S "$d"); done   # first -S wins: the app, then the AARs
args+=(-S "$work/ids")
[ -d "$base/src/main/assets" ] && args+=(-A "$base/src/main/assets")
"$AAPT" "${args[@]}"

# --- 4: lean R.java per library package -------------------------------------------------------
for d in $main_aars; do
  [ -s "$d/R.txt" ] || continue
  lp=$(grep -oE '[[:space:]]package="[^"]+"' "$d/AndroidManifest.xml" | head -1 | sed -E 's/.*"(.*)"/\1/')
  [ -n "$lp" ] && [ "$lp" != "$pkg" ] || continue
  [ -f "$base/src/main/java/${lp//.//}/R.java" ] && continue
  dir=$gen/${lp//.//}
  [ -f "$dir/R.java" ] && continue   # two AARs of one package
  mkdir -p "$dir"
  awk -v pkg="$lp" '
    FNR==NR { k=$2" "$3; v=$0; sub(/^[^ ]+ [^ ]+ [^ ]+ /,"",v); val[k]=v; next }
    { k=$2" "$3; if (!(k in val) || seen[k]++) next; t=$2
      if (!(t in body)) order[++nt]=t
      body[t]=body[t] sprintf("    public static final %s %s = %s;\n", $1, $3, val[k]) }
    END { printf "package %s;\n\npublic final class R {\n  private R() {}\n", pkg
          for (i=1;i<=nt;i++) printf "  public static final class %s {\n    private %s() {}\n%s  }\n", order[i], order[i], body[order[i]]
          print "}" }' "$work/R.txt" "$d/R.txt" > "$dir/R.java"
done

# --- 5: Robolectric ---------------------------------------------------------------------------
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$pkg
PROPS
echo "aapt: $(grep -c '' "$work/R.txt") symbols; R classes: $(find "$gen" -name R.java | wc -l)"
