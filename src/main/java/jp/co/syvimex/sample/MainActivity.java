/*
 * Runs a barcode-scanning screen on top of FABarScannerKit. onCreate wires the buttons, builds the
 * scanner on a hidden TextureView and configures it once with symbology rules and single-read
 * mode. The scan button starts or stops scanning depending on isBusy(), the torch button flips the
 * torch, and onPause/onResume stop a running scan and restart it. Results come back through
 * recieveScanner, which formats barcodes and posts every view change with runOnUiThread;
 * flgFlashMode and pause are the state shared between these paths.
 */
package jp.co.syvimex.sample;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.co.syvimex.fabarscannerkit.FABarScannerKit;

/**
 * The activity itself is the Callback handed to the scanner, so recieveScanner is the single entry
 * point for read, cancel and timeout events.
 */
public class MainActivity extends AppCompatActivity implements FABarScannerKit.Callback {

    private TextView mTextView;
    // FABarScanerKit
    private FABarScannerKit mFABarScannerKit;
    private Button mScanButton;
    private static final int REQUEST_CAMERA = 0;
    /**
     * Set only when onPause actually stopped a running scan, and cleared only after onResume
     * restarts successfully, so a failed restart is tried again on the next resume.
     */
    private boolean pause = false;

    @Override protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // TextView
        mTextView = findViewById(R.id.sample_text);
        // Button
        mScanButton = findViewById(R.id.button);
        // The listener fields are initialized when the activity is constructed, before onCreate
        // runs, so they are already non-null here.
        mScanButton.setOnClickListener(mScanButtonListener);
        // mTorchButton is declared further down; field order does not matter for use inside a
        // method.
        mTorchButton = findViewById(R.id.torch);
        mTorchButton.setOnClickListener(mTorchButtonListener);
        // White marks torch off, matching the initial flgFlashMode of 0; red marks on.
        mTorchButton.setBackgroundColor(Color.WHITE);
        mTextView.setText("");

        // Both arguments are this activity, which implements FABarScannerKit.Callback.
        mFABarScannerKit= new FABarScannerKit(this,this);
        // プレビュー表示
        mFABarScannerKit.mTextureView = findViewById(R.id.textureView);
        mFABarScannerKit.mTextureView.setVisibility(View.INVISIBLE);

        mFABarScannerKit.Defaultfocus = true;
        // onCreate already runs on the UI thread, so runOnUiThread executes this Runnable
        // immediately.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            mTextView.setText("        FABarScanner Android版　サンプルアプリ\n" +
                    "\n" +
                    "                                読取バーコード\n" +
                    "\n" +
                    "JAN13  JAN8  UPC-A  UPC-E  NW7  CPDE39  CODE128\n"+
                    "雑誌アドオンコード　書籍２段コード\n"+
                    "アパレル３段コード    ＱＲコード");
            }
        });
        // バーコードの設定
        mFABarScannerKit.setupScanner(
                FABarScannerKit.Resolution_TYPE.Resolution1920x1080,
                FABarScannerKit.Camera_TYPE.Camera_Back,
                FABarScannerKit.Preview_TYPE.enablePreview,
                FABarScannerKit.Sound_TYPE.enableSound,
                FABarScannerKit.Vibration_TYPE.enableVibration,
                "{ScanHeightLength=30},"+
                "{Type=JANUPC},"+
                "{Type=CODE39, MinLength=6,MaxLength=20},"+
                "{Type=NW7,MinLength=4,MaxLength=24},"+
                "{Type=CODE128,MinLength=3,MaxLength=50},"+
                "{Type=ITF,DIGITSFIXITF=NO,MinLength=7,MaxLength=16},"+
                "{Type=QR,MinLength=7,MaxLength=1000},"+
                "{ADDON1=491},"+
                "{BAR1_1=978},"+
                "{BAR1_2=192},"+
                "{BAR2_1=21},"+
                "{BAR2_2=22},"+
                "{BAR2_3=23},"+
                "{BAR3_1=24},"+
                "{BAR3_2=25}"
                ,
                FABarScannerKit.Runmode_TYPE.Runmode_Once
        );
        // プレビューの位置を変更する場合
        mFABarScannerKit.setPreviewSize(0, 30);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        /* requestPermissionsのrequestCodeが REQUEST_CAMERAの場合 */
        if (requestCode == REQUEST_CAMERA) {
            /* grantResultsが空ではない、かつ、grantResults[0] がPERMISSION_GRANTED)の場合*/
            if (grantResults.length > 0 && grantResults[0]
                    == PackageManager.PERMISSION_GRANTED) {
            } else {
            }
        }
    }

    /** ボタン**/
    private Button mTorchButton;

