// Does for Maven what the Android Gradle plugin would: puts each AAR's classes.jar on the class path, links the app's
// and the libraries' resources into one table with Debian's aapt, writes an R class per library package with the final
// ids, and tells Robolectric where the merged manifest and the linked resources are.
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def appPackage = 'net.allavan.app.wear'
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
jarHandler.extension = 'jar'
jarHandler.language = 'java'

// 1. AARs: unpack once, point the artifact at classes.jar
def libs = []
def artifacts = new LinkedHashSet(project.artifacts)
project.artifacts.each { a ->
    if (a.type != 'aar') return
    def dir = new File(target, "aars/${a.groupId}-${a.artifactId}-${a.version}")
    if (!dir.exists()) ant.unzip(src: a.file, dest: dir)
    a.file = new File(dir, 'classes.jar')
    a.artifactHandler = jarHandler
    def repackaged = new File(dir, 'libs/repackaged.jar')
    if (repackaged.exists()) {
        def extra = new DefaultArtifact(a.groupId, a.artifactId + '-repackaged', a.version, a.scope, 'jar', null, jarHandler)
        extra.file = repackaged
        artifacts << extra
    }
    libs << dir
}
project.artifacts = artifacts

// 2. Merged manifest: the app's, plus the libraries' components and permissions
def slurp = { f -> new groovy.xml.XmlParser(false, true).parse(f) }
def manifest = slurp(new File(project.basedir, 'src/main/AndroidManifest.xml'))
def application = manifest.application[0]
libs.each { dir ->
    def f = new File(dir, 'AndroidManifest.xml')
    if (!f.exists()) return
    def lib = slurp(f)
    lib.'uses-permission'.each { p ->
        if (!manifest.'uses-permission'.any { it.'@android:name' == p.'@android:name' }) manifest.children().add(0, p)
    }
    lib.application.each { it.children().each { application.append(it) } }
}
def merged = new File(target, 'merged/AndroidManifest.xml')
merged.parentFile.mkdirs()
def text = groovy.xml.XmlUtil.serialize(manifest).replace('${applicationId}', appPackage)
merged.text = text.replaceAll(/\s(tools:[A-Za-z]+)="[^"]*"/, '')
// Debian's aapt knows API 29's attribute values only; Robolectric reads the text manifest above.
def aaptManifest = new File(target, 'merged/aapt/AndroidManifest.xml')
aaptManifest.parentFile.mkdirs()
aaptManifest.text = merged.text.replaceAll(/\sandroid:foregroundServiceType="[^"]*"/, '')

// 3. Library res copies with what Debian's aapt v1 (API 29 framework) can read
def resDirs = [new File(project.basedir, 'src/main/res')]
libs.each { dir ->
    def res = new File(dir, 'res')
    if (!res.exists()) return
    def fixed = new File(dir, 'res-aapt')
    if (!fixed.exists()) {
        ant.copy(todir: fixed, quiet: true) { fileset(dir: res) }
        fixed.eachFileRecurse { f ->
            if (f.isFile() && f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                f.text = f.text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                        .replaceAll(/\s*<attr name="android:lStar"\s*\/>/, '')
                        .replaceAll(/\s*<item name="android:lStar">[^<]*<\/item>/, '')
            } else if (f.isFile() && f.name.endsWith('.xml')) {
                f.text = f.text.replaceAll(/\s+android:lStar="[^"]*"/, '')
            }
        }
    }
    resDirs << fixed
}

// 4. Link everything into one package with the ids of the app's public.xml
def symbols = new File(target, 'aapt')
symbols.mkdirs()
def apk = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors', '-M', aaptManifest.path,
           '-I', project.properties['framework.res'], '-F', apk.path, '--output-text-symbols', symbols.path, '-J', symbols.path]
resDirs.each { cmd += ['-S', it.path] }
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n" + err)

// 5. R classes of the libraries, with the ids of the linked table
def linked = [:]
new File(symbols, 'R.txt').eachLine { line ->
    def m = line =~ /^int (\w+) (\w+) (0x[0-9a-f]+)$/
    if (m) linked["${m[0][1]}/${m[0][2]}"] = Integer.decode(m[0][3])
}
def androidAll = project.artifacts.find { it.artifactId == 'android-all' }.file
def androidAttrs = new URLClassLoader([androidAll.toURI().toURL()] as URL[], (ClassLoader) null).loadClass('android.R$attr')
def androidAttr = { name -> try { androidAttrs.getField(name).getInt(null) } catch (NoSuchFieldException e) { 0 } }
def rRoot = new File(target, 'generated-sources/r')
def packages = [:]
libs.each { dir ->
    def rtxt = new File(dir, 'R.txt')
    if (!rtxt.exists() || rtxt.length() == 0) return
    def pkg = slurp(new File(dir, 'AndroidManifest.xml')).'@package'
    if (pkg == appPackage) return
    def (types, styleables) = packages.computeIfAbsent(pkg) { [new TreeMap(), new TreeMap()] }
    def parent = null
    rtxt.eachLine { line ->
        def parts = line.split(' ', 4)
        if (parts.length < 3) return
        def (kind, type, name) = parts
        if (type == 'styleable') {
            if (kind == 'int[]') styleables[parent = name] = new LinkedHashSet()
            else styleables[parent] << name.substring(parent.length() + 1)
        } else {
            types.computeIfAbsent(type) { new TreeSet() } << "    public static int ${name} = 0x${Integer.toHexString(linked["${type}/${name}"] ?: 0)};"
        }
    }
}
packages.each { pkg, content ->
    def (types, styleables) = content
    def body = new StringBuilder("package ${pkg};\n\npublic final class R {\n")
    types.each { type, fields -> body << "  public static final class ${type} {\n${fields.join('\n')}\n  }\n" }
    body << "  public static final class styleable {\n"
    styleables.each { name, attrs ->
        def ids = attrs.collect { a -> [a, a.startsWith('android_') ? androidAttr(a.substring(8)) : (linked["attr/${a}"] ?: 0)] }
                .sort { it[1] & 0xffffffffL }
        body << "    public static int[] ${name} = { ${ids.collect { '0x' + Integer.toHexString(it[1]) }.join(', ')} };\n"
        ids.eachWithIndex { e, i -> body << "    public static int ${name}_${e[0]} = ${i};\n" }
    }
    body << "  }\n}\n"
    def out = new File(rRoot, pkg.replace('.', '/') + '/R.java')
    out.parentFile.mkdirs()
    out.text = body.toString()
}
project.addCompileSourceRoot(rRoot.path)

// 6. Robolectric reads these from the test class path
def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${merged.path}\nandroid_resource_apk=${apk.path}\nandroid_custom_package=${appPackage}\n"
