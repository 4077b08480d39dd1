/*
 * Keeps the signed-in user record in the kmgKvdb store and builds the identity sent with each RPC
 * call. SaveFrontUserInfo writes the user and its save time, then notifies registered listeners,
 * and the getters read the same keys back. GetClientRequestContext combines the stored Id and Sk
 * with the API version and a device id. ReloadFrontUserInfo uses that context to fetch the user
 * from the server and falls back to registering by device id when the account is rejected. The
 * remaining helpers turn the stored user into query-string fragments or compare its
 * AndroidVersionCode with a local version.
 */
package com.talleren.fastlemon.android_fastlemon.Config;

import Rpc.Rpc;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.kmgAndroid.kmgContext;
import com.kmgAndroid.kmgKvdb;
import com.kmgAndroid.kmgLog;
import com.kmgAndroid.kmgRandomString;
import com.kmgAndroid.kmgTime;
import com.talleren.fastlemon.android_fastlemon.PageSplash;

import java.io.File;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 程序刚启时需要初始化的项目
 */
public class ApplicationInit {
    /**
     * Store keys for the user record and for the moment it was last saved; SaveFrontUserInfo
     * always writes both together.
     */
    private static final String FrontUserInfoKvdbKey = "FrontUserInfo";
    private static final String FrontUserInfoSaveTimeKvdbKey = "FrontUserInfoSaveTime";

    /**
     * Held for the whole of ReloadFrontUserInfo, so concurrent reloads run one at a time instead
     * of fetching or registering in parallel.
     */
    private static final Object locker = new Object();


    public static Rpc.FrontUserInfo GetFrontUserInfo(){
        return kmgKvdb.Get(FrontUserInfoKvdbKey, Rpc.FrontUserInfo.class);
    }

    /**
     * Returns null after starting the jump to the splash page, so callers must stop when they get
     * null.
     */
    public static Rpc.FrontUserInfo GetFrontUserInfoOrBackToSplash(Activity fromPage){
        Rpc.FrontUserInfo userInfo = GetFrontUserInfo();
        if(userInfo == null)
        {
            PageSplash.JumpToSplashPage(fromPage);
            return null;
        }
        return userInfo;
    }

    /**
     * A null user is ignored: neither key changes and no listener is called. Listeners run
     * synchronously on the caller's thread after both writes.
     */
    public static void SaveFrontUserInfo(Rpc.FrontUserInfo userInfo){
        if(userInfo != null){
            kmgKvdb.Set(FrontUserInfoKvdbKey, userInfo);
            kmgKvdb.Set(FrontUserInfoSaveTimeKvdbKey, kmgTime.Now());
            for (FrontUserInfoChangeListener listener:listenerList) {
                listener.OnFrontUserInfoChange();
            }
        }
    }

    public static Date GetLastFrontUserInfoSaveTime(){
        return kmgKvdb.Get(FrontUserInfoSaveTimeKvdbKey, Date.class);
    }

    /**
     * Copy-on-write lets a listener add or remove itself while SaveFrontUserInfo is iterating,
     * because the loop walks a snapshot.
     */
    private static CopyOnWriteArrayList<FrontUserInfoChangeListener> listenerList = new CopyOnWriteArrayList<>();
    public static void AddFrontUserInfoChangeListener(FrontUserInfoChangeListener listener){
        listenerList.add(listener);
    }
    public static void RemoveFrontUserInfoChangeListener(FrontUserInfoChangeListener listener){
        listenerList.remove(listener);
    }
    public interface FrontUserInfoChangeListener{
        void OnFrontUserInfoChange();
    }

