#!/usr/bin/env bash
# Puts the classes of the support library AARs on the class path and makes R.java and the
# resource apk (read by Robolectric) with Debian's aapt. Run by Maven in generate-sources.
set -e
cd "$(dirname "$0")/target"
rm -rf aar test-aar-classes && mkdir -p aar classes test-aar-classes generated-sources/r
for f in aars/*.aar; do
    d=aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    # Robolectric's own AARs (androidx.test) go on the test class path only (see the pom).
    case "$f" in aars/androidx.*) dest=test-aar-classes ;; *) dest=classes ;; esac
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
    done
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res \
    -S aar/com.android.support.appcompat-v7-*/res \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
    --extra-packages com.sybemex.bsalerts.bsalerts:android.support.v7.appcompat -F resources.ap_
