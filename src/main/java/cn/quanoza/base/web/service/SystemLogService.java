/*
 * Records one user action per call: it fills a SystemLog from the request's remote address and
 * cookies, stores the caller's action and data as JSON, inserts the entity through the injected DB
 * and returns it.
 */
package cn.quanoza.base.web.service;

import cn.quanoza.base.db.DB;
import cn.quanoza.base.util.JsonUtil;
import cn.quanoza.base.web.entity.SystemLog;

import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;

@Service
public class SystemLogService
{

    private final static String SESSION_COOKIE_NAME = "JSESSIONID";

    private final static String CAMPAIGN_COOKIE_NAME = "cid";

    private final static int MAX_COOKIE_LENGTH = 2 * 1024;

    @Inject
    private DB db;

    public SystemLog log( HttpServletRequest request, Long userId, String action,
        Map<String, Object> data )
    {

        SystemLog log = new SystemLog();
        // Calls with no user are logged with user id -1.
        if ( null == userId )
        {
            userId = -1L;
        }
        log.setUserId( userId );
        log.setIp( request.getRemoteAddr() );
        Cookie[] cookies = request.getCookies();

        if ( cookies != null )
        {
            StringBuilder cookieHeader = new StringBuilder();
            for ( Cookie c : cookies )
            {
                // The session and campaign cookies fill their own columns, and they also stay in
                // the full cookie string built below.
                if ( SESSION_COOKIE_NAME.equals( c.getName() ) )
                {
                    log.setSessionId( c.getValue() );
                }
                else if ( CAMPAIGN_COOKIE_NAME.equals( c.getName() ) )
                {
                    log.setCampaignId( c.getValue() );
                }
                cookieHeader.append( c.getName() ).append( "=" ).append( c.getValue() ).append( "; " );
            }
            // Drops the "; " appended after the last cookie, so "a=1; b=2; " becomes "a=1; b=2".
            cookieHeader.setLength( cookieHeader.length() - 2 );
            // The stored cookie string is cut to at most 2048 characters.
            if ( cookieHeader.length() > MAX_COOKIE_LENGTH )
            {
                cookieHeader.setLength( MAX_COOKIE_LENGTH );
            }
            log.setCookie( cookieHeader.toString() );
        }
        log.setAction( action );
        if ( data == null )
        {
            // Missing data is stored as an empty JSON object.
            log.setData( "{}" );
        }
        else
        {
            log.setData( JsonUtil.dump( data ) );
        }
        db.insert( log );
        return log;
    }
}
