/*
 * Carries the inputs for one mini program code as a mutable bean: the page, the scene value, and
 * the organ and agent identifiers with their names. Setters store values unchanged and getters
 * return them as stored. Nothing is validated, so any field may be null or empty.
 */
package com.evvivex.wx.pojo;

/**
 * 小程序码的参数：页面、场景值、机构和代理人
 */
public class WxUnlimited {

    private String pages;

    private String scene;

    private String organId;

    private String organName;

    private String agentCode;

    private String agentName;

    public String getPages() {
        return pages;
    }

    public void setPages(String pages) {
        this.pages = pages;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public String getOrganId() {
        return organId;
    }

    public void setOrganId(String organId) {
        this.organId = organId;
    }

    public String getOrganName() {
        return organName;
    }

    public void setOrganName(String organName) {
        this.organName = organName;
    }

    public String getAgentCode() {
        return agentCode;
    }

    public void setAgentCode(String agentCode) {
        this.agentCode = agentCode;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }
}
