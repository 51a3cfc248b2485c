// Build step run by gmavenplus: resolves the AARs below (Maven puts none on a class path), unpacks
// their classes into the class folders and runs aapt over the app's and their resources, making the
// R classes, the resource apk and the config that Robolectric reads.
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactRequest
import java.util.zip.ZipFile

def main = '''androidx.compose.runtime:runtime-android,runtime-saveable-android:1.7.6
androidx.compose.ui:ui-android,ui-geometry-android,ui-graphics-android,ui-text-android,ui-unit-android,ui-util-android:1.7.6
androidx.compose.foundation:foundation-android,foundation-layout-android:1.7.6
androidx.compose.animation:animation-android,animation-core-android:1.7.6
androidx.compose.material:material-icons-core-android,material-ripple-android:1.7.6
androidx.compose.material3:material3-android:1.3.1
androidx.activity:activity,activity-ktx,activity-compose:1.9.3
androidx.annotation:annotation-experimental:1.4.1
androidx.appcompat:appcompat-resources:1.6.1
androidx.arch.core:core-runtime:2.2.0
androidx.autofill:autofill:1.0.0
androidx.core:core,core-ktx:1.13.1
androidx.customview:customview,customview-poolingcontainer:1.0.0
androidx.emoji2:emoji2:1.3.0
androidx.exifinterface:exifinterface:1.3.7
androidx.graphics:graphics-path:1.0.1
androidx.interpolator:interpolator:1.0.0
androidx.lifecycle:lifecycle-livedata-core,lifecycle-process,lifecycle-runtime-android,lifecycle-runtime-compose-android,lifecycle-runtime-ktx-android,lifecycle-viewmodel-android,lifecycle-viewmodel-ktx,lifecycle-viewmodel-savedstate:2.8.7
androidx.profileinstaller:profileinstaller:1.3.1
androidx.recyclerview:recyclerview:1.3.2
androidx.savedstate:savedstate,savedstate-ktx:1.2.1
androidx.startup:startup-runtime:1.1.1
androidx.tracing:tracing:1.0.0
androidx.vectordrawable:vectordrawable,vectordrawable-animated:1.1.0
androidx.versionedparcelable:versionedparcelable:1.1.1
androidx.media3:media3-common,media3-container,media3-database,media3-datasource,media3-decoder,media3-exoplayer,media3-extractor:1.5.1
com.google.accompanist:accompanist-drawablepainter:0.32.0
io.coil-kt:coil,coil-base,coil-compose,coil-compose-base:2.7.0
sh.calvin.reorderable:reorderable-android:2.4.3'''
def test = '''androidx.compose.ui:ui-test-android,ui-test-junit4-android:1.7.6
androidx.test:annotation:1.0.1
androidx.test:core:1.5.0
androidx.test:monitor:1.8.0
androidx.test:runner:1.5.0
androidx.test.espresso:espresso-core:3.5.0
androidx.test.espresso:espresso-idling-resource:3.7.0
androidx.test.ext:junit:1.1.5
androidx.test.services:storage:1.4.2
org.jetbrains.kotlinx:kotlinx-coroutines-test-jvm:1.9.0
org.hamcrest:hamcrest-library:1.3'''

def target = new File(project.build.directory)
def system = session.container.lookup(RepositorySystem)
def resolve = { String coordinate ->
    ['aar', 'jar'].findResult { type ->
        try {
            system.resolveArtifact(session.repositorySession, new ArtifactRequest(
                new DefaultArtifact(coordinate.replaceFirst(/:([^:]+)$/, ":$type:\$1")),
                project.remoteProjectRepositories, null)).artifact.file
        } catch (Exception ignored) { null }
    } ?: { throw new IllegalStateException("cannot resolve $coordinate") }()
}
def unzip = { File zip, File into ->
    def file = new ZipFile(zip)
    file.entries().findAll { !it.directory }.each { entry ->
        def out = new File(into, entry.name)
        out.parentFile.mkdirs()
        out.withOutputStream { it << file.getInputStream(entry) }
    }
    file.close()
}
def resDirs = []
def packages = []
[[main, 'classes'], [test, 'test-classes']].each { list, classes ->
    list.readLines().each { line ->
        def (group, names, version) = line.split(':')
        names.split(',').each { name ->
            def file = resolve("$group:$name:$version")
            def into = new File(target, "aar/$group.$name")
            if (!file.name.endsWith('.aar')) {
                unzip(file, new File(target, classes))
                return
            }
            unzip(file, into)
            into.eachFileRecurse { if (it.name.endsWith('.jar')) unzip(it, new File(target, classes)) }
            def res = new File(into, 'res')
            if (res.directory) {
                res.eachFileRecurse { if (it.path.contains('/values') && it.name.endsWith('.xml')) it.text = it.text.replaceAll(/<id name=/, '<item type="id" name=') }
                resDirs << res
            }
            def rTxt = new File(into, 'R.txt')
            if (rTxt.exists() && rTxt.length() > 0) packages << (new File(into, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
        }
    }
}
def run = { List command ->
    def log = new File(target, 'aapt.log')
    if (new ProcessBuilder(command*.toString()).redirectErrorStream(true).redirectOutput(log).start().waitFor()) throw new IllegalStateException(log.text)
}
// androidx.core uses android:lStar (API 31), which Debian's API 29 framework-res lacks.
def lStar = new File(target, 'lstar')
new File(lStar, 'res/values').mkdirs()
new File(lStar, 'AndroidManifest.xml').text = '<manifest package="android"/>'
new File(lStar, 'res/values/attrs.xml').text = '<resources><attr name="lStar"/><public type="attr" name="lStar" id="0x01010647"/></resources>'
run(['aapt', 'package', '-f', '-x', '-M', "$lStar/AndroidManifest.xml", '-S', "$lStar/res", '-F', "$lStar/lstar.apk"])
def generated = new File(target, 'generated-sources/r')
generated.mkdirs()
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def resourceApk = new File(target, 'resources.ap_')
run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', manifest, '-J', generated,
     '-I', '/usr/share/android-framework-res/framework-res.apk', '-I', "$lStar/lstar.apk",
     '--custom-package', 'cat.memory.android', '--extra-packages', packages.unique().join(':'), '-F', resourceApk] +
    resDirs.collectMany { ['-S', it] })
project.addCompileSourceRoot(generated.path)
def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=$manifest\nandroid_resource_apk=$resourceApk\nandroid_custom_package=cat.memory.android\n"
