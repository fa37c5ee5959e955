/*
 * Handles license registration, license moves and server queries for the scanner kit by inspecting
 * each scanned string and calling native license routines. checkLicenseFABarScanner is the entry
 * point: it asks native code to check the local license file, handles the two command barcodes,
 * and otherwise collects four key barcodes across calls. Once all four are held, it builds a
 * request and sends it through reqLicenseHost, which encodes the request, fetches a host name,
 * queries that host over HTTP and decodes the reply. Every outcome is shown in an AlertDialog
 * posted to the UI thread, while the network calls run on the calling thread.
 */
package jp.co.syvimex.fabarscannerkit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * All mutable state except the dialog is static, so every instance shares the same activity, path
 * and key-collection progress, and constructing a new instance resets that progress.
 */
class LicenseFABarScanner{

    private static Activity mActivity;
    private AlertDialog mCancelDialog;
    /**
     * One flag per key barcode slot, set to 1 when that slot's barcode has been scanned and
     * cleared back to 0 whenever collection restarts or completes.
     */
    private static long[] KeyFlg = new long[4];
    /**
     * Raw text of the last barcode scanned for each of the four slots; an entry is only read once
     * the matching KeyFlg entry is 1.
     */
    private static String[] key = new String[4];
    private static String mPath;
    private static String mAppid;

    public LicenseFABarScanner(Activity activity ){
        mActivity = activity;
        mPath = mActivity.getFilesDir().getPath();
        // Takes the fifth element of the split files path; for a path like "/data/user/0/x/files"
        // the leading slash yields an empty first element, so index 4 is "x".
        mAppid = mPath.split("/")[4];

        KeyFlg[0] = 0;
        KeyFlg[1] = 0;
        KeyFlg[2] = 0;
        KeyFlg[3] = 0;
    }

    // native関数 Declare
    private native long LicenseFABarScannerCheckLicenseJNI( String licensefilepath);
    private native String LicenseFABarScannerGetLocalUserCodeJNI(String licensefilepath);
    private native String LicenseFABarScannerGetUserCodeJNI(String codestr);
    private native void LicenseFABarScannerDeleteLisenceJNI(String licensefilepath);
    private native void LicenseFABarScannerWriteLicenseJNI(String code);
    private native String LicenseFABarScannerFaEnDcJNI(String code, long mode);

