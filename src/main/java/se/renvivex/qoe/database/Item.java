/*
 * Holds the values of one measurement run. Every field starts with a placeholder default (0, "0",
 * "na", and 100 for rscp), so values that are never set still produce output. Setters store values
 * as given, and numeric getters return them unchanged. String getters return the text URL-encoded
 * as UTF-8, with a fixed fallback string if encoding fails. getAppVersionName and getApn read no
 * stored field and encode what Iq returns for the supplied context.
 */
package se.renvivex.qoe.database;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import se.renvivex.qoe.helpers.Iq;

public class Item {

    private int test_id = 0;
    private String imei = "0";
    private String androidVersion = "0";
    private int appVersionCode = 0;
    private String date = "0";
    /**
     * Starts at 100 rather than 0, so an item whose setRscp is never called reports 100.
     */
    private int rscp = 100;
    private int networkType = 0;
    private int networkOperator = 0;
    private int cid = 0;
    private int lac = 0;
    private int psc = 0;
    /**
     * These have getters and setters, but Data.getContentValues does not write them to any column.
     */
    private double lat = 0, lng = 0;
    private int ip1 = 0;
    private int ip2 = 0;
    private int ip3 = 0;
    private int ip4 = 0;
    private int ip5 = 0;
    private int ap1 = 0;
    private int ap2 = 0;
    private int ap3 = 0;
    private int ap4 = 0;
    private int ap5 = 0;
    private int dl = 0;
    private int ul = 0;

    /**
     * Encoding leaves the "na" defaults unchanged, so an unset client name reads back as na.
     */
    private String client_name = "na";
    private String test_address = "na";
    private String phone_model = "na";

    public int getTest_id() {
        return test_id;
    }

    /**
     * URLEncoder turns spaces into + and reserved characters into %XX escapes, so "a b:c" comes
     * back as "a+b%3Ac". The catch branch runs only if UTF-8 were unsupported, and the Java
     * platform requires every runtime to support it.
     */
    public String getImei() {
        String imme;
        try {
            imme = URLEncoder.encode(imei, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            imme = "Phone_Model_error";
        }
        return imme;
    }

    public String getAndroidVersion() {
        String version;
        try {
            version = URLEncoder.encode(androidVersion, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            version = "Phone_Model_error";
        }
        return version;
    }
    /**
     * Reads nothing from this object. It encodes the string Iq.getVersionName returns for ctx on
     * each call.
     */
    public String getAppVersionName(Context ctx) {
        String version;
        try {
            version = URLEncoder.encode(Iq.getVersionName(ctx), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            version = "version_name_error";
        }
        return version;
    }
    public int getAppVersionCode() {
        return appVersionCode;
    }

    /**
     * Data stores this encoded value and Data.deleteRow filters on it, so both use the same
     * string.
     */
    public String getDate() {
        String dat;
        try {
            dat = URLEncoder.encode(date, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            dat = "Date_error";
        }
        return dat;
    }

    /**
     * Numeric getters return stored values unchanged, with no encoding or range check.
     */
    public int getRscp() {
        return rscp;
    }

    public int getNetworktype() {
        return networkType;
    }

    public int getOperator() {
        return networkOperator;
    }

    public int getCid() {
        return cid;
    }

    public int getLac() {
        return lac;
    }

    public int getPsc() {
        return psc;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public int getIdlePing1() {
        return ip1;
    }

    public int getIdlePing2() {
        return ip2;
    }

    public int getIdlePing3() {
        return ip3;
    }

    public int getIdlePing4() {
        return ip4;
    }

    public int getIdlePing5() {
        return ip5;
    }

    public int getActivePing1() {
        return ap1;
    }

    public int getActivePing2() {
        return ap2;
    }

    public int getActivePing3() {
        return ap3;
    }

    public int getActivePing4() {
        return ap4;
    }

    public int getActivePing5() {
        return ap5;
    }

    public int getDl() {
        return dl;
    }

    public int getUl() {
        return ul;
    }

    public String getClientID() {
        String clid;
        try {
            clid = URLEncoder.encode(client_name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            clid = "Client_ID_error";
        }
        return clid;
    }

    public String getTestAddress() {
        String addr;
        try {
            addr = URLEncoder.encode(test_address, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            addr = "Test_address_error";
        }
        return addr;
    }

    public String getModel() {
        String model;
        try {
            model = URLEncoder.encode(phone_model, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            model = "Phone_Model_error";
        }

        return model;
    }
    /**
     * Like getAppVersionName, this encodes the result of Iq.getAPN for ctx on each call rather
     * than a stored field.
     */
    public  String getApn(Context ctx){
        String APN;
        try {
            APN = URLEncoder.encode(Iq.getAPN(ctx), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            APN = "Client_ID_error";
        }
        return APN;
    }

    /**
     * Setters keep values raw, because encoding happens only in the getters. An already encoded
     * string is therefore encoded again: "a%20b" is returned as "a%2520b".
     */
    public void setTest_id(int surveyId) {
        this.test_id = surveyId;
    }
    public void setImei(String imei) {
        this.imei = imei;
    }
    public void setAndroidVersion(String versionAndroid) {
        this.androidVersion = versionAndroid;
    }
    public void setAppVersion(int versionCode) {
        this.appVersionCode = versionCode;
    }
    public void setDate(String date) {
        this.date = date;
    }
    public void setRscp(int rscp) {
        this.rscp = rscp;
    }

    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    public void setNetworkOperator(int networkOperator) {
        this.networkOperator = networkOperator;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public void setLac(int lac) {
        this.lac = lac;
    }

    public void setPsc(int psc) {
        this.psc = psc;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setIdlePing1(int ip1) {
        this.ip1 = ip1;
    }

    public void setIdlePing2(int ip2) {
        this.ip2 = ip2;
    }

    public void setIdlePing3(int ip3) {
        this.ip3 = ip3;
    }

    public void setIdlePing4(int ip4) {
        this.ip4 = ip4;
    }

    public void setIdlePing5(int ip5) {
        this.ip5 = ip5;
    }

    public void setActivePing1(int ap1) {
        this.ap1 = ap1;
    }

    public void setActivePing2(int ap2) {
        this.ap2 = ap2;
    }

    public void setActivePing3(int ap3) {
        this.ap3 = ap3;
    }

    public void setActivePing4(int ap4) {
        this.ap4 = ap4;
    }

    public void setActivePing5(int ap5) {
        this.ap5 = ap5;
    }

    public void setDl(int dl) {
        this.dl = dl;
    }

    public void setUl(int ul) {
        this.ul = ul;
    }

    public void setClientID(String name) {
        this.client_name = name;
    }

    public void setTestAddress(String place) {
        this.test_address = place;
    }

    public void setModel(String model) {
        this.phone_model = model;
    }
}
