/*
 * Checks whether the running app holds a usable license and, if it does not, asks the user to
 * install the store client or to obtain a license. getValidLicense queries the license provider
 * for rows matching this app's package name. It keeps only rows whose DSA signature verifies
 * against the embedded public key and whose XML parses, then asks each License whether it is valid
 * for this device's user id, IMEI, ICCID and usage count. A null cursor becomes
 * StoreClientNotFoundException, and no usable license becomes InvalidLicenseException;
 * acquireClientAndLicense turns each into the matching dialog and, on success, records a behavior
 * row.
 */
package net.peltarel.android.license.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import biz.source_code.base64Coder.Base64Coder;

/**
 * 主要驗證與取得授權資訊的檔案
 *
 */
public class LicenseToolkit {
    /**
     * Queried for the data and sign blob columns, filtered by package name; a null cursor from
     * this query is how the code decides the provider is absent.
     */
    private static final Uri LICENSE_CONTENT_URI = Uri
            .parse("content://net.peltarel.android.license.provider/license");
    /**
     * Written to by insertBehavior with the package name and, when it can be read, the version
     * code.
     */
    private static final Uri BEHAVIOR_CONTENT_URI = Uri
            .parse("content://net.peltarel.android.appstore.client.provider.Behavior/behaviors");
    /**
     * Returns name/value rows that DeviceInfo folds into its four fields.
     */
    private static final Uri DEVICE_INFO_CONTENT_URI = Uri
            .parse("content://net.peltarel.android.appstore.client.provider.DeviceInfo/device_infos");
    /**
     * Holds a per-package Usages count, passed to License.isValid.
     */
    private static final Uri PACKAGE_USAGE_CONTENT_URI = Uri
            .parse("content://net.peltarel.android.appstore.client.provider.PackageUsage/package_usages");
    /**
     * Base64 text of an X.509-encoded DSA public key, decoded on first use by getPublicKey; every
     * license signature is checked against it.
     */
    private static final String PUBLIC_KEY = "MIIBtzCCASwGByqGSM44BAEwggEfAoGBAP1/U4EddRIpUt9KnC7s5Of2EbdSPO9E"
            + "AMMeP4C2USZpRV1AIlH7WT2NWPq/xfW6MPbLm1Vs14E7gB00b/JmYLdrmVClpJ+f"
            + "6AR7ECLCT7up1/63xhv4O1fnxqimFQ8E+4P208UewwI1VBNaFpEy9nXzrith1yrv"
            + "8iIDGZ3RSAHHAhUAl2BQjxUjC8yykrmCouuEC/BYHPUCgYEA9+GghdabPd7LvKtc"
            + "NrhXuXmUr7v6OuqC+VdMCz0HgmdRWVeOutRZT+ZxBxCBgLRJFnEj6EwoFhO3zwky"
            + "jMim4TwWeotUfI0o4KOuHiuzpnWRbqN/C/ohNWLx+2J6ASQ7zKTxvqhRkImog9/h"
            + "WuWfBpKLZl6Ae1UlZAFMO/7PSSoDgYQAAoGAGTbwDdEu9Q10GecHCWCRyreJTvzB"
            + "hF6W/RzWKG6OeRE/6Wg0apd1PDN58vNtF69n7XK2G7wTbE3w68d6xhck5h9hDkJ1"
            + "gKk5kkx+8fCLZZmBfXUgo1oz8M3iYYCbAkieG4MUIxSZehFrjNljljdHrXBMdOJC"
            + "gPDUzOocHy/IGgc=";
    /**
     * Opened with ACTION_VIEW when the user accepts the install-client dialog.
     */
    private static final String URL_DOWLOAD_CLIENT = "http://download.example/client/0000000001.apk";
    /**
     * Used with APP_STORE_CLIENT_PACKAGE_NAME to build an explicit intent to the license manager
     * activity.
     */
    private static final String ACTION_LICENSE_MANAGER = "net.smart.appstore.client.LICENSE";
    private static final String APP_STORE_CLIENT_PACKAGE_NAME = "net.smart.appstore.client";
    /**
     * Cache shared by all calls; it stays null if decoding failed, so the next call tries again.
     */
    private static PublicKey puk;
    private static final String TAG = "LicenseToolkit";

    /**
     * Require code for startActivityForResult()
     * 
     */
    public static final int REQ_CODE = 33311;
    /**
     * To request authority immediately
     * 
     */
    public static final boolean BLOCK_MODE = true;
    /**
     * Unavailable immediately
     * 
     */
    public static final boolean UNBLOCK_MODE = false;