    /**
     * Picks an id in three cases, each prefixed with Android: a null telephony id falls back to
     * ANDROID_ID, a non-empty one is used as is, and an empty one is replaced by a random
     * 32-character string kept in the DeviceId preferences so later calls return the same value.
     */
    public static String GetDeviceId(){
        TelephonyManager tm = (TelephonyManager) kmgContext.GetAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        String DeviceId;
        if(tm.getDeviceId() == null){
            DeviceId = "Android" + Settings.Secure.getString(kmgContext.GetAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }else if(!tm.getDeviceId().isEmpty()){
            DeviceId = "Android" + tm.getDeviceId();
        }else { // 设备无法获取ID，使用随机ID
            SharedPreferences sp = kmgContext.GetAppContext().getSharedPreferences("DeviceId", Context.MODE_PRIVATE);
            DeviceId = sp.getString("DeviceId", "");
            if(DeviceId.isEmpty()){
                DeviceId = "Android" + kmgRandomString.getRandomString(32);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("DeviceId", DeviceId);
                editor.apply();
            }
        }
        return DeviceId;
    }

    /**
     * With no stored user, Id and Sk stay unset, and the context still carries the version and the
     * device id.
     */
    public static Rpc.ClientRequestContext GetClientRequestContext(){
        Rpc.FrontUserInfo userInfo = GetFrontUserInfo();
        Rpc.ClientRequestContext result = new Rpc.ClientRequestContext();
        if(userInfo != null){
            result.Id = userInfo.Id;
            result.Sk = userInfo.Sk;
        }
        result.Version = Config.GetApiVersion();
        result.SimpleDeviceId = GetDeviceId();
        return result;
    }

    /**
     * Returns the fresh user after saving it, or null when the server returns nothing or the call
     * fails; a null reply leaves the stored user unchanged.
     */
    public static Rpc.FrontUserInfo ReloadFrontUserInfo(){
        synchronized (locker){
            Rpc.FrontUserInfo remote;
            try {
                remote = Rpc.GetDefaultClient().GetFrontUserInfoV8(GetClientRequestContext());
                if(remote == null){
                    return null;
                }
                SaveFrontUserInfo(remote);
                return remote;
            } catch (Exception e) {
                kmgLog.Log("error", "FcReloadFrontUserInfo.GetFrontUserInfoV8 fail", e.getMessage());
                e.printStackTrace();
                if(e.getMessage() != null){
                    // Only these two server messages, account not found and wrong password, lead
                    // to auto-registration; any other failure ends in null.
                    if(e.getMessage().contains("账号不存在") || e.getMessage().contains("密码错误")){
                        // 账号无效时按设备ID自动注册
                        try {
                            String DeviceId = GetDeviceId();
                            // Built without Id or Sk, since the stored credentials were just
                            // refused.
                            Rpc.ClientRequestContext ctx = new Rpc.ClientRequestContext();
                            ctx.Version = Config.GetApiVersion();
                            ctx.SimpleDeviceId = GetDeviceId();
                            remote = Rpc.GetDefaultClient().AutoRegisterV8(ctx, DeviceId);
                            if(remote == null){
                                return null;
                            }
                            SaveFrontUserInfo(remote);
                            return remote;
                        } catch (Exception e1) {
                            kmgLog.Log("error", "FcReloadFrontUserInfo.AutoRegisterV8 fail", e1.getMessage());
                            e1.printStackTrace();
                        }
                    }
                }
                return null;
            }
        }
    }

    /**
     * 获取用户信息，远端时间久的话允许阻塞，总是返回非空
     * @return FrontUserInfo
     */
    public static Rpc.FrontUserInfo MustGetFrontUserInfo(){
        Rpc.FrontUserInfo userInfo = GetFrontUserInfo();
        // Each null reload is retried at once with no pause, so the call blocks its thread until
        // the server yields a user.
        while(userInfo == null){
            userInfo = ReloadFrontUserInfo();
        }
        return userInfo;
    }
    //拼接账号信息
    static String AccountInfo() {
        Rpc.FrontUserInfo user = GetFrontUserInfo();
        String AccountInfo = "";
        if (user != null) {
            // Example: Id 7, Sk abc and UserName bob give &Id=7&Sk=abc&UserName=bob; with no
            // stored user the result is empty.
            AccountInfo = "&Id=" + user.Id + "&Sk=" + user.Sk + "&UserName=" + user.Username;
        }
        return AccountInfo;
    }

    //判断是否有新版本 V1
    static boolean HasNewVersionV1(Context mContext) {
        int LocalVersionCode = 0;
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            // If the package lookup throws, LocalVersionCode stays 0, so any server version code
            // above 0 counts as newer.
            LocalVersionCode = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Rpc.FrontUserInfo userInfo = ApplicationInit.GetFrontUserInfo();
        boolean HasNewVersion = false;
        try {
            // A null stored user throws here and is caught, which leaves the result false.
            if (userInfo.AndroidVersionCode != null && userInfo.AndroidVersionCode > LocalVersionCode) {
                HasNewVersion = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return HasNewVersion;
    }
    //判断是否有新版本 V2
    static boolean HasNewVersionV2(Context context) {
        // Compares against the API version from Config rather than the package version code.
        int LocalVersionCode = Config.GetApiVersion();
        Rpc.FrontUserInfo userInfo = GetFrontUserInfo();
        if (userInfo != null && userInfo.AndroidVersionCode != null && userInfo.AndroidVersionCode > LocalVersionCode) {
            return true;
        }
        return false;
    }

    public static void DeleteShareImageCache(Context context) {
        try {
            // Deleting a missing file returns false without throwing, so the catch only sees other
            // errors.
            String path = "/sdcard/ShareSDK/" + context.getPackageName() + "/cache/images/" + "qrcode.png";
            File file = new File(path);
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("err", e.toString());
        }

    }

    public static String UserIdSkString() {
        Rpc.FrontUserInfo user = GetFrontUserInfo();
        String str = "";
        if (user != null) {
            str = "&id=" + user.Id + "&sk=" + user.Sk;
        }

        return str;
    }

    /**
     * Same as UserIdSkString except that the id key is UserId instead of id.
     */
    public static String SystemBtnUserIdSkString() {
        Rpc.FrontUserInfo user = GetFrontUserInfo();
        String str = "";
        if (user != null) {
            str = "&UserId=" + user.Id + "&sk=" + user.Sk;
        }

        return str;
    }

}
