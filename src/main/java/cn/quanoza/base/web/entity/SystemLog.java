/*
 * Holds one request-log entry as a plain bean. Its class and property names are what DB.insert
 * turns into the system_log table and its columns: userId becomes user_id, sessionId becomes
 * session_id and campaignId becomes campaign_id.
 */
package cn.quanoza.base.web.entity;

/**
 * 系统日志，对应表 system_log
 */
public class SystemLog
{
    /**
     * A boxed Long so it can be null; the service test expects -1 in the row when no user is
     * passed to the log call.
     */
    private Long userId;

    private String ip;

    private String sessionId;

    private String campaignId;

    /**
     * Holds the whole cookie header text, which the service test expects to be cut to 2048
     * characters.
     */
    private String cookie;

    private String action;

    /**
     * JSON text; the service test expects {} when no data map is given.
     */
    private String data;

    public Long getUserId()
    {
        return userId;
    }

    public void setUserId( Long userId )
    {
        this.userId = userId;
    }

    public String getIp()
    {
        return ip;
    }

    public void setIp( String ip )
    {
        this.ip = ip;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public void setSessionId( String sessionId )
    {
        this.sessionId = sessionId;
    }

    public String getCampaignId()
    {
        return campaignId;
    }

    public void setCampaignId( String campaignId )
    {
        this.campaignId = campaignId;
    }

    public String getCookie()
    {
        return cookie;
    }

    public void setCookie( String cookie )
    {
        this.cookie = cookie;
    }

    public String getAction()
    {
        return action;
    }

    public void setAction( String action )
    {
        this.action = action;
    }

    public String getData()
    {
        return data;
    }

    public void setData( String data )
    {
        this.data = data;
    }
}
