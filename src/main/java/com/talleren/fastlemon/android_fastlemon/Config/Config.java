/*
 * Exposes app and server settings read from the bundled Go mobile RPC library and the package
 * manager, and builds web page URLs on the current API server.
 */
package com.talleren.fastlemon.android_fastlemon.Config;

import Rpc.Rpc;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.kmgAndroid.kmgContext;

import weldaNor.SnailAarMain.SnailAar.AndroidGenerated__GoMobileRpc;

public class Config {

    public static float scale = 1;
    /**
     * 获取 API 版本
     */
    public static int GetApiVersion(){
        return (int) AndroidGenerated__GoMobileRpc.GetCurrentVersion();
    }


    public static String GetVersionCode() {
        Context ctx = kmgContext.GetAppContext();
        // Returned when the package lookup fails, since the empty catch leaves it unchanged.
        String versionNumber = "1.0";
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionNumber = packageInfo.versionName;
        } catch (Exception e) {
        }
        return versionNumber;
    }

    /**
     * 获取API服务器地址
     */
    public static String GetApiServer(){
        // Reads the cached value under the ApiAddrList key; both page URLs below use it as their
        // host.
        return AndroidGenerated__GoMobileRpc.HviDnsLookupPartKeyFromCache("ApiAddrList");
    }

    public static String GetStorePageUrl(){
        return String.format("http://%s/client/?n=fastCat.fcVpnAccount.ClientWebApi.FrontProductListPage",GetApiServer());
    }
    public static String GetFeedbackPageUrl(){
        Rpc.FrontUserInfo userInfo = ApplicationInit.GetFrontUserInfo();
        // Dereferences the stored user, so a user must have been saved first.
        return String.format("http://%s/client/?n=fastCat.fcVpnAccount.ClientWebApi.FrontFeedbackOneUserPage&UserId=%s", GetApiServer(), userInfo.Id);
    }

}