    /**
     * 取得公鑰資料，公鑰資料會在一開始取得之後就直接透過程式取得，不用在 DB 裏面去拿
     * 
     * @return Public Key 物件
     */
    private static PublicKey getPublicKey() {
        // After the first successful decode, the key is reused rather than rebuilt on every
        // signature check.
        if (puk != null) {
            return puk;
        }
        byte[] keyBytes = Base64Coder.decode(PUBLIC_KEY.toCharArray());
        X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
        try {
            // On either failure the error is only logged, and the method returns whatever puk
            // holds, which is null on a first-time failure.
            KeyFactory factory = KeyFactory.getInstance("DSA");
            puk = factory.generatePublic(spec);
        } catch (InvalidKeySpecException e) {
            Log.e(TAG, "Unable to get Public Key.", e);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Unable to get Public Key.", e);
        }
        return puk;
    }

    /**
     * 解析出 License 資訊
     * 
     * @param data byte data
     * @return License 物件
     */
    private static License parseLicense(byte[] data) {
        // Returns null on any failure, so callers only need a null check.
        License retL = null;
        try {

            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            LicneseHandler handler = new LicneseHandler();
            parser.parse(bais, handler);
            // Only the first license in the document is used; if the list is empty, get(0) throws,
            // the catch below handles it and the result is null.
            retL = handler.getLicenses().get(0);
        } catch (Throwable t) {
            Log.d(TAG, "Error while getLicense", t);
            retL = null;
        }

        return retL;
    }

    /**
     * 從 ContentProvider 拿出合法的授權資訊 和 授權
     * 
     * @param activity 啟動目前程式活動物件
     * @return 一份合法的 License 授權檔
     * @throws StoreClientNotFoundException
     *             載入 App Store Client
     * @throws InvalidLicenseException
     *             不合法的授權證書
     */
    private static License getValidLicense(Activity activity)
            throws StoreClientNotFoundException, InvalidLicenseException {
        List<License> list = new ArrayList<License>();
        License validLicense = null;
        byte[] data;
        byte[] sign;

        Log.d(TAG, "getValidLicense");
        // The selection restricts rows to licenses issued for this app's own package name.
        Cursor c = activity.getContentResolver().query(LICENSE_CONTENT_URI,
                new String[] {"data", "sign"}, "packagename=?",
                new String[] { activity.getPackageName() }, null);
        // Mapped to StoreClientNotFoundException, which acquireClientAndLicense answers with the
        // install-client dialog instead of the license dialog.
        if (c == null) {
            throw new StoreClientNotFoundException("未安裝 FET App Client, 無法完成授權.");
        }

        // The signature is checked before parsing, so data that fails verification never reaches
        // the XML parser.
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            data = c.getBlob(0);
            sign = c.getBlob(1);
            Log.d(TAG, "data :" + data);
            Log.d(TAG, "sign :" + sign);
            if (verifyLicenseSignature(sign, data)) {
                License l = parseLicense(data);
                if (l != null)
                    list.add(l);
            }
        }

        c.close();
        // only get valid license
        if (list.size() == 0) {
            // Reached when the cursor had no rows, or when no row had both a valid signature and
            // parseable data.
            throw new InvalidLicenseException("目前本應用程式沒有可用的授權檔");
        }

        // Device identity is read once and reused for every candidate license.
        DeviceInfo dvcInfo = getDeviceInfo(activity);
        boolean hasValid = false;

        // First match wins, in cursor order. Because getPackageUsage is inside the loop, the usage
        // provider is queried again for each candidate. The list is non-empty here, so hasValid is
        // always assigned at least once.
        for (int i=0; i<list.size(); i++) {
            License l = list.get(i);
            hasValid = l.isValid(activity.getPackageName(), dvcInfo
                    .getUserId(), dvcInfo.getImei(), dvcInfo.getIccid(), 
                    getPackageUsage(activity));
            if (hasValid == true) {
                validLicense = l;
                break;
            }
        }

        // When every candidate fails isValid, the error carries a different message from the
        // empty-list case, but acquireClientAndLicense treats both the same way.
        if (hasValid == false) {
            throw new InvalidLicenseException("目前本應用程式授權檔無效");
        }

