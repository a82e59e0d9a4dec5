#!/bin/bash
# Run by Maven in generate-sources: puts each AAR's classes.jar into target/classes, links the
# resources with Debian's aapt (R into target/gen, the apk Robolectric loads into
# target/resources.ap_), and makes the localhost TLS key the licence stand-in serves with.
set -e
t=$PWD/target
mkdir -p $t/classes $t/gen $t/aar $t/test-classes/com/android/tools
res=(); pkgs=()
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename $a .aar)
  rm -rf $d && unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes -x 'META-INF/*'
  if [ -d $d/res ]; then
    grep -rl '<id name=' $d/res | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
    res+=(-S $d/res)
    pkgs+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/resources.ap_ \
  --extra-packages $(IFS=:; echo "${pkgs[*]}")
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=io.locus.gps\n' \
  $PWD/src/main/AndroidManifest.xml $t/resources.ap_ > $t/test-classes/com/android/tools/test_config.properties
if [ ! -f $t/trust.p12 ]; then
  k="-storetype PKCS12 -storepass changeit -alias localhost"
  keytool -genkeypair $k -keystore $t/localhost.p12 -keyalg RSA -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1
  keytool -exportcert $k -keystore $t/localhost.p12 -file $t/localhost.crt
  keytool -importcert $k -keystore $t/trust.p12 -file $t/localhost.crt -noprompt
fi
