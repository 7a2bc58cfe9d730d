/*
 * Runs the launcher screen that prepares a Cocos2d-x game's resources and then hands over to the
 * game view. After the splash, onSplashEnd either installs resources shipped inside the app (a
 * bundled zip, or an OBB file whose checksum is bundled) or asks SdkProxy to check the version.
 * The answer reaches LocalHandler and leads to onVersionCheckOk, which loads the native library
 * and fetches key/value resource info into mResourceInfo. onGetResourceVersion then picks one of
 * three paths: use local files, do a full download with MD5 check and unzip, or fetch meta.xml for
 * a native incremental update. The native code reports progress back through the same handler. The
 * game view opens only once both the resource package is done and the SDK has finished
 * initializing, in either order.
 */
package com.dalralor.mhsj;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalralor.database.PkgPreferences;
import com.dalralor.logger.Logger;
import com.dalralor.mhsj.lib.R;
import com.dalralor.statistics.DalralorMobileSdk;
import com.dalralor.utils.FileUtil;
import com.dalralor.utils.NetUtil;
import com.dalralor.utils.ScaleUtil;
import com.dalralor.views.ImagesPlayView;
import com.dalralor.views.ProgressView;
import com.dalralor.views.SplashView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxRenderer;

public class Game extends Cocos2dxActivity {
    /**
     * Message codes in the 1000 range are sent to LocalHandler while the native package build,
     * incremental update and defragment steps run after prepareResourcePackage; each stage has
     * start, progress and end codes.
     */
    private static final int kBuildPackageStart = 1000;
    private static final int kBuildPackageProgress = 1001;
    private static final int kBuildPackageEnd = 1002;
    private static final int kIncrementalUpdateStart = 1010;
    private static final int kIncrementalUpdateProgress = 1011;
    private static final int kIncrementalUpdateDownloaded = 1012;
    private static final int kIncrementalUpdateEnd = 1013;
    private static final int kDefragStart = 1020;
    private static final int kDefragProgress = 1021;
    private static final int kDefragEnd = 1022;
    /**
     * Signals that the native package is ready; together with the SDK-init message it decides when
     * jumpToGameActivity runs.
     */
    private static final int kResourcePackageDone = 0x406;

    /**
     * These codes are public so that code outside this class can post them to the handler;
     * LocalHandler opens dialogs, starts a share chooser or exits the game for them.
     */
    public static final int kOpenContacts = 0x7531;
    public static final int kOpenAnnouncement = 0x7532;
    public static final int kUpdateIncremental = 0x7533;
    public static final int kGameExit = 0x7534;
    public static final int kUmengShareMenu = 0x7535;

    /**
     * Keys in this activity's private SharedPreferences: whether a zip was extracted, the MD5 of
     * the installed assets, and the app version code at which the OBB or zip was last extracted.
     */
    private static final String DOWNLOADED_KEY = "DOWNLOADED";
    private static final String ASSETS_MD5_KEY = "ASSETS_MD5";
    private static final String OBB_KEY = "OBB_VERSION";

    /**
     * The zip's name is used both for the asset shipped inside a large APK and for the downloaded
     * copy in FileUtil.getResourceDir(); the two MD5 names are text assets holding the expected
     * checksum.
     */
    private static final String FILE_NAME = "mhsj_res.zip";
    private static final String MD5_FILE_NAME = "mhsj_res.md5";
    private static final String OBB_MD5_FILE_NAME = "mhsj_res_obb.md5";
    /**
     * Combined with the external storage root and the package name, this gives the standard
     * expansion-file folder searched by getFullPathOfObbFile.
     */
    private static final String EXP_PATH = "/Android/obb/";

    /**
     * Static, so it outlives a recreated activity within the same process. It is used as the index
     * into the two-element key arrays below, so it must be 0 or 1 whenever those arrays are read.
     */
    private static int mCurrentPkgType;

    private final Logger logger = Logger.getLogger(Game.class);

    private TextView mLoadTextView;
    private ProgressBar mLoadResProgressBar;
    private SplashView mSplashView;
    private ImagesPlayView mImagesPlayView;
    private FrameLayout mBackLayout;
    private ImageView mCoverImageView;

    private FrameLayout mBottomLayout;
    private ProgressView mProgressView;

    /**
     * Parallel key arrays indexed by mCurrentPkgType. They name the entries in mResourceInfo that
     * parseResourceVersion fills from the server response: the expected asset MD5, the meta.xml
     * URL and the full-package URL.
     */
    private static final String[] kAssetMd5 = {"assets_md5", "assets_md5_2"};
    private static final String[] kMetaUrl = {"meta", "meta_2"};
    private static final String[] kAssetUrl = {"assets_url", "assets_url_2"};
    /**
     * Shared between the UI-thread callbacks and tasks. It holds the parsed server key/values,
     * plus the expected MD5 stored under kAssetMd5[mCurrentPkgType] by initPkgType or
     * onObbAssetsVerified.
     */
    private HashMap<String, String> mResourceInfo;
    /**
     * Stays null until jumpToGameActivity inflates the game layout; the lifecycle methods check
     * for null before forwarding to it.
     */
    private Cocos2dxGLSurfaceView mGLView = null;
    private DecimalFormat mPercentDF;
    private Handler mHandler;

    /**
     * Called only from LocalHandler once both mbPackageDone and mbSdkInited are true. It overlays
     * the game layout on top of the loading layout, wires the Cocos2d-x renderer and text field,
     * sends statistics and then starts the SDK login.
     */
    private void jumpToGameActivity() {
        logger.debug("to game");

        // inflate game and add content view
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.game, null);
        addContentView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        mGLView = (Cocos2dxGLSurfaceView) view.findViewById(R.id.game_gl_surfaceview);
        mGLView.setCocos2dxRenderer(new Cocos2dxRenderer());
        mGLView.setCocos2dxEditText((Cocos2dxEditText) view.findViewById(R.id.textField));
        // The cover is made clickable so that it swallows touches to the GL view beneath it; it
        // stays shown until a kLoginSucceed message hides it.
        mCoverImageView = (ImageView) view.findViewById(R.id.imageview_game);
        mCoverImageView.setClickable(true);

