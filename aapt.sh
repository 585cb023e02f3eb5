#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to target/aars
# (the tests' to target/aars-test), puts their classes where javac and surefire see them, compiles the app's and the
# AARs' resources with Debian's aapt into R.java and the resource apk Robolectric loads, and makes the host settings
# of the stand-in server.
set -euo pipefail
t=target
res=(-S src/main/res)
paquetes=()
for aar in "$t"/aars/*.aar; do
  d="$t/aars/$(basename "$aar" .aar)"
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  [ -d "$d/res" ] || continue
  # aapt 10 rejects the <id name="x"/> shorthand
  find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
  res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
for aar in "$t"/aars-test/*.aar; do
  unzip -qo "$aar" classes.jar -d "$t/aars-test" && unzip -qo "$t/aars-test/classes.jar" -d "$t/test-classes"
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${paquetes[*]}")" -F "$t/recursos.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/recursos.ap_" \
  > "$t/test-classes/com/android/tools/test_config.properties"

# The store's host points at this machine, where the stand-in in stubs/ answers with this certificate
host=www.tienda-central.example
echo "127.0.0.1 $host" > "$t/hosts"
[ -f "$t/stub.jks" ] || keytool -genkeypair -keystore "$t/stub.jks" -storepass stubpass -keypass stubpass \
  -alias stub -keyalg RSA -dname "CN=$host" -ext "SAN=dns:$host" -validity 3650 2>/dev/null