        return validLicense;
    }

    /**
     * 驗證 License 資料的簽章
     * 
     * @param sig 簽章使用 SHA1+DSA 的簽章
     * @param data 解析定義好的 XML file
     * @return 回傳此 License 授權是否合法
     */
    private static boolean verifyLicenseSignature(byte[] sig, byte[] data) {
        // Stays false unless verify succeeds; each of the three checked exceptions is logged and
        // also yields false.
        boolean bRet = false;

        Signature signetcheck;
        try {
            // With standard JCA providers, the name DSA selects SHA1withDSA, which matches the
            // SHA1+DSA scheme in the javadoc.
            signetcheck = Signature.getInstance("DSA");
            signetcheck.initVerify(getPublicKey());
            signetcheck.update(data);
            bRet = signetcheck.verify(sig);
        } catch (NoSuchAlgorithmException e) {
            Log.d(TAG, "Unable to verify signature.", e);
        } catch (InvalidKeyException e) {
            Log.d(TAG, "Unable to verify signature.", e);
        } catch (SignatureException e) {
            Log.d(TAG, "Unable to verify signature.", e);
        }
        return bRet;

    }

    /**
     * check if there is any valid license in database
     * 
     * @param activity Android API ，一般使用 Activity 當作此物件
     * @return boolean
     */
    public static boolean hasAvailableLicense(Activity activity) {
        boolean ret = false;
        
        try {
            // The returned license is discarded; only whether getValidLicense throws matters. Both
            // of its declared exceptions are caught here through LicenseException.
            getValidLicense(activity);
            ret = true;
        } catch (LicenseException exc) {
            ret = false;
        }

        return ret;
    }

    /**
     * To acquire FET app client.
     * 
     * @param activity Android API ，一般使用 Activity 當作此物件
     * @param blockMode BLOCK_MODE or UNBLOCK_MODE for decide to block or not
     * @return NONE
     */
    private static void acquireClient(final Activity activity,
            final boolean blockMode) {

        // Dialog texts come from a resource bundle named messages, so the bundle must define every
        // key read below or getString throws.
        ResourceBundle res = ResourceBundle.getBundle("messages");
        String title = res.getString("FET_ERR_STORE_CLIENT_NOT_FOUND_TITLE");
        String MessageText = null;
        // blockMode picks both the message text and whether the negative button reads exit or
        // cancel.
        if (blockMode) {
            MessageText = res.getString("FET_ERR_STORE_CLIENT_NOT_FOUND_BLOCKMODE");
        } else {
            MessageText = res.getString("FET_ERR_STORE_CLIENT_NOT_FOUND_UNBLOCKMODE");
        }
        String PositiveButtonText = res.getString("FET_BT_CONTINUE");
        String negativeButtonText = null;
        if (blockMode) {
            negativeButtonText = res.getString("FET_BT_EXIT");
        } else {
            negativeButtonText = res.getString("FET_BT_CANCEL");
        }

        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(MessageText)
                .setPositiveButton(PositiveButtonText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                // Accepting opens the download location in whatever activity
                                // handles VIEW for that URI; the calling activity is not finished.
                                Uri uri = Uri.parse(URL_DOWLOAD_CLIENT);
                                Intent it = new Intent(
                                        Intent.ACTION_VIEW, uri);
                                activity.startActivity(it);
                            }
                        })
                .setNegativeButton(negativeButtonText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                // In block mode both the negative button and cancelling the dialog
                                // finish the activity, so the app cannot be used without the
                                // client; in unblock mode they only close the dialog.
                                if (blockMode) {
                                    activity.finish();
                                }

                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (blockMode) {
                            activity.finish();
                        }

                    }
                }).show();
    }

    /**
     * To acquire certificate to authorize.
     * 
     * @param activity Android API ，一般使用 Activity 當作此物件
     * @param blockMode LicenseToolkit.BLOCK_MODE or LicenseToolkit.UNBLOCK_MODE for decide to block or not
     * @return NONE
     */
    private static void acquireLicense(final Activity activity,
            final boolean blockMode) {

        ResourceBundle res = ResourceBundle.getBundle("messages");
        // Block mode also sends the activity title, uses an exit button, and finishes the activity
        // on cancel. Unblock mode has a no-op cancel button and no cancel listener, so dismissing
        // just closes the dialog.
        if (blockMode) {
            new AlertDialog.Builder(activity)
                    .setTitle(res.getString("FET_AQUIRE_AUTHORIZATION_TITLE"))
                    .setPositiveButton(res.getString("FET_BT_CONTINUE"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    Log.d(TAG, "onClick");
                                    Intent startIntent = new Intent();
                                    startIntent
                                            .setAction(ACTION_LICENSE_MANAGER);
                                    startIntent
                                            .setClassName(
                                                    APP_STORE_CLIENT_PACKAGE_NAME,
                                                    "net.smart.appstore.client.LicenseManager");
                                    // NEW_TASK with BROUGHT_TO_FRONT asks Android to launch the
                                    // license manager in its own task or bring the existing one
                                    // forward.
                                    startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                                    // The package extra tells the license manager which app to
                                    // license, matching the packagename filter used in
                                    // getValidLicense.
                                    startIntent.putExtra("package", activity
                                            .getPackageName());
                                    startIntent.putExtra("title", activity
                                            .getTitle());

                                    try {
                                        // Any result comes back to the calling activity's
                                        // onActivityResult tagged with REQ_CODE.
                                        activity.startActivityForResult(
                                                startIntent, REQ_CODE);
                                    } catch (ActivityNotFoundException e) {
                                        Log.e(TAG,
                                                "Activity of FET App Store Client is not found.");
                                        // If nothing resolves the explicit intent, the activity is
                                        // finished.
                                        activity.finish();
                                    }
                                }
                            })
                    .setMessage(
                            res.getString("FET_AQUIRE_AUTHORIZATION_CONTENT"))
                    .setNegativeButton(res.getString("FET_BT_EXIT"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    activity.finish();
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Log.i("FET License SDK", "cancel the dialog");
                            activity.finish();
                        }
                    }).show();
        } else {

            new AlertDialog.Builder(activity)
                    .setTitle(res.getString("FET_AQUIRE_AUTHORIZATION_TITLE"))
                    .setPositiveButton(res.getString("FET_BT_CONTINUE"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    Log.d(TAG, "onClick");
                                    Intent startIntent = new Intent();
                                    startIntent
                                            .setAction(ACTION_LICENSE_MANAGER);
                                    startIntent
                                            .setClassName(
                                                    APP_STORE_CLIENT_PACKAGE_NAME,
                                                    "net.smart.appstore.client.LicenseManager");
                                    startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                                    startIntent.putExtra("package", activity
                                            .getPackageName());
                                    // Same launch as the block-mode branch but without the title
                                    // extra.
                                    try {
                                        activity.startActivityForResult(
                                                startIntent, REQ_CODE);
                                    } catch (ActivityNotFoundException e) {
                                        Log.e(TAG,
                                                "Activity of FET App Store Client is not found.");
                                        // Unlike the other unblock-mode paths, a missing license
                                        // manager here still finishes the calling activity.
                                        activity.finish();
                                    }
                                }

                            })
                    .setMessage(
                            res.getString("FET_AQUIRE_AUTHORIZATION_CONTENT"))
                    .setNegativeButton(res.getString("FET_BT_CANCEL"),
                            new DialogInterface.OnClickListener() {
                                // Empty on purpose in unblock mode: cancelling leaves the app
                                // running without a license.
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                }
                            }).show();
        }
    }

    /**
     * Try to acquire FET app client and certificate for authorizing.
     * 
     * @param activity Android API ，一般使用 Activity 當作此物件
     * @param blockMode BLOCK_MODE or UNBLOCK_MODE for decide to block or not
     * @return NONE
     */
    public static void acquireClientAndLicense(Activity activity,
            boolean blockMode) {

        // Each failure branch shows its dialog and returns, so insertBehavior runs only when a
        // valid license was found.
        try {
            getValidLicense(activity);
        } catch (StoreClientNotFoundException e) {
            acquireClient(activity, blockMode);
            return;
        } catch (InvalidLicenseException e) {
            acquireLicense(activity, blockMode);
            return;
        }

        // Records one behavior row per successful check, so every call to this method with a valid
        // license adds a row.
        insertBehavior(activity);
    }

    /**
     * Insert Behavior for usage.
     * 
     * @param activity Android API ，一般使用 Activity 當作此物件
     * @return NONE
     * 
     */
    private static void insertBehavior(Activity activity) {
        Log.d(TAG, "insert Behavior.");
        ContentValues cv = new ContentValues();
        String pkgName = activity.getPackageName();
        cv.put("PackageName", pkgName);
        try {
            // If the package info or version code cannot be read, the error is ignored and the row
            // is inserted with only PackageName.
            cv.put("VERSION", activity.getPackageManager().getPackageInfo(
                    pkgName, 1).versionCode);
        } catch (Throwable t) {
        }
        activity.getContentResolver().insert(BEHAVIOR_CONTENT_URI, cv);
    }

    /**
     * get Device Info from DB, including IMEI, ICCID, UserId, Uid.
     * 
     * @param activity Android API ，一般使用 Activity 當作此物件
     * @return 使用者裝置資訊物件，例如 IMEI、ICCID、UserId 和 Uid。
     *      請參考 net.peltarel.android.license.sdk.DeviceInfo class 裡面的變數名稱。
     */
    public final static DeviceInfo getDeviceInfo(Activity activity) {
        // DeviceInfo reads column 0 as the key and column 1 as the value. For a repeated name the
        // later row overwrites the earlier one, and an absent name leaves that field null.
        Cursor c = activity.getContentResolver().query(DEVICE_INFO_CONTENT_URI,
                new String[] {"name", "value"}, null, null, null);
        return new DeviceInfo(c);
    }

    /**
     * get Package Usage from Client's database.
     * 
     * @param activity Android API ，一般使用 Activity 當作此物件
     * @return integer 使用次數值
     */
    public final static int getPackageUsage(final Activity activity) {
        Cursor c = activity.getContentResolver().query(
                PACKAGE_USAGE_CONTENT_URI, new String[] {"Usages"},
                "PackageName=?", new String[] { activity.getPackageName() },
                null);
        // Only the first matching row is read; when there is no row the count is 0.
        return c.moveToNext() ? c.getInt(0) : 0;
    }
}
