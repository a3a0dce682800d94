#!/usr/bin/env bash
# Resources for the Maven build (run by pom.xml in generate-sources):
# unzips the AARs that target/aar-files holds, puts their classes on the class path, stages the app's
# res/ for Debian's aapt (aapt1), runs aapt into R.java and target/resources.ap_ (what Robolectric
# reads), and writes an R class for each library package that reads the app's ids.
set -euo pipefail
base=$1
target=$2
pkg=$3
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "missing $framework: apt-get install -y aapt android-framework-res" >&2; exit 1; }

mkdir -p "$target/aars" "$target/classes" "$target/test-classes"

# Unzip each AAR once; its classes go into target/classes (main) or target/test-classes (test only).
unpack() {
  local kind=$1 out=$2 aar name dir
  for aar in "$target/aar-files/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$target/aars/$name"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
      chmod -R u+rwX,go+rX "$dir"
      # aapt1 syntax: no short <id/> tag, no format on android: attrs in styleables, no forward @id/
      if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
          -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
          -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
        find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
      fi
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
      done
      chmod -R u+rwX,go+rX "$out"
    fi
  done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

# Stage the app's res/: aapt1 has no navigation type (it becomes xml) and no forward @id/ references.
staged="$target/res-app"
rm -rf "$staged"
cp -r "$base/src/main/res" "$staged"
for d in "$staged"/navigation*; do
  [ -d "$d" ] && mv "$d" "$staged/xml${d##*/navigation}"
done
find "$staged" -name '*.xml' -exec sed -i 's#@navigation/#@xml/#g' {} +
find "$staged" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +

overlays=()
for dir in "$target"/aars/*/; do
  [ -d "$dir/res" ] && overlays+=(-S "$dir/res")
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

gen="$target/generated-sources/r"
rm -rf "$gen"
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" \
  -S "$staged" "${overlays[@]}" "${assets[@]}" \
  -J "$gen" \
  -F "$target/resources.ap_"

# The app's R: nested classes made extendable, and R.navigation beside R.xml with the same ids.
rjava="$gen/${pkg//.//}/R.java"
python3 - "$rjava" "$base/src/main/res" <<'EOF'
import os, re, sys
path, res = sys.argv[1], sys.argv[2]
text = open(path).read().replace('public static final class', 'public static class')
navs = set()
for d in os.listdir(res):
    if d.startswith('navigation'):
        navs.update(f[:-4] for f in os.listdir(os.path.join(res, d)) if f.endswith('.xml'))
if navs:
    xml = re.search(r'public static class xml \{(.*?)\n    \}', text, re.S).group(1)
    fields = [l for l in xml.split('\n') if re.search(r'int (%s)=' % '|'.join(navs), l)]
    text = text.replace('public static class xml {', 'public static class navigation {\n' + '\n'.join(fields) + '\n    }\n    public static class xml {', 1)
open(path, 'w').write(text)
EOF

# One R per library package: its nested classes extend the app's, so library bytecode reads the app's ids.
python3 - "$target/aars" "$gen" "$pkg" "$rjava" <<'EOF'
import os, re, sys
aars, gen, pkg, rjava = sys.argv[1:]
app_types = set(re.findall(r'public static class (\w+) \{', open(rjava).read()))
types = {}
for name in sorted(os.listdir(aars)):
    d = os.path.join(aars, name)
    rtxt, man = os.path.join(d, 'R.txt'), os.path.join(d, 'AndroidManifest.xml')
    if not (os.path.isfile(rtxt) and os.path.getsize(rtxt) and os.path.isfile(man)):
        continue
    lib = re.search(r'package="([^"]+)"', open(man).read()).group(1)
    if lib == pkg:
        continue
    for line in open(rtxt):
        parts = line.split()
        if len(parts) >= 2 and parts[1] in app_types:
            types.setdefault(lib, set()).add(parts[1])
for lib, kinds in types.items():
    out = os.path.join(gen, *lib.split('.'))
    os.makedirs(out, exist_ok=True)
    body = ''.join('    public static final class %s extends %s.R.%s {}\n' % (k, pkg, k) for k in sorted(kinds))
    open(os.path.join(out, 'R.java'), 'w').write('package %s;\n\npublic final class R {\n%s}\n' % (lib, body))
EOF
