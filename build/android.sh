#!/usr/bin/env bash
# Build steps Maven runs (see pom.xml): Android resources with Debian's aapt, then Kotlin and Java.
#   build/android.sh setup              install Debian's aapt and android-framework-res where they are missing
#   build/android.sh resources          unzip the AARs, make R and target/resources.ap_, Robolectric's config
#   build/android.sh compile "<list>"   compile src/main/java and stubs/*/ (not stubs/backend), minus <list>
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

setup() {
  if ! command -v aapt >/dev/null || [ ! -f $FRAMEWORK ]; then
    apt-get update -qq || true
    apt-get install -y -qq aapt android-framework-res
  fi
}

resources() {
  mkdir -p $T/classes $T/test-classes $T/aars-unpacked $T/generated-sources/r
  local pkgs="co.valmera.app" resdirs=()
  for aar in $T/aars/*.aar; do
    local name dir
    name=$(basename "$aar" .aar); dir=$T/aars-unpacked/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
      [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes
      for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
      # aapt v1 reads ids only in the <item type="id"> form
      [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      resdirs+=(-S "$dir/res")
      pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
  done
  rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
  aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
    $( [ -d src/main/assets ] && echo -A src/main/assets ) --auto-add-overlay --extra-packages "$pkgs" -I $FRAMEWORK -F $T/resources.ap_
  mkdir -p $T/test-classes/com/android/tools
  cat > $T/test-classes/com/android/tools/test_config.properties <<CFG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=co.valmera.mark
CFG
}

compile() {
  local excludes="${1:-}" cp kt=() java=() f rel
  cp="$(cat $T/compile-classpath.txt):$T/classes"
  local roots=(src/main/java $T/generated-sources/r)
  for d in stubs/*/; do [ "$d" = stubs/backend/ ] || roots+=("${d%/}"); done
  while IFS= read -r f; do
    rel=${f#src/main/java/}
    if [ "$rel" != "$f" ] && grep -qxF "$rel" <<<"$excludes"; then continue; fi
    case "$f" in *.kt) kt+=("$f");; *.java) java+=("$f");; esac
  done < <(find "${roots[@]}" -type f \( -name '*.kt' -o -name '*.java' \) 2>/dev/null | sort)
  if [ ${#kt[@]} -gt 0 ]; then
    java -Xmx3g -cp "$T/kotlinc/*" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
      -Xskip-metadata-version-check -Xnullability-annotations=@android.annotation:warn -no-stdlib -no-reflect -jvm-target 11 -nowarn \
      -classpath "$cp" -d $T/classes \
      -Xplugin=$T/kotlinc/android-extensions-plugin.jar \
      -P plugin:org.jetbrains.kotlin.android:package=co.valmera.mark \
      -P "plugin:org.jetbrains.kotlin.android:variant=main;$PWD/src/main/res" \
      -Xplugin=$T/kotlinc/parcelize-plugin.jar \
      "${kt[@]}" "${java[@]}"
  fi
  if [ ${#java[@]} -gt 0 ]; then
    javac -nowarn -encoding UTF-8 -source 11 -target 11 -proc:none -Xlint:none -cp "$cp" -d $T/classes "${java[@]}"
  fi
}


"$@"
