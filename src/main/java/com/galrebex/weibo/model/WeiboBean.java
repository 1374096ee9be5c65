/*
 * Mutable holder for three string fields (an id, an icon value and a text value), each read and
 * written only through its own getter and setter, all null until set.
 */
package com.galrebex.weibo.model;

public class WeiboBean {
    private String id;
    private String weiboIcon;
    private String weiboStr;
    
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getWeiboIcon() {
        return weiboIcon;
    }
    public void setWeiboIcon(String weiboIcon) {
        this.weiboIcon = weiboIcon;
    }
    public String getWeiboStr() {
        return weiboStr;
    }
    public void setWeiboStr(String weiboStr) {
        this.weiboStr = weiboStr;
    }
}
