/*
 * Holds a resolved location: province, city, district and the coordinates. Every field is a public
 * string with a matching getter and setter, and nothing is validated.
 */
package com.vivo.ese.widget.bean;

public class AddressInfo {
    public String mAdminArea; // 省
    public String mLocality; // 市
    public String mSubLocality; // 区
    /**
     * Longitude and latitude are strings, so any numeric parsing or range check is left to the
     * code that reads them.
     */
    public String mLongitude; //经度
    public String mLatitude; //纬度

    public String getAdminArea() {
        return mAdminArea;
    }

    public String getLatitude() {
        return mLatitude;
    }

    public String getLocality() {
        return mLocality;
    }

    public String getLongitude() {
        return mLongitude;
    }

    public String getSubLocality() {
        return mSubLocality;
    }


    public void setAdminArea(String mAdminArea) {
        this.mAdminArea = mAdminArea;
    }

    public void setLatitude(String mLatitude) {
        this.mLatitude = mLatitude;
    }

    public void setLocality(String mLocality) {
        this.mLocality = mLocality;
    }

    public void setLongitude(String mLongitude) {
        this.mLongitude = mLongitude;
    }

    public void setSubLocality(String mSubLocality) {
        this.mSubLocality = mSubLocality;
    }
}