        // game enter notify
        DalralorMobileSdk.getInstance().sendStatistics(4, GameInfo.getServerId()+"", GameInfo.getUid(),
                "",SdkProxy.getInstance().getPlatformId()+"");
        // Login is posted one second later rather than called directly; its result comes back to
        // mHandler as Sdk.kLoginComplete.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SdkProxy.getInstance().login(mHandler);
            }
        }, 1000);
    }

    /**
     * Game-thread work is queued onto the GL surface view, so this is valid only after
     * jumpToGameActivity has set mGLView.
     */
    @Override
    public void runOnGLThread(final Runnable pRunnable) {
        mGLView.queueEvent(pRunnable);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ("".equals(GameInfo.getUid())) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.exit_game)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                SdkProxy.getInstance().onExitGame();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            } else {
                SdkProxy.getInstance().openExitPanel();
            }
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Both variants are non-cancelable. When isForce is false a "later" button closes the dialog;
     * when isForce is true there is no negative button, so the only way out is the update button.
     * That button switches the stored package type to main and restarts.
     */
    private void showUpdateIncrementalDialog(boolean isForce) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.update_main_resouce);
        builder.setPositiveButton(R.string.update_main_resouce_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // switch to the main package type and restart
                PkgPreferences.getInstance().setPkgTypeUpdate(PkgPreferences.kTypeUpdate);
                PkgPreferences.getInstance().setPkgType(PkgPreferences.kPkgMain);
                gameRestart();
            }
        });
        if (!isForce) {
            builder.setNegativeButton(R.string.update_main_resouce_later, null);
            builder.setOnCancelListener(null);
            builder.setCancelable(false);
        } else {
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) { }
            });
            builder.setCancelable(false);
        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Relaunches the app's entry activity and then ends the process with System.exit. Static state
     * such as mCurrentPkgType and the PkgPreferences singleton is therefore rebuilt from
     * preferences on the next start.
     */
    private void gameRestart() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        System.exit(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results are passed on to the SDK as well, so that SDK screens started from here
        // get their callbacks.
        SdkProxy.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // android layer initialization
        logger.debug("onCreate");
        setContentView(R.layout.act_main);
        logger.debug("setContentView done");
        initViews();

        // Two fixed decimals for percentages, e.g. 37.5f is shown as "37.50".
        mPercentDF = new DecimalFormat("#0.00");
        PkgPreferences.getInstance().init(this.getApplicationContext());
        ScaleUtil.getInstance().init(this);
        mHandler = new LocalHandler(this);
        mResourceInfo = new HashMap<String, String>();

        GameInfo.setCurrentActivity(this);

        // custom initialization
        logger.debug("before init pkg type");
        initPkgType();
        logger.debug("after init pkg type");

        logger.debug("before check network");
        checkNetwork();
        logger.debug("after check network");

        logger.debug("before sdk init");
        SdkProxy.init(mHandler);
        logger.debug("after sdk init");

        DalralorMobileSdk.getInstance().init(this);
        DalralorMobileSdk.getInstance().sendStatistics(1, GameInfo.getServerId()+"", GameInfo.getUid(),
                "",SdkProxy.getInstance().getPlatformId()+"");

        // Without a splash.png asset the splash is skipped and the resource flow begins at once;
        // otherwise it begins from the splash listener's callback.
        Drawable background = FileUtil.getDrawableFromAsset(this, "splash.png");
        if (background != null) {
            mSplashView.setImageBackground(background);
            mSplashView.startSplash(new SplashView.SplashViewListener() {
                @Override
                public void onSplashEnd() { Game.this.onSplashEnd(); }
            });
        } else {
            mSplashView.setVisibility(View.GONE);
            onSplashEnd();
        }
    }

    /**
     * Binds the loading-screen widgets and adds a full-size ImagesPlayView behind them. It leaves
     * the progress bar hidden at 0 of 100 until setImageLayoutVisible shows it. LocalHandler calls
     * this again when it gets Sdk.kInitFinished.
     */
    private void initViews() {
        mLoadTextView = (TextView) findViewById(R.id.textview_loading_content);
        mLoadResProgressBar = (ProgressBar) findViewById(R.id.update_progress_bar);
        mSplashView = (SplashView) findViewById(R.id.splashview_main);

        mBackLayout = (FrameLayout) findViewById(R.id.layout_back);
        mProgressView = (ProgressView) findViewById(R.id.progressview_main);
        mBottomLayout = (FrameLayout) findViewById(R.id.bottom_layout);

        mImagesPlayView = new ImagesPlayView(this);
        mImagesPlayView.setVisibility(View.GONE);
        FrameLayout.LayoutParams layoutParams = new
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mImagesPlayView.setLayoutParams(layoutParams);
        mBackLayout.addView(mImagesPlayView);

        mProgressView.setText(R.string.message_start);
        mLoadResProgressBar.setMax(100);
        mLoadResProgressBar.setProgress(0);
        mLoadResProgressBar.setVisibility(View.GONE);
    }

    /**
     * Called by every task and native-stage start so that the bottom bar, progress bar, status
     * text and image animation appear before any progress is reported.
     */
    void setImageLayoutVisible() {
        mBottomLayout.setVisibility(View.VISIBLE);
        mLoadResProgressBar.setVisibility(View.VISIBLE);
        mLoadTextView.setVisibility(View.VISIBLE);
        mImagesPlayView.setVisibility(View.VISIBLE);
        mImagesPlayView.startAnimation();
    }

    /**
     * Works out which package type this install is and stores it. A manifest meta-data pkg_type
     * equal to kPkgMain forces main. Otherwise a stored unknown type becomes sub when no asset MD5
     * has ever been saved, and main when one has.
     */
    private void initPkgType() {
        ApplicationInfo info = null;
        try {
            info = GameInfo.getCurrentActivity().getPackageManager()
                    .getApplicationInfo(GameInfo.getCurrentActivity().getPackageName(),
                            PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        int type = info.metaData.getInt("pkg_type", 0);
        if(type == PkgPreferences.kPkgMain)
            PkgPreferences.getInstance().setPkgType(PkgPreferences.kPkgMain);

        mCurrentPkgType = PkgPreferences.getInstance().getPkgType();
        if (PkgPreferences.kPkgUnknown == mCurrentPkgType) {
            if (getAssetsMd5().equals(""))
                mCurrentPkgType = PkgPreferences.kPkgSub;
            else
                mCurrentPkgType = PkgPreferences.kPkgMain;
            PkgPreferences.getInstance().setPkgType(mCurrentPkgType);
        }
        logger.debug("initPkgType, type="+mCurrentPkgType);

        // Records the MD5 that the local files are expected to have. A large APK uses the checksum
        // file shipped in assets, any other install uses the last saved MD5. onGetResourceVersion
        // later compares the server's value against the saved one.
        if (isBigPackage()) {
            mResourceInfo.put(kAssetMd5[mCurrentPkgType], getAssetsMd5InPackage());
        } else {
            mResourceInfo.put(kAssetMd5[mCurrentPkgType], getAssetsMd5());
        }
    }

    private String getAssetsMd5() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        return preferences.getString(ASSETS_MD5_KEY, "");
    }
    private void setAssetsMd5(String md5) {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(ASSETS_MD5_KEY, md5);
        edit.commit();
    }

    /**
     * True only if the bundled zip asset can be opened; the stream is closed at once because only
     * its presence matters.
     */
    private boolean isBigPackage() {
        boolean ret = false;
        try {
            InputStream is = getAssets().open(FILE_NAME);
            is.close();
            ret = true;
        } catch (IOException e) {
        }
        return ret;
    }

    /**
     * Detects an OBB-based build by the presence of the bundled OBB checksum asset, not by the OBB
     * file itself.
     */
    private boolean isObbPackage() {
        boolean ret = false;
        try {
            InputStream is = getAssets().open(OBB_MD5_FILE_NAME);
            is.close();
            ret = true;
        } catch (IOException e) {
        }
        return ret;
    }

    /**
     * Reads the first chunk of the bundled MD5 file with a single read of at most 64 bytes. Under
     * 32 bytes counts as missing and gives "". Otherwise trim removes the newline and the zero
     * bytes left in the unfilled part of the buffer. Any read error also gives "".
     */
    private String getAssetsMd5InPackage() {
        String ret = "";
        if (isBigPackage()) {
            try {
                InputStream is = getAssets().open(MD5_FILE_NAME);
                byte[] buff = new byte[64];
                if (is.read(buff) < 32) {
                    ret = "";
                }
                else {
                    String tmp = new String(buff);
                    ret = tmp.trim();
                }
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
                ret = "";
            }
        }
        return ret;
    }

    /**
     * Same read as getAssetsMd5InPackage, but returns null when the build has no OBB checksum
     * asset or the read throws, and "" when fewer than 32 bytes were read. onSplashEnd treats only
     * null as "no OBB".
     */
    private String getObbFileMD5() {
        String ret = null;
        if (isObbPackage()) {
            try {
                InputStream is = getAssets().open(OBB_MD5_FILE_NAME);
                byte[] buff = new byte[64];
                if (is.read(buff) < 32) {
                    ret = "";
                }
                else {
                    String tmp = new String(buff);
                    ret = tmp.trim();
                }
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Builds "<external root>/Android/obb/<package>/main.<version>.<package>.obb" using the
     * highest main version found in that folder. It returns null if storage isn't mounted, the
     * folder is missing or no version above 0 is found.
     */
    private String getFullPathOfObbFile() {
        String obbFullPath = null;
        String packageName = getPackageName();
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File rootPath = Environment.getExternalStorageDirectory();
            File expPath = new File(rootPath.toString()+EXP_PATH+packageName);
            if (expPath.exists()) {
                int lastVersion = getLastExistObbFileMainVersion(expPath.getAbsolutePath());
                if (lastVersion > 0) {
                    obbFullPath = expPath + File.separator + "main." + lastVersion + "." + packageName + ".obb";
                }
            }
        }
        return obbFullPath;
    }

    private void setObbResourceExtractedVersion(int version) {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt(OBB_KEY, version);
        edit.commit();
    }

    private int getObbResourceExtractedVersion() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        return preferences.getInt(OBB_KEY, 0);
    }

    /**
     * Stores the current version code so this OBB isn't installed again by the same app version.
     * It also saves the OBB's MD5 (put into mResourceInfo by onObbAssetsVerified) as the local
     * asset MD5, then continues with the version check.
     */
    public void onObbResourceExtracted() {
        setObbResourceExtractedVersion(GameInfo.getVersionCode());
        setAssetsMd5(mResourceInfo.get(kAssetMd5[mCurrentPkgType]));
        SdkProxy.getInstance().checkVersion(mHandler);
    }

    /**
     * A failed OBB install is not fatal; startup goes on with the normal version check.
     */
    public void onObbInstallFailed() {
        showProgress(R.string.check_update);
        SdkProxy.getInstance().checkVersion(mHandler);
    }

    /**
     * Picks the largest number N among files named "main.N.<package>.obb". For "main.12.com.x.obb"
     * the suffix starts at index 8, so substring(5, 7) gives "12". A name without the suffix gives
     * end = -1, and the resulting index exception is caught, so that file counts as 0.
     */
    private int getLastExistObbFileMainVersion(String rootPath) {
        File[] pathFiles = new File(rootPath).listFiles();
        int lastVersion = 0;
        int tmpVersion = 0;
        String endSuffix = getPackageName()+".obb";
        for (File f : pathFiles) {
            if (f.getName().startsWith("main.")) {
                int end = f.getName().indexOf(endSuffix);
                tmpVersion = 0;
                try {
                    tmpVersion = Integer.parseInt(f.getName().substring(5, end-1));
                }catch (NumberFormatException | IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                if (tmpVersion > lastVersion)
                    lastVersion = tmpVersion;
            }
        }
        return lastVersion;
    }

    private boolean isResourceExtracted() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        return preferences.getBoolean(DOWNLOADED_KEY, false);
    }

    private void setResourceExtracted(boolean f) {
        logger.debug("setResourceExtracted : " + f);
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(DOWNLOADED_KEY, f);
        edit.commit();
    }

    /**
     * The download target shares its name with the bundled zip asset but lives in the external
     * resource directory.
     */
    private String getDownloadedFilePath() {
        return FileUtil.getResourceDir() + "/" + FILE_NAME;
    }

    /**
     * The native package work runs on a plain background thread. It reports back only through the
     * handler given to JniHelp in loadSoAndInit, ending with kResourcePackageDone. With true, the
     * native side uses the meta.xml just downloaded for an incremental update.
     */
    private void prepareResourcePackage(final boolean incrementalUpdate) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                logger.debug("call nativeInitPackage, incrementalUpdate = " + incrementalUpdate);
                JniHelp.nativeInitPackage(incrementalUpdate);
            }
        }).start();
    }

    /**
     * Shared end of both zip installs. It marks the version, the extracted flag and the expected
     * MD5 as installed. Builds that ship their resources (big or OBB) go on to the version check.
     * A downloaded zip is deleted and the package is prepared without an update, since its MD5
     * already matches the server's.
     */
    private void onResourceExtracted() {
        setObbResourceExtractedVersion(GameInfo.getVersionCode());
        setResourceExtracted(true);
        setAssetsMd5(mResourceInfo.get(kAssetMd5[mCurrentPkgType]));
        if (isBigPackage() || isObbPackage()) {
            SdkProxy.getInstance().checkVersion(mHandler);
        } else {
            new File(getDownloadedFilePath()).delete();
            prepareResourcePackage(false);
        }
    }

    /**
     * The expected checksum is the server's value under the current type's MD5 key, set by
     * parseResourceVersion.
     */
    private void onDownloadAssetCompleted() {
        logger.debug("download completed, mResMD5 = " + mResourceInfo.get(kAssetMd5[mCurrentPkgType]));
        new VerifyMd5sumTask().execute(getDownloadedFilePath(), mResourceInfo.get(kAssetMd5[mCurrentPkgType]));
    }

    /**
     * Retry goes back to onVersionCheckOk, so the resource info is fetched again before a new
     * download prompt; cancel ends the process.
     */
    private void onDownloadAssetFailed() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.notify_download_error)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onVersionCheckOk();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        System.exit(0);
                    }
                })
                .show();
    }

    /**
     * The package type is saved only after the download passes its checksum, so a failed download
     * doesn't change the stored type.
     */
    private void onAssetsVerified() {
        PkgPreferences.getInstance().setPkgType(mCurrentPkgType);
        logger.debug("zip verified, start to unzip");
        new UnzipPackageTask().execute(getDownloadedFilePath());
    }

    /**
     * On retry the bad zip is deleted first, so the next attempt downloads afresh.
     */
    private void onAssetsVerifyFailed() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.verify_failed)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        new File(getDownloadedFilePath()).delete();
                        onVersionCheckOk();
                    }
                })
                .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                        System.exit(0);
                    }
                })
                .show();
    }

    /**
     * Overwrites the expected MD5 entry with the OBB checksum so that onObbResourceExtracted saves
     * that value as the local MD5. The OBB file is then unzipped like a zip stream; if it can't be
     * opened, startup falls back to the version check.
     */
    public void onObbAssetsVerified() {
        mResourceInfo.put(kAssetMd5[mCurrentPkgType], getObbFileMD5());
        String srcPath = getFullPathOfObbFile();
        try {
            new InstallObbTask().execute(new FileInputStream(srcPath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            onObbAssetsVerifyFailed();
        }
    }

    public void onObbAssetsVerifyFailed() {
        showProgress(R.string.check_update);
        SdkProxy.getInstance().checkVersion(mHandler);
    }

    /**
     * Parses an "a=b&c=d" response into mResourceInfo, overwriting earlier values. The limit of 2
     * keeps later '=' characters in the value, so "meta=x=y" maps meta to "x=y". Pieces without
     * '=' are skipped, and keys and values are trimmed.
     */
    private void parseResourceVersion(String res) {
        String[] keyValues = res.split("&");
        for (String kv : keyValues) {
            String[] tmp = kv.split("=", 2);
            if (tmp.length == 2) {
                mResourceInfo.put(tmp[0].trim(), tmp[1].trim());
            }
        }
    }

    /**
     * Chooses the update path. If the saved MD5 equals the server's, the local package is used as
     * is. With no bundled zip, no extracted zip and no extracted OBB, a full download is needed
     * and the user is asked first. Otherwise meta.xml is fetched for an incremental update.
     */
    protected void onGetResourceVersion() {
        logger.debug("local asset md5 = " + getAssetsMd5() + " remote = " + mResourceInfo.get(kAssetMd5[mCurrentPkgType]));
        if (getAssetsMd5().equals(mResourceInfo.get(kAssetMd5[mCurrentPkgType]))) {
            prepareResourcePackage(false);
            return;
        }

        if (!isBigPackage() && !isResourceExtracted() && getObbResourceExtractedVersion() <= 0) {
            // package not downloaded, ask for downloading
            new AlertDialog.Builder(this)
                    .setMessage(R.string.download_res_dialog_msg)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // A missing key gives a null spec, which the URL constructor
                                // rejects with MalformedURLException, so an absent download URL
                                // also ends in the fatal dialog.
                                URL url = new URL(mResourceInfo.get(kAssetUrl[mCurrentPkgType]));
                                new DownloadResourceTask().execute(url);
                            } catch (MalformedURLException e) {
                                fatalError(R.string.download_fatal_error);
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            System.exit(0);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            logger.debug("on cancel");
                            finish();
                            System.exit(0);
                        }
                    })
                    .show();
            return;
        }

        // The meta.xml URL comes from the server entry for the current type; a bad or missing one
        // stops startup with a fatal dialog.
        URL url = null;
        try {
            url = new URL(mResourceInfo.get(kMetaUrl[mCurrentPkgType]));
        } catch (MalformedURLException e) {
            logger.debug("meta.xml url is not valid");
            fatalError(R.string.update_fatal_error);
            return;
        }
        new DownloadMetaXmlTask().execute(url);
    }

    /**
     * A large APK whose zip isn't extracted yet installs the bundled zip first, but only if the
     * free-space check passes. Otherwise, when an OBB checksum is bundled and the type is forced
     * to main, the OBB is verified and installed only if this app version hasn't installed one and
     * the file exists. Every other case goes straight to the version check.
     */
    public void onSplashEnd() {
        logger.debug("splash end");

        if (!isBigPackage() || isResourceExtracted()) {
            logger.debug("before check version");
            // get obb file md5, if there is none, go on with the normal version check.
            String filemd5 = getObbFileMD5();
            if (filemd5 != null) {
                mCurrentPkgType = PkgPreferences.kPkgMain;
                String obbFileMainPath = getFullPathOfObbFile();
                // The saved OBB version is compared with the current version code, so an app
                // update with a newer OBB triggers one new install.
                if (getObbResourceExtractedVersion() < GameInfo.getVersionCode() && obbFileMainPath != null) {
                    new VerifyObbMd5sumTask().execute(obbFileMainPath, filemd5);
                } else {
                    showProgress(R.string.check_update);
                    SdkProxy.getInstance().checkVersion(mHandler);
                }
            } else {
                showProgress(R.string.check_update);
                SdkProxy.getInstance().checkVersion(mHandler);
            }
        } else {
            logger.debug("bigPackage, install pkg ...");
            if (checkSdcardSpace()) {
                try {
                    new InstallTask().execute(getAssets().open(FILE_NAME));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reached after the SDK's version check, after a download failure, or on a retry. If launch is
     * allowed, it loads the native library, then fetches the resource info asynchronously and
     * hands it to onGetResourceVersion. A null response offers a retry, and canceling continues
     * with the local package.
     */
    public void onVersionCheckOk() {
        if (GameInfo.canLaunch()) {
            loadSoAndInit();

            // get assets url
            showProgress(R.string.check_update);
            NetUtil.asyncHttpGet(SdkProxy.getInstance().getResourceUrl(), new NetUtil.HttpGetResultListener() {
                @Override
                public void onResult(String res) {
                    if (res == null) {
                        new AlertDialog.Builder(Game.this)
                                .setMessage(R.string.get_assets_failed)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        onVersionCheckOk();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        prepareResourcePackage(false);
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        prepareResourcePackage(false);
                                    }
                                })
                                .show();
                        return;
                    }
                    parseResourceVersion(res);
                    onGetResourceVersion();
                }
            });
        } else {
            // When GameInfo says the game can't launch, the only button ends the process.
            new AlertDialog.Builder(GameInfo.getCurrentActivity())
                    .setTitle(R.string.notify)
                    .setMessage(R.string.cant_play)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Game.this.finish();
                            System.exit(0);
                        }
                    })
                    .show();
        }
    }

    /**
     * Loads the "game" native library before any JniHelp call. It passes the external resource
     * directory and server list URL to native code, and registers mHandler so native progress
     * messages reach LocalHandler. Cocos2d-x also gets the APK path.
     */
    private void loadSoAndInit() {
        System.loadLibrary("game");
        JniHelp.nativeSetExternalResourcePath(FileUtil.getResourceDir());
        // get game server list url
        JniHelp.nativeSetServerListURL(SdkProxy.getInstance().getServerListUrl());
        JniHelp.setHandler(mHandler);
        ApplicationInfo appInfo = this.getApplicationContext().getApplicationInfo();
        Cocos2dxHelper.nativeSetApkPath(appInfo.sourceDir);
    }

    private void checkNetwork() {
        // Status 0 shows a dialog offering network settings or exit; status 1 starts a crash
        // report upload in the background; any other value does nothing.
        switch (NetUtil.getNetworkStatus(this)) {
            case 0:
                // no network available
                new AlertDialog.Builder(this)
                        .setTitle(R.string.setting_network)
                        .setMessage(R.string.network_error)
                        .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                            }
                        })
                        .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                finish();
                                System.exit(0);
                            }
                        })
                        .show();
                break;
            case 1:
                sendCrashReport();
                break;
            default:
                break;
        }
    }

    /**
     * Fails with a fatal dialog when FileUtil reports less than 100 free; the install is then not
     * started.
     */
    private boolean checkSdcardSpace() {
        long size = FileUtil.getSdcardFreeSpace();
        logger.debug("check sdcard space, size:" + size);
        if (size < 100) {
            fatalError(R.string.no_space_notify);
            return false;
        }
        return true;
    }

    private void showProgress(int resId) {
        Toast.makeText(this, getResources().getString(resId), Toast.LENGTH_SHORT).show();
    }

    /**
     * A dialog whose only button ends the process; it is used for errors that leave startup no way
     * to continue.
     */
    private void fatalError(int resId) {
        new AlertDialog.Builder(this)
                .setMessage(resId)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                        System.exit(0);
                    }
                })
                .show();
    }

    private void onInstallFailed() {
        fatalError(R.string.install_fatal_error);
    }

    /**
     * Runs off the UI thread because sending reports may do network I/O; it passes the package
     * name and the installed versionName to CrashReporter.
     */
    private void sendCrashReport() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String pkgName = getPackageName();
                try {
                    PackageInfo pi = getPackageManager().getPackageInfo(pkgName, 0 /* flags */);
                    CrashReporter report = new CrashReporter();
                    report.sendReports(pkgName, pi.versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Downloads meta.xml into a .tmp file and renames it only after a successful download, so a
     * partial file never replaces meta.xml. Success starts the incremental native update. Failure
     * lets the user retry the choice or continue without updating.
     */
    private class DownloadMetaXmlTask extends AsyncTask<URL, Long, Boolean> {
        @Override
        protected void onPreExecute() {
            setImageLayoutVisible();
            logger.debug("start to download meta.xml ...");
            mLoadTextView.setText(R.string.downloading_metaxml);
        }

        @Override
        protected Boolean doInBackground(URL... urls) {
            URL url = urls[0];
            File toFile = new File(FileUtil.getResourceDir() + File.separator + "meta.xml.tmp");
            return NetUtil.httpDownload(url, toFile, new NetUtil.HttpDownloadProgressListener() {
                @Override
                public void onProgressUpdate(long current, long total) {
                    publishProgress(current, total);
                }
            });
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            Long l1 = values[0];
            Long l2 = values[1];
            logger.debug("download progress " + l1 + "/" + l2);
            // When the reported total is negative, f comes out negative, and progress is estimated
            // as one percent per 10240 bytes, capped at 100. For example, 512000 bytes shows 50%.
            float f = l1 * 100f / l2;
            // unknown total size: estimate progress from the downloaded size
            if (f < 0)
                f = (l1/10240) >100 ? 100 :(l1/10240);

            mLoadResProgressBar.setProgress((int) f);
            mLoadTextView.setText(getResources().getString(R.string.downloading_metaxml)
                    + mPercentDF.format(f) + "%");
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            mLoadResProgressBar.setVisibility(View.GONE);
            mLoadTextView.setVisibility(View.GONE);
            if (aBoolean) {
                // rename meta.xml.tmp to meta.xml
                File metaFile = new File(FileUtil.getResourceDir() + "/meta.xml.tmp");
                metaFile.renameTo(new File(FileUtil.getResourceDir() + "/meta.xml"));
                prepareResourcePackage(true);
            } else {
                new AlertDialog.Builder(Game.this)
                        .setMessage(R.string.get_metaxml_failed)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onGetResourceVersion();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                prepareResourcePackage(false);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                prepareResourcePackage(false);
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Downloads the full resource zip to the resource directory; success leads to the MD5 check
     * and failure to the retry dialog.
     */
    private class DownloadResourceTask extends AsyncTask<URL, Long, Boolean> {
        @Override
        protected void onPreExecute() {
            setImageLayoutVisible();
            logger.debug("start to download resource package ...");
            mLoadTextView.setText(R.string.download_res);
        }

        @Override
        protected Boolean doInBackground(URL... urls) {
            URL url = urls[0];
            File toFile = new File(FileUtil.getResourceDir() + File.separator + FILE_NAME);
            return NetUtil.httpDownload(url, toFile, new NetUtil.HttpDownloadProgressListener() {
                @Override
                public void onProgressUpdate(long current, long total) {
                    publishProgress(current, total);
                }
            });
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            Long l1 = values[0];
            Long l2 = values[1];
            logger.debug("download progress " + l1 + "/" + l2);
            // Shows whole megabytes by integer division, e.g. 5242880 of 20971520 bytes shows "5M
            // / 20M  25.00%".
            float f = l1 * 100f / l2;
            mLoadResProgressBar.setProgress((int) f);
            mLoadTextView.setText(getResources().getString(R.string.downloading_res)
                    + l1 / (1024 * 1024) + "M / " + l2 / (1024 * 1024) + "M  "
                    + mPercentDF.format(f) + "%");
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            mLoadResProgressBar.setVisibility(View.GONE);
            mLoadTextView.setVisibility(View.GONE);
            if (aBoolean) {
                onDownloadAssetCompleted();
            } else {
                onDownloadAssetFailed();
            }
        }
    }

    /**
     * Hashes the file at params[0] in the background while reporting progress, and compares the
     * hex string exactly (case-sensitive) with params[1], the server's MD5.
     */
    private class VerifyMd5sumTask extends AsyncTask<String, Long, Boolean> {
        @Override
        protected void onPreExecute() {
            setImageLayoutVisible();
            mLoadTextView.setText(R.string.check_res);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String actual = FileUtil.md5DigestOf(params[0], new FileUtil.ProgressListener() {
                @Override
                public void onProgressUpdate(long current, long total) {
                    publishProgress(current, total);
                }
            });
            return actual.equals(params[1]);
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            Long l1 = values[0];
            Long l2 = values[1];
            float f = l1 * 100f / l2;
            mLoadResProgressBar.setProgress((int) f);
            mLoadTextView.setText(getResources().getString(R.string.checking_res)
                    + mPercentDF.format(f) + "%");
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            mLoadResProgressBar.setVisibility(View.GONE);
            mLoadTextView.setVisibility(View.GONE);
            if (aBoolean) {
                onAssetsVerified();
            } else {
                onAssetsVerifyFailed();
            }
        }
    }

    /**
     * Same check as VerifyMd5sumTask but for the OBB file against the bundled OBB checksum; its
     * results continue into the OBB install path.
     */
    private class VerifyObbMd5sumTask extends AsyncTask<String, Long, Boolean> {
        @Override
        protected void onPreExecute() {
            setImageLayoutVisible();
            mLoadTextView.setText(R.string.check_res);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String actual = FileUtil.md5DigestOf(params[0], new FileUtil.ProgressListener() {
                @Override
                public void onProgressUpdate(long current, long total) {
                    publishProgress(current, total);
                }
            });
            return actual.equals(params[1]);
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            Long l1 = values[0];
            Long l2 = values[1];
            float f = l1 * 100f / l2;
            mLoadResProgressBar.setProgress((int) f);
            mLoadTextView.setText(getResources().getString(R.string.checking_res)
                    + mPercentDF.format(f) + "%");
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            mLoadResProgressBar.setVisibility(View.GONE);
            mLoadTextView.setVisibility(View.GONE);
            if (aBoolean) {
                onObbAssetsVerified();
            } else {
                onObbAssetsVerifyFailed();
            }
        }
    }

    /**
     * Unzips the downloaded, verified zip into the resource directory and reports statistics
     * before it starts and after it ends, with the elapsed milliseconds in the second report.
     */
    private class UnzipPackageTask extends AsyncTask<String, Long, Boolean> {
        private long mTime = 0;

        @Override
        protected void onPreExecute() {
            mTime = System.currentTimeMillis();
            logger.debug("unzip will begin");
            setImageLayoutVisible();
            mLoadTextView.setText(R.string.unziping_package);
            mLoadResProgressBar.setProgress(0);

            DalralorMobileSdk.getInstance().sendStatistics(2, GameInfo.getServerId()+"", GameInfo.getUid(),
                    "",SdkProxy.getInstance().getPlatformId()+"");
        }

        @Override
        protected Boolean doInBackground(String... args) {
            boolean ret;

            try {
                logger.debug("unzip ...");
                InputStream is = new BufferedInputStream(new FileInputStream(new File(args[0])));
                ret = FileUtil.unzipStreamTo(is, FileUtil.getResourceDir(), new FileUtil.ProgressListener() {
                    @Override
                    public void onProgressUpdate(long current, long total) {
                        publishProgress(current, total);
                    }
                });
                is.close();
                logger.debug("unzip done.");
            } catch (IOException e) {
                ret = false;
                e.printStackTrace();
            }
            return ret;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            Long l1 = values[0];
            Long l2 = values[1];
            // Progress uses long arithmetic before the cast, e.g. 30 of 120 entries gives 25.
            mLoadResProgressBar.setProgress((int) (l1 * 100 / l2));
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            long dis = System.currentTimeMillis()-mTime;
            DalralorMobileSdk.getInstance().sendStatistics(3, GameInfo.getServerId()+"", GameInfo.getUid(),
                    dis+"",SdkProxy.getInstance().getPlatformId()+"");
            if (aBoolean) {
                onResourceExtracted();
            } else {
                onInstallFailed();
            }
        }
    }

    /**
     * Unzips the zip bundled in the APK through a 1 MB buffer; any IOException counts as failure
     * and leads to the fatal install dialog.
     */
    private class InstallTask extends AsyncTask<InputStream, Long, Boolean> {
        private long mStart;

        @Override
        protected void onPreExecute() {
            setImageLayoutVisible();
            mStart = System.currentTimeMillis();
            mLoadTextView.setText(R.string.game_init);
            logger.debug("install begin ...");
        }

        @Override
        protected Boolean doInBackground(InputStream... params) {
            try {
                InputStream is = new BufferedInputStream(params[0], 1024 * 1024);
                boolean ret = FileUtil.unzipStreamTo(is, FileUtil.getResourceDir(), new FileUtil.ProgressListener() {
                    @Override
                    public void onProgressUpdate(long current, long total) {
                        publishProgress(current, total);
                    }
                });
                is.close();
                return ret;
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            Long l1 = values[0];
            Long l2 = values[1];
            mLoadResProgressBar.setProgress((int) (l1 * 100 / l2));
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            logger.debug("install completed, " + (System.currentTimeMillis() - mStart) + "ms");
            if (aBoolean) {
                onResourceExtracted();
            } else {
                onInstallFailed();
            }
        }
    }

    /**
     * Unzips the OBB file through a 1 MB buffer, the same way as InstallTask, but a failure only
     * continues to the version check instead of stopping.
     */
    private class InstallObbTask extends AsyncTask<InputStream, Long, Boolean> {
        private long mStart;

        @Override
        protected void onPreExecute() {
            setImageLayoutVisible();
            mStart = System.currentTimeMillis();
            mLoadTextView.setText(R.string.game_init);
            logger.debug("install begin ...");
        }

        @Override
        protected Boolean doInBackground(InputStream... params) {
            try {
                InputStream is = new BufferedInputStream(params[0], 1024 * 1024);
                boolean ret = FileUtil.unzipStreamTo(is, FileUtil.getResourceDir(), new FileUtil.ProgressListener() {
                    @Override
                    public void onProgressUpdate(long current, long total) {
                        publishProgress(current, total);
                    }
                });
                is.close();
                return ret;
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            Long l1 = values[0];
            Long l2 = values[1];
            mLoadResProgressBar.setProgress((int) (l1 * 100 / l2));
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            logger.debug("install completed, " + (System.currentTimeMillis() - mStart) + "ms");
            if (aBoolean) {
                onObbResourceExtracted();
            } else {
                onObbInstallFailed();
            }
        }
    }

    /**
     * Handles all asynchronous results on the UI thread: native progress, SDK callbacks and
     * requests from game code. It holds the activity weakly so that queued messages don't keep it
     * in memory. The two flags let package readiness and SDK readiness arrive in either order.
     */
    private static class LocalHandler extends Handler {
        private WeakReference<Game> self;
        private boolean mbSdkInited = false;
        private boolean mbPackageDone = false;
        /**
         * Counts the bytes reported by kIncrementalUpdateDownloaded during one incremental update;
         * it is reset to 0 when a new update starts.
         */
        private int mDownloaded;

        LocalHandler(Game activity) {
            self = new WeakReference<Game>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Game act = self.get();
            switch (msg.what) {
                case kBuildPackageStart:
                    act.setImageLayoutVisible();
                    act.logger.debug("build package started ...");
                    act.mLoadTextView.setText(R.string.building_package);
                    break;
                case kBuildPackageProgress:
                    act.logger.debug("build package progress " + msg.arg1 + "/" + msg.arg2);
                    // arg1 and arg2 are done and total counts, e.g. 3 of 12 gives 25%.
                    act.mLoadResProgressBar.setProgress(msg.arg1 * 100 / msg.arg2);
                    break;
                case kBuildPackageEnd:
                    act.logger.debug("build package done.");
                    act.mLoadResProgressBar.setProgress(100);
                    break;
                case kIncrementalUpdateStart:
                    act.logger.debug("incremental update started ...");
                    act.setImageLayoutVisible();
                    mDownloaded = 0;
                    act.mLoadTextView.setText(R.string.incremental_update_start);
                    act.mLoadResProgressBar.setProgress(0);
                    break;
                case kIncrementalUpdateProgress:
                    act.logger.debug("incremental update progress: "
                            + msg.arg1 + "/" + msg.arg2 + " downloaded: " + (mDownloaded / 1024) + "KB");
                    act.mLoadTextView.setText(act.getResources().getString(R.string.incremental_update_progress_1)
                            + msg.arg1 + "/" + msg.arg2
                            + act.getResources().getString(R.string.incremental_update_progress_2)
                            + mDownloaded / 1024 + "KB");
                    act.mLoadResProgressBar.setProgress(msg.arg1 * 100 / msg.arg2);
                    break;
                case kIncrementalUpdateDownloaded:
                    act.logger.debug("incremental update downloaded: " + msg.arg1);
                    // Adds up the byte counts; they are shown in whole KB, so 5000 bytes shows as
                    // 4KB.
                    mDownloaded += msg.arg1;
                    break;
                case kIncrementalUpdateEnd:
                    act.logger.debug("incremental update done.");
                    act.logger.debug("set assets md5 = " + act.mResourceInfo.get(kAssetMd5[mCurrentPkgType]));
                    // Saving the server MD5 as the local one means the next start takes the
                    // matching-MD5 shortcut in onGetResourceVersion and skips meta.xml.
                    act.setAssetsMd5(act.mResourceInfo.get(kAssetMd5[mCurrentPkgType]));
                    act.mLoadResProgressBar.setProgress(100);
                    act.mLoadTextView.setText(act.getResources().getString(R.string.incremental_update_end) + (mDownloaded / 1024) + "KB");
                    break;
                case kDefragStart:
                    act.setImageLayoutVisible();
                    act.logger.debug("defrag started ...");
                    act.mLoadResProgressBar.setProgress(0);
                    act.mLoadTextView.setText(R.string.defrag_start);
                    break;
                case kDefragProgress:
                    act.logger.debug("defrag progress: " + msg.arg1);
                    // Unlike the other progress messages, defrag sends a percentage directly in
                    // arg1.
                    act.mLoadResProgressBar.setProgress(msg.arg1);
                    break;
                case kDefragEnd:
                    act.logger.debug("defrag done.");
                    act.mLoadResProgressBar.setProgress(100);
                    break;
                case kResourcePackageDone:
                    act.logger.debug("package prepared");
                    mbPackageDone = true;
                    if (mbSdkInited) {
                        act.jumpToGameActivity();
                    }
                    break;
                case Sdk.kCheckVersion:
                    act.logger.debug("check version done");
                    // A newer app version ends the process here; any other result continues with
                    // resource checks.
                    if (msg.arg1 == Sdk.kNewVersionAvailable) {
                        act.logger.debug("new version available");
                        act.finish();
                        System.exit(0);
                    } else {
                        act.onVersionCheckOk();
                    }
                    break;
                case Sdk.kInitFinished:
                    // re-initialize the loading views
                    act.initViews();
                    // Returns instead of breaking; the effect is the same because nothing follows
                    // the switch.
                    return;
                case Sdk.kLoginComplete:
                    // login result
                    if (msg.arg1 == Sdk.kLoginCanceled) {
                        act.finish();
                        System.exit(0);
                    } else if (msg.arg1 == Sdk.kLoginFailed) {
                        // login error
                        new AlertDialog.Builder(act)
                                .setMessage(R.string.login_error)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        SdkProxy.getInstance().login(LocalHandler.this);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        act.finish();
                                        System.exit(0);
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        SdkProxy.getInstance().login(LocalHandler.this);
                                    }
                                }).show();
                    } else if (msg.arg1 == Sdk.kLoginSucceed) {
                        act.mCoverImageView.setVisibility(View.GONE);
                    } else if (msg.arg1 == Sdk.kLoginReload) {
                        act.mCoverImageView.setVisibility(View.VISIBLE);
                    }
                    break;
                // The SDK side of the two-flag gate; whichever of this and kResourcePackageDone
                // arrives second opens the game.
                case Sdk.kSdkInitComplete:
                    // sdk initialized
                    mbSdkInited = true;
                    if (mbPackageDone) {
                        act.jumpToGameActivity();
                    }
                    break;
                case Sdk.kSwitchUser:
                    // sdk logout done
                    act.gameRestart();
                    break;
                case kOpenContacts:
                    final SendSMSDialog dialog = new SendSMSDialog(act);
                    dialog.show();
                    break;
                case kOpenAnnouncement:
                    final AnnouncementDialog announcementDialog = new AnnouncementDialog(act, (String) msg.obj);
                    announcementDialog.show();
                    break;
                case kUpdateIncremental:
                    // An install already on the main package only gets an "already updated"
                    // notice; otherwise arg1 == 1 makes the update dialog forced.
                    if (PkgPreferences.getInstance().getPkgType() == PkgPreferences.kPkgMain) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(act);
                        builder.setMessage(R.string.update_main_resouce_already_update);
                        builder.setNegativeButton(R.string.confirm, null);
                        builder.create().show();
                    } else {
                        act.showUpdateIncrementalDialog(msg.arg1 == 1);
                    }
                    break;
                case kGameExit:
                    SdkProxy.getInstance().onExitGame();
                    break;
                case kUmengShareMenu:
                    // Shares plain text made from the invite code and the SDK's download address
                    // through the system chooser, then notifies native code.
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, act.getString(R.string.share_text,
                            GameInfo.getInviteCode(), SdkProxy.getInstance().getDownloadAddress()));
                    act.startActivity(Intent.createChooser(share, act.getString(R.string.share)));
                    JniHelp.nativeUmengShare();
                    break;
            }
        }
    }

    @Override protected void onResume() {
        logger.debug("onResume");
        // Each lifecycle callback is forwarded to the SDK before the superclass call; the GL view
        // is paused and resumed only once it exists.
        SdkProxy.getInstance().onResume();
        super.onResume();
        if (mGLView != null)
            mGLView.onResume();
    }

    @Override protected void onPause() {
        logger.debug("onPause");
        SdkProxy.getInstance().onPause();
        super.onPause();
        if (mGLView != null)
            mGLView.onPause();
    }

    @Override protected void onRestart() {
        logger.debug("onRestart");
        SdkProxy.getInstance().onRestart();
        super.onRestart();
    }

    @Override protected void onStop() {
        logger.debug("onStop");
        SdkProxy.getInstance().onStop();
        super.onStop();
    }

    @Override protected void onDestroy() {
        logger.debug("onDestroy");
        SdkProxy.getInstance().onDestroy();
        super.onDestroy();
    }

    @Override protected void onStart() {
        logger.debug("onStart");
        SdkProxy.getInstance().onStart();
        super.onStart();
    }

    /**
     * Implemented in native code, so it can be called only after a native library providing it has
     * been loaded, for example by loadSoAndInit.
     */
    public static native boolean nativeScreenShot(String fileName, int x, int y, int w, int h);
}
