#!/usr/bin/env bash
# Build step (generate-sources): fetches the androidx closure listed in tools/aars.txt, unpacks it, links the
# app's and the AARs' resources with Debian's aapt, compiles the libraries' R classes and writes
# Robolectric's test config. The first commit's hand-written R stays the app's R (res/values/public.xml pins its ids).
set -e
t=$1; w=$t/android; fw=/usr/share/android-framework-res/framework-res.apk
[ -f $fw ] || { echo "apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf $w $t/aars; mkdir -p $w/gen $w/x $t/classes $t/test-classes/com/android/tools
# androidx POMs name AARs as jars and pin ranges that Maven can't reconcile: each artifact is taken alone
for s in main test; do
  { echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>$s</artifactId><version>1</version><dependencies>"
    grep "^$s " tools/aars.txt | while read _ g a v ty; do echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId>
      <version>$v</version><type>${ty:-jar}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"; done
    echo "</dependencies></project>"; } > $w/$s.xml
  mvn -B -q -f $w/$s.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory=$t/aars/$s
done
res=(-S src/main/res); pk=()
for f in $t/aars/*/*; do
  d=$t/classes; [[ $f == */test/* ]] && d=$t/test-classes
  n=$(basename $f .aar); x=$w/x/$n
  if [[ $f == *.jar ]]; then unzip -qo $f -d $d; continue; fi
  unzip -qo $f -d $x
  for j in $x/classes.jar $x/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $d; done
  [ -s $x/R.txt ] && pk+=($(grep -o 'package="[^"]*"' $x/AndroidManifest.xml | cut -d'"' -f2))
  if [ -d $x/res ]; then
    # aapt v1 knows neither <id name=""/> nor API 31's android:lStar
    find $x/res -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g;s#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g;s#android:lStar="[^"]*"##g' {} +
    res+=(-S $x/res)
  fi
done
find $t/classes $t/test-classes -name module-info.class -delete
# API 30's foregroundServiceType="microphone" is unknown to this aapt; Robolectric reads the manifest as written
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $w/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $w/AndroidManifest.xml -I $fw -F $w/resources.ap_ -J $w/gen \
  "${res[@]}" --extra-packages $(IFS=:; echo "${pk[*]}")
rm $w/gen/za/co/quabeto/R.java
javac -nowarn -d $t/classes $(find $w/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=za.co.quabeto\n' \
  $PWD/src/main/AndroidManifest.xml $w/resources.ap_ > $t/test-classes/com/android/tools/test_config.properties
