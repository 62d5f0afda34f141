// What Android's Gradle plugin would do before compiling, run by gmavenplus in the initialize phase:
// unpack each AAR so its classes join the class path, filter its resources for Debian's API-29 aapt,
// make R for the app and its libraries and the resources apk, and write Robolectric's test config.
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def base = project.basedir
def frameworkApk = '/usr/share/android-framework-res/framework-res.apk'
def aarDir = new File(target, 'aar')
def resDir = new File(target, 'aar-res')
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true

def run = { List<String> cmd ->
    def p = new ProcessBuilder(cmd).redirectErrorStream(true).start()
    def out = p.inputStream.text
    if (p.waitFor() != 0) throw new RuntimeException("${cmd[0]} failed:\n$out")
    out
}

def known = [] as Set
run(['aapt', 'dump', 'resources', frameworkApk]).eachLine { line ->
    def m = line =~ /spec resource 0x\w+ android:(\w+)\/(\w+)/
    if (m.find()) known << "${m.group(1)}/${m.group(2)}".toString()
}
def knownAttr = { String name -> known.contains("attr/$name".toString()) }

def unzip = { File zip, File into ->
    def zf = new java.util.zip.ZipFile(zip)
    zf.entries().each { e ->
        def f = new File(into, e.name)
        if (e.directory) { f.mkdirs() } else { f.parentFile.mkdirs(); f.bytes = zf.getInputStream(e).bytes }
    }
    zf.close()
}

def filterXml = { String text ->
    text = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
    text = text.replaceAll(/(?s)<item name="android:(\w+)"[^>]*>.*?<\/item>/) { all, n -> knownAttr(n) ? all : '' }
    text = text.replaceAll(/<attr name="android:(\w+)"\s*\/>/) { all, n -> knownAttr(n) ? all : '' }
    text = text.replaceAll(/\s+android:(\w+)="[^"]*"/) { all, n -> knownAttr(n) ? all : '' }
    text
}

def resDirs = []
def packages = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarDir, "${a.groupId}-${a.artifactId}")
    if (!new File(dir, 'classes.jar').exists()) {
        dir.mkdirs()
        unzip(a.file, dir)
        def libs = new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }
        def classes = new File(dir, 'classes.jar')
        if (libs) {
            def merged = new File(dir, 'merged')
            if (classes.exists()) unzip(classes, merged)
            libs.each { unzip(it, merged) }
            classes.delete()
            def zos = new java.util.zip.ZipOutputStream(new FileOutputStream(classes))
            merged.eachFileRecurse(groovy.io.FileType.FILES) { f ->
                zos.putNextEntry(new java.util.zip.ZipEntry(merged.toPath().relativize(f.toPath()).toString().replace('\\', '/')))
                zos.write(f.bytes)
                zos.closeEntry()
            }
            zos.close()
        } else if (!classes.exists()) {
            new java.util.zip.ZipOutputStream(new FileOutputStream(classes)).withCloseable { it.putNextEntry(new java.util.zip.ZipEntry('META-INF/')) }
        }
    }
    a.file = new File(dir, 'classes.jar')
    a.artifactHandler = jarHandler
    def manifest = new File(dir, 'AndroidManifest.xml')
    def res = new File(dir, 'res')
    if (res.directory && res.list().length > 0) {
        def m = manifest.text =~ /package="([^"]+)"/
        if (m.find()) packages << m.group(1)
        def out = new File(resDir, dir.name)
        if (!out.exists()) {
            res.eachDir { d ->
                def v = d.name =~ /-v(\d+)/
                if (v.find() && v.group(1).toInteger() >= 30) return
                d.eachFile { f ->
                    def to = new File(new File(out, d.name), f.name)
                    to.parentFile.mkdirs()
                    if (f.name.endsWith('.xml')) to.text = filterXml(f.getText('UTF-8')) else to.bytes = f.bytes
                }
            }
        }
        resDirs << out
    }
}

def rDir = new File(target, 'generated-sources/r')
def apk = new File(target, 'android/resources.ap_')
rDir.mkdirs()
apk.parentFile.mkdirs()
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id', '--no-version-vectors',
           '-M', manifest.path, '-I', frameworkApk, '-J', rDir.path, '-F', apk.path,
           '--min-sdk-version', '24', '--target-sdk-version', '35', '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
if (packages) cmd += ['--extra-packages', packages.unique().join(':')]
run(cmd)

def appPackage = (manifest.text =~ /package="([^"]+)"/)[0][1]
def cfg = new File(target, 'generated-test-resources/com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = "android_merged_manifest=${manifest.absolutePath}\n" +
        "android_resource_apk=${apk.absolutePath}\n" +
        "android_custom_package=${appPackage}\n"
