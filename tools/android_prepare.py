#!/usr/bin/env python3
"""The Android build steps that Maven has no plugin for, run in generate-sources.

Unpacks the AARs that maven-dependency-plugin listed (target/aars-main.txt, aars-test.txt), puts
their classes on the main or test class path, runs Debian's aapt (v1) over the app's and the
libraries' resources for the R classes and the resource APK, and writes the test config that
Robolectric reads to find them.
"""
import glob, os, re, subprocess, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")


def listed(name):
    path = os.path.join(T, name)
    return [p for p in open(path).read().strip().split(os.pathsep) if p] if os.path.exists(path) else []


def fix_values(path, ids):
    """Rewrites what aapt1 rejects in newer AARs; collects every id the resources name."""
    text = open(path, encoding="utf-8").read()
    ids.update(re.findall(r"@\+?id/([A-Za-z0-9_.]+)", text))
    if "/values" in path:
        fixed = re.sub(r"<id\s+name=", '<item type="id" name=', text)
        fixed = re.sub(r'(<attr\s[^>]*name="android:[^"]+"[^>]*?)\s+format="[^"]*"', r"\1", fixed)
        fixed = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r"<attr \1", fixed)
        if fixed != text:
            open(path, "w", encoding="utf-8").write(fixed)


main = listed("aars-main.txt")
test = [a for a in listed("aars-test.txt") if a not in main]
res_dirs, packages, ids = [os.path.join(ROOT, "src/main/res")], [], set()
for aar in main + test:
    out = os.path.join(T, "aars", os.path.basename(aar)[:-4])
    if not os.path.isdir(out):
        zipfile.ZipFile(aar).extractall(out)
    classes = os.path.join(T, "classes" if aar in main else "test-classes")
    for jar in glob.glob(os.path.join(out, "classes.jar")) + glob.glob(os.path.join(out, "libs", "*.jar")):
        zipfile.ZipFile(jar).extractall(classes)
    if aar in test:
        continue
    if os.path.isdir(os.path.join(out, "res")):
        res_dirs.append(os.path.join(out, "res"))
    r_txt = os.path.join(out, "R.txt")
    if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
        packages.append(re.search(r'package="([^"]+)"', open(os.path.join(out, "AndroidManifest.xml")).read()).group(1))
for res in res_dirs:
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        fix_values(path, ids)

ids_dir = os.path.join(T, "ids", "values")
os.makedirs(ids_dir, exist_ok=True)
with open(os.path.join(ids_dir, "ids.xml"), "w") as f:
    f.write("<resources>\n" + "".join(f'<item type="id" name="{i}"/>\n' for i in sorted(ids)) + "</resources>\n")
res_dirs.append(os.path.dirname(ids_dir))

r_dir = os.path.join(T, "generated-sources", "r")
os.makedirs(r_dir, exist_ok=True)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST, "-I", FRAMEWORK,
           "-J", r_dir, "-F", os.path.join(T, "resources.ap_"), "--extra-packages", ":".join(packages)]
for res in res_dirs:
    command += ["-S", res]
subprocess.run(command, check=True)

config = os.path.join(T, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write(f"android_merged_manifest={MANIFEST}\nandroid_resource_apk={T}/resources.ap_\n"
            "android_custom_package=com.quaratro.zpaipartner\n")
