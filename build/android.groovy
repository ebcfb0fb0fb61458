// The Android part of the build, run by gmavenplus in generate-sources:
// - every resolved AAR's classes.jar and libs/*.jar go into target/classes (test-scoped ones into
//   target/test-classes), since Maven puts no AAR on a class path;
// - the AARs' res/ and src/main/res are packaged by Debian's aapt into target/resources.ap_, and
//   the AARs' R classes are generated (the committed R.java files of the app stay what is compiled);
// - react-native-config's BuildConfig, which Gradle would generate, is written;
// - Robolectric's test_config.properties points at the packaged resources.
import java.util.zip.ZipFile

def base = project.basedir
def target = new File(project.build.directory)
def classes = new File(project.build.outputDirectory)
def testClasses = new File(project.build.testOutputDirectory)
def generated = new File(target, 'generated-sources/android')
def aarRes = new File(target, 'aar-res')
generated.deleteDir()
def frameworkRes = project.properties['framework.res']

def unzipInto = { InputStream input, File dest ->
    def zip = new java.util.zip.ZipInputStream(input)
    def entry
    while ((entry = zip.nextEntry) != null) {
        if (entry.directory || entry.name == 'META-INF/MANIFEST.MF' || entry.name.endsWith('module-info.class')) continue
        def out = new File(dest, entry.name)
        out.parentFile.mkdirs()
        out.withOutputStream { it << zip }
    }
}

def resDirs = []
def extraPackages = []
project.artifacts.findAll { it.file?.name?.endsWith('.aar') }.each { artifact ->
    def dest = artifact.scope == 'test' ? testClasses : classes
    new ZipFile(artifact.file).withCloseable { aar ->
        aar.entries().findAll { !it.directory && (it.name == 'classes.jar' || (it.name.startsWith('libs/') && it.name.endsWith('.jar'))) }.each {
            unzipInto(aar.getInputStream(it), dest)
        }
        def resEntries = aar.entries().findAll { !it.directory && it.name.startsWith('res/') }
        if (artifact.scope != 'test' && resEntries) {
            def dir = new File(aarRes, "${artifact.groupId}_${artifact.artifactId}")
            dir.deleteDir()
            resEntries.each { e ->
                def out = new File(dir, e.name)
                out.parentFile.mkdirs()
                def text = e.name.startsWith('res/values') ? aar.getInputStream(e).getText('UTF-8') : null
                if (text != null) {
                    // aapt v1 reads ids only as items, and knows no android:lStar (API 31).
                    text = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item name="$1" type="id"/>')
                    text = text.replaceAll(/<attr name="android:lStar"\s*\/>/, '')
                    out.setText(text, 'UTF-8')
                } else {
                    out.withOutputStream { it << aar.getInputStream(e) }
                }
            }
            resDirs << new File(dir, 'res')
            def rTxt = aar.getEntry('R.txt')
            if (rTxt != null && aar.getInputStream(rTxt).getText('UTF-8').trim()) {
                def manifest = aar.getInputStream(aar.getEntry('AndroidManifest.xml')).getText('UTF-8')
                extraPackages << (manifest =~ /package="([^"]+)"/)[0][1]
            }
        }
    }
}

// react-native-config's BuildConfig; its old-architecture module is the one compiled.
def rncConfig = new File(generated, 'com/lugg/RNCConfig/BuildConfig.java')
rncConfig.parentFile.mkdirs()
rncConfig.text = '''package com.lugg.RNCConfig;

public final class BuildConfig {
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
'''

// aapt v1 rejects attributes newer than API 29: it gets a copy of the manifest without them.
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def aaptManifest = new File(target, 'aapt/AndroidManifest.xml')
aaptManifest.parentFile.mkdirs()
aaptManifest.text = manifest.text
        .replaceAll(/\s+android:foregroundServiceType="[^"]*"/, '')
        .replaceAll(/\s+android:dataExtractionRules="[^"]*"/, '')

def rOut = new File(target, 'aapt/r')
rOut.deleteDir()
rOut.mkdirs()
def apk = new File(target, 'resources.ap_')
apk.delete()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', aaptManifest.path, '-I', frameworkRes,
           '-S', new File(base, 'src/main/res').path] + resDirs.collectMany { ['-S', it.path] } +
          ['--extra-packages', extraPackages.unique().join(':'), '-J', rOut.path, '-F', apk.path]
def proc = cmd.execute()
proc.waitForProcessOutput(System.out, System.err)
// aapt exits 0 when it cannot write -F, so the file itself is the check.
if (proc.exitValue() != 0 || !apk.exists()) throw new IllegalStateException("aapt failed: ${cmd.join(' ')}")

def appR = ['co/tornetro/theloop/tv/R.java', 'co/tornetro/shared/R.java']
rOut.eachFileRecurse { f ->
    if (!f.file) return
    def rel = rOut.toPath().relativize(f.toPath()).toString()
    if (rel in appR) return
    def out = new File(generated, rel)
    out.parentFile.mkdirs()
    def text = f.text
    if (rel == 'androidx/core/R.java') {
        // core's code reads the android:lStar index that aapt v1 cannot define.
        text = text.replaceFirst(/(public static final int ColorStateListItem_lStar\s*=\s*\d+;)/,
                '$1\n        public static final int ColorStateListItem_android_lStar = ColorStateListItem_lStar;')
    }
    out.text = text
}

def assets = new File(target, 'assets')
assets.mkdirs()
def config = new File(testClasses, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_resource_apk=${apk.absolutePath}
android_merged_manifest=${manifest.absolutePath}
android_merged_assets=${assets.absolutePath}
android_custom_package=co.tornetro.theloop.tv
"""
