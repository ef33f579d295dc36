#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): the part of an Android build that Maven lacks.

1. Copies src/main/java, less the files that build/excluded.txt lists, and stubs/ (stand-ins for outside
   code, see README) to target/generated-sources/app, which both compilers read, and unpacks each AAR (target/aar) with its classes.jar into
   target/classes (target/test-classes for test-only ones).
2. Prepares each AAR's res/ for Debian's aapt v1: resolves @macro references; drops <macro> elements,
   android:lStar, formats given to android: attrs, folders qualified -v30 and above and locale
   folders; writes <id> and fraction <dimen> as <item>; declares the ids of the library's R.txt.
3. Runs aapt on the app's src/main/res as it is (its locale folders, values-in, kept) and the prepared
   libraries: R.java for the app and for each library package (the same ids), and the compiled
   resources (target/resources.ap_) that Robolectric loads.
4. Writes com/android/tools/test_config.properties, which points Robolectric at them.
"""
import os
import re
import shutil
import subprocess
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
AAR = os.path.join(TARGET, "aar")
PREP = os.path.join(TARGET, "res-prep")
APP_SRC = os.path.join(TARGET, "generated-sources", "app")
GEN = os.path.join(TARGET, "generated-sources", "r")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
APP_RES = os.path.join(ROOT, "src", "main", "res")
AP = os.path.join(TARGET, "resources.ap_")
TEST_ONLY = {"monitor"}


def excluded():
    names = set()
    with open(os.path.join(ROOT, "build", "excluded.txt"), encoding="utf-8") as f:
        for line in f:
            line = line.split("#", 1)[0].strip()
            if line:
                names.add(line.split()[0])
    return names


def copy_sources():
    skip = excluded()
    shutil.rmtree(APP_SRC, ignore_errors=True)
    for src in (os.path.join(ROOT, "src", "main", "java"), os.path.join(ROOT, "stubs")):
        for folder, _, files in os.walk(src):
            for name in files:
                rel = os.path.relpath(os.path.join(folder, name), src)
                if rel in skip:
                    continue
                out = os.path.join(APP_SRC, rel)
                os.makedirs(os.path.dirname(out), exist_ok=True)
                shutil.copy2(os.path.join(folder, name), out)


LOCALE = re.compile(r"^([a-z]{2,3}|r[A-Z]{2}|b\+.*)$")
VERSION = re.compile(r"^v(\d+)$")
MACRO = re.compile(r'<macro name="([^"]+)">([^<]*)</macro>')


def keep_folder(name):
    for q in name.split("-")[1:]:
        m = VERSION.match(q)
        if (m and int(m.group(1)) >= 30) or LOCALE.match(q):
            return False
    return True


def prep_library(lib):
    res = os.path.join(AAR, lib, "res")
    out = os.path.join(PREP, lib)
    os.makedirs(out)
    macros = {}
    for folder in os.listdir(res):
        if folder.startswith("values"):
            for name in os.listdir(os.path.join(res, folder)):
                with open(os.path.join(res, folder, name), encoding="utf-8") as f:
                    macros.update(MACRO.findall(f.read()))
    for folder in os.listdir(res):
        if not keep_folder(folder):
            continue
        os.makedirs(os.path.join(out, folder), exist_ok=True)
        for name in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, name)
            if not name.endswith(".xml"):
                shutil.copy2(path, os.path.join(out, folder, name))
                continue
            with open(path, encoding="utf-8") as f:
                text = f.read()
            text = MACRO.sub("", text)
            text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
            text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
            text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
            text = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', "", text)
            text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                          r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
            with open(os.path.join(out, folder, name), "w", encoding="utf-8") as f:
                f.write(text)
    # aapt v1 wants every @id/ declared before use: declare the library's ids (its R.txt) once.
    values = os.path.join(out, "values")
    os.makedirs(values, exist_ok=True)
    declared = set()
    for name in os.listdir(values):
        with open(os.path.join(values, name), encoding="utf-8") as f:
            declared.update(re.findall(r'<item type="id" name="([^"]+)"', f.read()))
    r_txt = os.path.join(AAR, lib, "R.txt")
    ids = []
    if os.path.isfile(r_txt):
        with open(r_txt, encoding="utf-8") as f:
            ids = [l.split()[2] for l in f if l.startswith("int id ")]
    ids = [i for i in ids if i not in declared]
    if ids:
        with open(os.path.join(values, "prep_ids.xml"), "w", encoding="utf-8") as f:
            f.write("<resources>\n%s</resources>\n" % "".join('<item type="id" name="%s"/>\n' % i for i in ids))


def libraries():
    libs = []
    for lib in sorted(os.listdir(AAR)):
        manifest = os.path.join(AAR, lib, "AndroidManifest.xml")
        if not os.path.isfile(manifest):
            continue
        with open(manifest, encoding="utf-8") as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        r_txt = os.path.join(AAR, lib, "R.txt")
        has_r = os.path.isfile(r_txt) and os.path.getsize(r_txt) > 0
        has_res = os.path.isdir(os.path.join(AAR, lib, "res"))
        libs.append((lib, package, has_r, has_res))
    return libs


def run_aapt(libs):
    libs = [lib for lib in libs if lib[0] not in TEST_ONLY]
    for lib, _, _, has_res in libs:
        if has_res and not os.path.isdir(os.path.join(PREP, lib)):
            prep_library(lib)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    cmd = ["aapt", "package", "-f", "-m", "-J", GEN, "-M", MANIFEST, "-S", APP_RES]
    for lib, _, _, has_res in libs:
        if has_res:
            cmd += ["-S", os.path.join(PREP, lib)]
    cmd += ["--auto-add-overlay", "--no-version-vectors", "--output-text-symbols", TARGET,
            "-I", FRAMEWORK, "-F", AP]
    subprocess.run(cmd, check=True)
    write_library_r(libs)


def write_library_r(libs):
    """Each library's R class holds the names of its own R.txt, with the app's ids (as aapt's
    --extra-packages would, without copying every resource into every package)."""
    values = {}
    with open(os.path.join(TARGET, "R.txt"), encoding="utf-8") as f:
        for line in f:
            kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
            values[(rtype, name)] = (kind, value)
    packages = {}
    for lib, package, has_r, _ in libs:
        if has_r and package != "com.braroro.app":
            with open(os.path.join(AAR, lib, "R.txt"), encoding="utf-8") as f:
                for line in f:
                    kind, rtype, name, _ = line.split(" ", 3)
                    packages.setdefault(package, {}).setdefault(rtype, {})[name] = kind
    for package, types in packages.items():
        out = ["package %s;" % package, "public final class R {"]
        for rtype in sorted(types):
            out.append("  public static final class %s {" % rtype)
            for name in sorted(types[rtype]):
                # a name that the library's R.txt lists but its res/ lacks gets no id
                kind = types[rtype][name]
                kind, value = values.get((rtype, name), (kind, "{ }" if "[" in kind else "0"))
                out.append("    public static final %s %s = %s;" % (kind, name, value))
            out.append("  }")
        out.append("}")
        folder = os.path.join(GEN, *package.split("."))
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, "R.java"), "w", encoding="utf-8") as f:
            f.write("\n".join(out) + "\n")


def unpack_classes():
    """Each AAR's classes.jar goes where the compilers and tests read classes (as an APK holds them)."""
    for name in os.listdir(AAR):
        if not name.endswith(".aar"):
            continue
        lib = re.sub(r"-[0-9][^-]*$", "", name[:-4])
        with zipfile.ZipFile(os.path.join(AAR, name)) as z:
            z.extractall(os.path.join(AAR, lib))
        jar = os.path.join(AAR, lib, "classes.jar")
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(os.path.join(TARGET, "test-classes" if lib in TEST_ONLY else "classes"))


def write_test_config():
    folder = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_resource_apk=%s\n" % AP)
        f.write("android_merged_manifest=%s\n" % MANIFEST)
        f.write("android_custom_package=com.braroro.app\n")


if __name__ == "__main__":
    copy_sources()
    unpack_classes()
    run_aapt(libraries())
    write_test_config()
