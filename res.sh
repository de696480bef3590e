# Unpacks the AAR dependencies onto the class path and runs Debian's aapt: R.java and resources.ap_.
set -e
T=${1:-target}; rm -rf $T/aar $T/generated-sources/r; mkdir -p $T/aar $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
for a in $T/aars/*.aar; do n=$(basename $a .aar); mkdir -p $T/aar/$n; (cd $T/aar/$n && jar xf ../../aars/$n.aar); [ -f $T/aar/$n/classes.jar ] && (cd $T/classes && jar xf ../aar/$n/classes.jar); done
rm -rf $T/classes/META-INF
PK=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/*/AndroidManifest.xml | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $(for d in $T/aar/*/res; do [ -d $d ] && echo -S $d; done) -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r --extra-packages $PK -F $T/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=screen.recorder\n' "$(cd $T && pwd)/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