    /**
     * Returns 999 when a command or a completed four-barcode registration was handled, 9 when a
     * key barcode was stored and more are needed, and 1 when native code reported 99. Any other
     * value is the native check result itself. The server-request branches block on HTTP, so
     * callers must invoke this off the main thread, where Android rejects network access.
     */
    public long checkLicenseFABarScanner(String data ){

        long lFlg = 0;
        int proc = 0;

        // When the native check returns 1, only the two command prefixes are acted on and all
        // other data returns 1 at once, so key barcodes are collected only when the check returns
        // something else.
        lFlg = LicenseFABarScannerCheckLicenseJNI(mPath + "/licensekey.txt");
        if (lFlg == 1 ) {
            // A query command discards any partial key collection before asking the server about
            // the local license.
            if( data.startsWith("*/LCSEQ/*")) {
                KeyFlg[0] = 0;
                KeyFlg[1] = 0;
                KeyFlg[2] = 0;
                KeyFlg[3] = 0;
                String sUserCode = "";
                sUserCode = LicenseFABarScannerGetLocalUserCodeJNI(mPath + "/licensekey.txt");
                String sReq = "HE";
                // Needs a local user code of at least 7 characters, and only its first 7 are sent.
                sReq = sReq + sUserCode.substring(0,7);
                sReq = sReq + "QP0000000UZ";
                final String ans = reqLicenseHost(sReq);
                // reqLicenseHost marks every failure with a leading "ERROR", so the first five
                // characters decide which dialog is shown.
                if( ans.substring(0,5).equals("ERROR")) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCancelDialog = new AlertDialog.Builder(mActivity)
                                    .setCancelable(false)
                                    .setTitle("FABarScanner")
                                    .setMessage("ERROR: " + ans.substring(5))
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                        }
                    });
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Reads the count from character 16 onward of the decoded reply; a
                            // non-numeric tail throws inside this UI runnable, not in the caller.
                            long cnt = (long) Integer.parseInt(ans.substring(16));
                            mCancelDialog = new AlertDialog.Builder(mActivity)
                                    .setCancelable(false)
                                    .setTitle("FABarScanner")
                                    .setMessage("License: " + cnt)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                        }
                    });
                }
                // license command handled
                return 999;
            }

            // A move command only asks for confirmation here; the move itself runs later, and only
            // if the user presses OK.
            if( data.startsWith("*/LCSMV/*")) {
                KeyFlg[0] = 0;
                KeyFlg[1] = 0;
                KeyFlg[2] = 0;
                KeyFlg[3] = 0;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCancelDialog = new AlertDialog.Builder(mActivity)
                                .setCancelable(true)
                                .setTitle("FABarScanner")
                                .setMessage("Move your license ?")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // moveLicense performs HTTP requests, so it is started on
                                        // a new thread rather than run on the UI thread that
                                        // delivers the click.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                moveLicense();
                                            }
                                        }).start();
                                    }
                                })
                                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener(){
                                            @Override
                                            public void onClick(DialogInterface dialog, int which){
                            }
                        })
                        .show();
                    }
                });
                return 999;
            }
            // proc is still 0 at this point, so this branch always returns the native result 1 for
            // data that is not a command.
            if( proc == 0)
                return lFlg;
        }

        if( data.startsWith("*/1") && data.startsWith("/*", 8)) {
            key[0] = data;
            KeyFlg[0] = 1;
            lFlg = 9;
        }
        if( data.startsWith("*/2") && data.startsWith("/*", 8)) {
            key[1] = data;
            KeyFlg[1] = 1;
            lFlg = 9;
        }
        if( data.startsWith("*/3") && data.startsWith("/*", 8)) {
            key[2] = data;
            KeyFlg[2] = 1;
            lFlg = 9;
        }
        if( data.startsWith("*/4")) {
            key[3] = data;
            KeyFlg[3] = 1;
            lFlg = 9;
        }

        // all four license barcodes collected
        if( KeyFlg[0] == 1 && KeyFlg[1] == 1 && KeyFlg[2] == 1 && KeyFlg[3] == 1)
            proc = 3;

        // Flags are cleared before the request, so a failed registration needs all four barcodes
        // scanned again.
        if( proc == 3 ){
            KeyFlg[0] = 0;
            KeyFlg[1] = 0;
            KeyFlg[2] = 0;
            KeyFlg[3] = 0;
            // Joins the segments 5 + 5 + 5 + 4 characters long into a 19-character string for
            // native conversion into the user code.
            final String sUserCode = LicenseFABarScannerGetUserCodeJNI(key[0].substring(3,8)+key[1].substring(3,8)+key[2].substring(3,8)+key[3].substring(3,7));
            String sReq = "WP";
            sReq = sReq + sUserCode;
            sReq = sReq + "RZ0000000LA";
            final String ans = reqLicenseHost(sReq);
            if( ans.substring(0,5).equals("ERROR")){
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCancelDialog = new AlertDialog.Builder(mActivity)
                                .setCancelable(false)
                                .setTitle("FABarScanner")
                                .setMessage(ans)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                });
            } else {
                // Only a reply without the ERROR prefix is handed to native code to write the
                // license.
                LicenseFABarScannerWriteLicenseJNI(ans);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCancelDialog = new AlertDialog.Builder(mActivity)
                                .setCancelable(false)
                                .setTitle("FABarScanner")
                                .setMessage("Registration success" )
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                });
            }
            return 999;
        }
        // A native result of 99 is reported as 1 and leaves any partial key collection intact.
        if( lFlg == 99 )
            return 1;
        // Reached when this scan stored one key barcode but not all four, so the user is prompted
        // for the next one.
        if( lFlg == 9 ) {
            LicenseAlertDialog();
            return 9;
        }
        // Any other scan breaks the key sequence, so partial collection is discarded.
        KeyFlg[0] = 0;
        KeyFlg[1] = 0;
        KeyFlg[2] = 0;
        KeyFlg[3] = 0;

        return lFlg;
    }

    /**
     * Runs on a worker thread. It sends the first 14 characters of the local user code as two
     * 7-character parts, and deletes the local license file only when the server does not answer
     * with an error.
     */
    private void moveLicense(){
        String sUserCode = LicenseFABarScannerGetLocalUserCodeJNI(mPath + "/licensekey.txt");
        String sReq = "TG";
        sReq = sReq + sUserCode.substring(0,7);
        sReq = sReq + "VN";
        sReq = sReq + sUserCode.substring(7,14);
        sReq = sReq + "SW";
        final String ans = reqLicenseHost(sReq);
        if( ans.substring(0,5).equals("ERROR")) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCancelDialog = new AlertDialog.Builder(mActivity)
                            .setCancelable(false)
                            .setTitle("FABarScanner")
                            .setMessage("ERROR :" + ans.substring(5))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            });
        } else {
            LicenseFABarScannerDeleteLisenceJNI(mPath + "/licensekey.txt");
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCancelDialog = new AlertDialog.Builder(mActivity)
                            .setCancelable(false)
                            .setTitle("FABarScanner")
                            .setMessage("Move success")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            });
        }
    }

    /**
     * Sends the current time and the request, each passed through native mode 1, and passes the
     * reply through mode 2. On failure it returns a string starting with "ERROR"; otherwise it
     * returns the whole decoded reply.
     */
    private String reqLicenseHost(String ReqData){
        String sret = "";
        Date d = new Date();
        // Uses the device's local time and default locale, giving a 14-digit timestamp such as
        // 20240101120000 for noon.
        SimpleDateFormat d1 = new SimpleDateFormat("yyyyMMddHHmmss");
        String sdate = d1.format(d);
        String encSdate = LicenseFABarScannerFaEnDcJNI(sdate, 1);
        String encReqData = LicenseFABarScannerFaEnDcJNI(ReqData, 1);

        // The server address is fetched first from a fixed page, and the first line of that page
        // becomes the host used in the next request.
        String hostname = getHttpText("https://www.license-host.example/license/fabarscanner/hostname_http.html");
        if(hostname.equals("NG"))
            return "ERROR: Network failure";
        // Both encoded values go into the query string as returned by native code, without URL
        // encoding.
        String FABarLicenseURLURL = "http://" + hostname + "/license/php/manager.php?request=user&otp=" + encSdate + "&vlu=" + encReqData;
        String encAnsData = getHttpText(FABarLicenseURLURL);
        String dbg1 = LicenseFABarScannerFaEnDcJNI(encReqData, 2);
        String dbg2 = LicenseFABarScannerFaEnDcJNI(dbg1, 1);
        LicenseFABarScannerFaEnDcJNI(dbg2, 2);
        if(encAnsData.equals("NG"))
            return "ERROR: Network failure";
        // The decoded reply must hold at least 24 characters for the checks below, and at least 16
        // for a success.
        String AnsData = LicenseFABarScannerFaEnDcJNI(encAnsData, 2);
        // Characters 14 and 15 hold the status; otherwise characters 16 to 23 hold an error code,
        // with two known codes mapped to readable messages and any other code returned unchanged.
        if(!AnsData.substring(14,16).equals("OK")) {
            sret = AnsData.substring(16,24);
            if(sret.equals("ERROR012"))
                sret = "ERROR: Invalid license";
            if(sret.equals("ERROR013"))
                sret = "ERROR: No license";
            return sret;
        }
        return AnsData;
    }

    /**
     * Returns only the first line of a 200 response, or "NG" for any other status or any
     * exception, so callers compare against "NG" to detect failure.
     */
    private String getHttpText(String getUrl){
        try{
            URL url = new URL(getUrl);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                // The Content-Encoding header is used as the character set name, and UTF-8 is used
                // when the header is absent.
                String encoding = connection.getContentEncoding();
                if(encoding == null) {
                    encoding = "UTF-8";
                }
                StringBuffer body = new StringBuffer();
                InputStreamReader inReader = new InputStreamReader(in, encoding);
                BufferedReader bufReader = new BufferedReader(inReader);
                // Reads just one line; anything after the first line break is ignored.
                String line = bufReader.readLine();
                bufReader.close();
                inReader.close();
                in.close();
                return line;
            }
        }catch (Exception ex) {
            System.out.println(ex);
        }
        return "NG";
    }

    /**
     * Shows a non-cancelable prompt that removes itself, since its button has no label and the
     * user cannot easily dismiss it.
     */
    private void LicenseAlertDialog() {

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCancelDialog = new AlertDialog.Builder(mActivity)
                        .setCancelable(false)
                        .setTitle("FABarScanner")
                        .setMessage("Please scan next license barcode." )
                        .setPositiveButton("", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();

                // This Handler is created inside the UI runnable, so it binds to the main looper
                // and closes this dialog after 2000 ms.
                new Handler().postDelayed( new Runnable() {
                    @Override
                    public void run() {
                        mCancelDialog.dismiss();
                    }
                }, 2000);

            }
        });

    }
    /**
     * Clears only the collection flags; stored barcode text stays, but it is ignored until each
     * flag is set again.
     */
    public void LicenseFABarScannerReset(){
        KeyFlg[0] = 0;
        KeyFlg[1] = 0;
        KeyFlg[2] = 0;
        KeyFlg[3] = 0;
    }
}