// onPause ****************************************

    @Override
    public void onPause()
    {
        // Without camera access nothing is touched here, not even the torch state.
        if(mFABarScannerKit.checkCameraAccess() == true)
        {
            // Resetting the flag together with flashModeTorchOff keeps the button colour, the flag
            // and the torch in step, so the next torch press turns it on again.
            flgFlashMode = 0;
            mFABarScannerKit.flashModeTorchOff();
            mTorchButton.setBackgroundColor(Color.WHITE);

            // 動作中はバーコードの読み取り停止
            FABarScannerKit.FABarScannerKit_status status = mFABarScannerKit.isBusy();
            // Only a running scan is stopped; pause is set here and nowhere else, which is what
            // tells onResume to restart.
            if(status == FABarScannerKit.FABarScannerKit_status.FABSK_ScannerRunning)
            {
                // バーコードの読み取り停止
                mFABarScannerKit.stopScanner();
                // プレビュー非表示
                mFABarScannerKit.mTextureView.setVisibility(View.INVISIBLE);
                mScanButton.setText("SCAN");
                mFABarScannerKit.disableFABSK_Event_Read_BarCode = false;
                pause = true;
            }

        }

        // The base class is called after the scanner is stopped, so the camera is released while
        // the activity is still in a valid state.
        super.onPause();
    }

// onResume ****************************************
    @Override public void onResume() {
        // A resume after a pause in which no scan was running leaves the scanner idle.
        if(pause){

            if( mFABarScannerKit.checkCameraAccess() == true)
            {
                // 一時停止中に止めた読み取りを再開
                FABarScannerKit.FABarScannerKit_status status = mFABarScannerKit.isBusy();
                // Restart only when the scanner reports it is stopped; any other status leaves
                // pause true.
                if(status == FABarScannerKit.FABarScannerKit_status.FABSK_ScannerStop)
                {
                    // バーコードの読み取り開始
                    status = mFABarScannerKit.startScanner();
                    // Preview, label and flag change only on FABSK_Success, so a failed start
                    // keeps the SCAN label.
                    if(status == FABarScannerKit.FABarScannerKit_status.FABSK_Success)
                    {
                        // プレビュー表示
                        mFABarScannerKit.mTextureView.setVisibility(View.VISIBLE);
                        mScanButton.setText("CANCEL");
                        mFABarScannerKit.disableFABSK_Event_Read_BarCode = false;
                        pause = false;
                    }
                }
            }
        }
        // Called after the restart attempt; the order mirrors onPause.
        super.onResume();
    }

// SCAN ボタン処理 ****************************************
    private View.OnClickListener mScanButtonListener =
            new View.OnClickListener() {
                // The action follows the scanner's isBusy() status, not the button label; statuses
                // other than running or stopped, or missing camera access, make the press do
                // nothing.
                @Override public void onClick(View v) {

                    // カメラの権限チェック
                    if( mFABarScannerKit.checkCameraAccess() == true)
                    {
                        // 動作中はバーコードの読み取り停止
                        FABarScannerKit.FABarScannerKit_status status = mFABarScannerKit.isBusy();

                        // A running scan is cancelled by the user here, so the preview is hidden
                        // and the help text is shown again.
                        if(status == FABarScannerKit.FABarScannerKit_status.FABSK_ScannerRunning)
                        {
                            // バーコードの読み取り停止
                            mFABarScannerKit.stopScanner();
                            // プレビュー非表示
                            mFABarScannerKit.mTextureView.setVisibility(View.INVISIBLE);
                            mScanButton.setText("SCAN");
                            // The help list shown here is longer than the one from onCreate, so
                            // the two texts can differ on screen.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mTextView.setText("        FABarScanner Android版　サンプルアプリ\n" +
                                            "\n" +
                                            "                                読取バーコード\n" +
                                            "\n" +
                                            "JAN13  JAN8  UPC-A  UPC-E  NW7  CPDE39  CODE128\n" +
                                            "雑誌アドオンコード　書籍２段コード\n" +
                                            "アパレル２段コード   アパレル３段コード\n" +
                                            "ＱＲコード");}
                            });
                        }
                        else if(status == FABarScannerKit.FABarScannerKit_status.FABSK_ScannerStop)
                        {
                            // バーコードの読み取り開始
                            if( mFABarScannerKit.startScanner() == FABarScannerKit.FABarScannerKit_status.FABSK_Success)
                            {
                                // プレビュー表示
                                mFABarScannerKit.mTextureView.setVisibility(View.VISIBLE);
                                // The label now offers cancellation; it goes back to SCAN on a
                                // read, Cancel or Timeout callback, or on the next press.
                                mScanButton.setText("CANCEL");
                                mFABarScannerKit.disableFABSK_Event_Read_BarCode = false;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Clears the help text so the area is free for the result
                                        // written by recieveScanner.
                                        mTextView.setText("");}
                                });
                            }
                        }
                    }
                }
            };


