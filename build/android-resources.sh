#!/usr/bin/env bash
# Unpacks the AARs, makes R (app and libraries) and BuildConfig, and links the resources with Debian's aapt.
set -euo pipefail
base=$1; target=$2
aars=$target/aar; classes=$target/aar-classes; gen=$target/generated-sources/r
mkdir -p "$classes" "$gen/mobile/saku/laundry"
res_args=(); packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] || { mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"; }
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 does not read <id name="x"/>.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"( */)?>(</id>)?#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"
cat > "$gen/mobile/saku/laundry/BuildConfig.java" <<JAVA
package mobile.saku.laundry;

public final class BuildConfig {
  public static final String APPLICATION_ID = "mobile.saku.laundry";
}
JAVA
