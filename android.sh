#!/usr/bin/env bash
# Run by Maven (pom.xml) before compiling. Puts the classes of the AARs that Maven copied into
# target/aar on the class path, and packages the app's and the AARs' resources with Debian's aapt
# into target/resources.ap_, with the R classes the libraries read at run time.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar/x" "$t/gen"
mkdir -p "$t/classes" "$t/test-classes" "$t/gen"
res=() pkgs=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
    x=$t/aar/x/$(basename "$(dirname "$aar")")/$(basename "$aar" .aar)
    mkdir -p "$x" && (cd "$x" && jar xf "$aar")
    out=$t/classes
    [[ $aar == */test/* ]] && out=$t/test-classes
    [[ -f $x/classes.jar ]] && (cd "$out" && jar xf "$x/classes.jar")
    [[ $aar == */test/* ]] && continue
    pkgs+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | cut -d'"' -f2)")
    if [[ -d $x/res ]]; then
        # aapt v1 takes neither the short <id name=.../> nor android:lStar (API 31).
        find "$x/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
        res+=(-S "$x/res")
    fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" \
    -m -J "$t/gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's own R.java is the committed one; res/values/public.xml keeps its ids.
rm -r "$t/gen/com/ralsaza"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)