// flgFlashMode **********************************************************
    // フラッシュモード管理
    private int flgFlashMode = 0;

// TorchButton TorchモードON/OFF ****************************************
    private View.OnClickListener mTorchButtonListener =
            new View.OnClickListener() {
                @Override public void onClick(View v) {

                    // flgFlashMode is 0 for off and 1 for on; each press flips it and sets the
                    // matching button colour, and onPause forces it back to 0.
                    if(flgFlashMode == 0)
                    {
                        flgFlashMode =1;
                        mFABarScannerKit.flashModeTorchOn();
                        mTorchButton.setBackgroundColor(Color.RED);
                    }
                    else
                    {
                        flgFlashMode =0;
                        mFABarScannerKit.flashModeTorchOff();
                        mTorchButton.setBackgroundColor(Color.WHITE);
                    }
                }
            };

// Callback from mFABarScannerKit *****************************************
    /*
    バーコード情報を渡すCallbackなのでUIスレッドとは別のスレッドになります。
    UI関連の変更をする場合は、必ず  runOnUiThread( new Runnable(){～} ) 内で実行してください。
    */
    // リスナー
    @Override
    public void recieveScanner(FABarScannerKit.FABarScannerKitEvent_Type recieveKind , int count,
                               final String[] types , final String[] barcodes) {

            // Set on every callback, whatever the event kind.
            mFABarScannerKit.enableCallBack =true;
            // イベントを分ける

            switch( recieveKind )
            {
                // No break follows, so NoEvent calls flashModeTorchRun and then falls into the
                // TakePicuture case, whose break ends the switch.
                case FABSK_Event_NoEvent :
            mFABarScannerKit.flashModeTorchRun();
                case FABSK_Event_TakePicuture:
                    break;

                // バーコード認識時のイベント処理
                case FABSK_Event_ReadBarCode :
                {
                    // Declared final so the Runnable below can capture it; each branch of the
                    // inner switch assigns it exactly once.
                    final String  wmsg;

                    // With a count of zero nothing is posted, so the text and the CANCEL label
                    // stay as they were.
                    if(count>0)
                    {
                        // Only types[0] is shown even when several codes are read; for example
                        // count 2 with types[0] "A" and barcodes "x", "y" gives
                        // "TYPE:A\nCODE:\nx\ny", while count 1 puts the code on the CODE line
                        // itself.
                        switch(count)
                        {
                            case 1:
                                wmsg = "TYPE:" + types[0]+
                                        "\nCODE:" +barcodes[0];
                                break;
                            case 2:
                                wmsg = "TYPE:" + types[0]+
                                        "\nCODE:\n" +
                                        barcodes[0] +
                                        "\n" +
                                        barcodes[1];
                                break;
                            case 3:
                                wmsg = "TYPE:" + types[0]+
                                        "\nCODE:\n" +
                                        barcodes[0] +
                                        "\n" +
                                        barcodes[1] +
                                        "\n" +
                                        barcodes[2];
                                break;
                            // A count above 3 builds the same text as case 3, so only the first
                            // three barcodes are displayed; every branch expects the arrays to
                            // hold at least that many entries.
                            default:
                                wmsg = "TYPE:" + types[0]+
                                        "\nCODE:\n" +
                                        barcodes[0] +
                                        "\n" +
                                        barcodes[1] +
                                        "\n" +
                                        barcodes[2];
                                break;
                        }
                        // This callback is not on the UI thread, so the text and label changes
                        // must be posted.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mTextView.setText(wmsg);
                                // Only the label is reset here; the preview visibility is left
                                // unchanged for a read.
                                mScanButton.setText("SCAN");}
                        });
                    }
                    break;
                }

                // バーコード認識キャンセル時のイベント処理
                case FABSK_Event_Cancel :
                    // Cancel shows a message, hides the preview and restores the SCAN label, all
                    // on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mTextView.setText("Cancel");
                            // プレビュー非表示
                            mFABarScannerKit.mTextureView.setVisibility(View.INVISIBLE);
                            mScanButton.setText("SCAN");}
                    });
                    break;

                // タイムアウト時のイベント処理
                case FABSK_Event_Timeout :
                    // Timeout is handled the same way as Cancel apart from the message, and
                    // neither case touches the pause flag.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mTextView.setText("Timeout");
                            // プレビュー非表示
                            mFABarScannerKit.mTextureView.setVisibility(View.INVISIBLE);
                            mScanButton.setText("SCAN");}
                    });
                    break;
            }
    }
}
