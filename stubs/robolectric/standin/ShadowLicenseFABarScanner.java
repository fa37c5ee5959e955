// Stand-in for the scanner kit's native licence library (the JNI methods of LicenseFABarScanner).
// It never finds a licence: the check answers 0 for any file. The other calls answer plainly:
// the user code is the input itself (or the licence file's text), encoding and decoding hand
// the text back, and writing or deleting works on the app's licence file.
package standin;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@Implements(className = "jp.co.syvimex.fabarscannerkit.LicenseFABarScanner")
public class ShadowLicenseFABarScanner {

    @Implementation
    protected long LicenseFABarScannerCheckLicenseJNI(String licensefilepath) {
        return 0;
    }

    @Implementation
    protected String LicenseFABarScannerGetLocalUserCodeJNI(String licensefilepath) throws Exception {
        File file = new File(licensefilepath);
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : "";
    }

    @Implementation
    protected String LicenseFABarScannerGetUserCodeJNI(String codestr) {
        return codestr;
    }

    @Implementation
    protected void LicenseFABarScannerDeleteLisenceJNI(String licensefilepath) {
        new File(licensefilepath).delete();
    }

    @Implementation
    protected void LicenseFABarScannerWriteLicenseJNI(String code) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "licensekey.txt");
        Files.write(file.toPath(), code.getBytes(StandardCharsets.UTF_8));
    }

    @Implementation
    protected String LicenseFABarScannerFaEnDcJNI(String code, long mode) {
        return code;
    }
}
