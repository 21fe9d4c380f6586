// Stand-in for the platform's operation-log record: a setter bag with getters.
package kd.bos.log.api;

import java.util.Date;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo {

    private long userID;
    private String bizAppID;
    private String bizObjID;
    private Date opTime;
    private String clientType;
    private String clientIP;
    private String opKey;
    private String opName;
    private MultiLangEnumBridge opDesc;
    private String[] opDescArgs;

    public long getUserID() {
        return userID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public String getBizAppID() {
        return bizAppID;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public String getBizObjID() {
        return bizObjID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public Date getOpTime() {
        return opTime;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public String getClientIP() {
        return clientIP;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public String getOpKey() {
        return opKey;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opKey, String opName) {
        this.opKey = opKey;
        this.opName = opName;
    }

    public MultiLangEnumBridge getOpDesc() {
        return opDesc;
    }

    public String[] getOpDescArgs() {
        return opDescArgs;
    }

    public void setOpDesc(MultiLangEnumBridge opDesc, String[] args) {
        this.opDesc = opDesc;
        this.opDescArgs = args;
    }
}
