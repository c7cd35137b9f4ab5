package net.peltarel.android.license.sdk;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

/**
 * DeviceInfo in client.
 */
public class DeviceInfo {
    private String iccid ;
    private String imei ;
    private String userId;
    private String uid ;

    /**
     * In the DeviceInfo class constructor, a cursor must be given to the class.
     * 
     * @param c
     */
    DeviceInfo(Cursor c) {

        Map<String, String> keyValue = new HashMap<String, String>();

        while (c.moveToNext()) {
            keyValue.put(c.getString(0), c.getString(1));
        }

        this.iccid = keyValue.get("iccid");
        this.imei = keyValue.get("imei");
        this.userId = keyValue.get("userid");
        this.uid = keyValue.get("uid");
    }

    /**
     * 取得 iccid 資訊
     * 
     * @return iccid
     */
    public String getIccid() {
        return iccid;
    }

    /**
     * 取得 imei 資訊
     * 
     * @return imei
     */
    public String getImei() {
        return imei;
    }

    /**
     * 取得 user id 資訊
     * 
     * @return userId
     */
    public String getUserId() {
        return userId;
    }

    /**
     * 取得 uid 資訊
     * 
     * @return uid
     */
    public String getUid() {
        return uid;
    }

    /**
     * 把 DeviceInfo 物件給轉換成 string 字串
     * 
     * @return 印出 DeviceInfo 裡面屬性
     */
    public String toString() {
        StringBuilder buff = new StringBuilder();
        buff.append("class<<net.peltarel.android.license.sdk.DeviceInfo>> ")
                .append("[").append("IMEI: ").append(this.imei).append(", ")
                .append("ICCID: ").append(this.iccid).append(", ")
                .append("UserId: ").append(this.userId).append(", ")
                .append("Uid: ").append(this.uid).append("]");
        return buff.toString();
    }

}
