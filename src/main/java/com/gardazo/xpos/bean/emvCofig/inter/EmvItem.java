/*
 * Contract for parsed config items: identifier setter and byte output.
 */
package com.gardazo.xpos.bean.emvCofig.inter;

/*
 * EMV 数据接口
 */
public interface EmvItem {

    public static String AID_TAG = "9F06";

    void setAid(String aid);

    byte[] getPaddedData();

    byte[] getExtraData();
}
