#!/bin/sh
# Run by the build with the resolved AARs, which Maven leaves off the class path: unpacks their classes into
# target/classes with an R class made from each R.txt, then packages src/main/res for Robolectric.
set -e
o=$PWD/target; i=0
mkdir -p $o/aar $o/classes
for a; do
  i=$((i+1)); d=$o/aar/$i; mkdir -p $d/r
  (cd $d && jar xf $a && cd $o/classes && if [ -f $d/classes.jar ]; then jar xf $d/classes.jar; fi)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  [ ! -s $d/R.txt ] || awk -v p=$p -v b=$((0x7f000000 + i * 65536)) '
    { k = $1; t = $2; n = $3; if (k == "int[]") { sub(/^[^{]*/, ""); v = $0 } else v = t == "styleable" ? $4 : b + NR
      s[t] = s[t] "public static " k " " n " = " v ";\n" }
    END { print "package " p "; public final class R {"; for (t in s) print "public static final class " t " {\n" s[t] "}"; print "}" }' $d/R.txt > $d/r/R.java
done
javac -nowarn -d $o/classes $o/aar/*/r/R.java
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -I /usr/share/android-framework-res/framework-res.apk -F $o/app.apk
