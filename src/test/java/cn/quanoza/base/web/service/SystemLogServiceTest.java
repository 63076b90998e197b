/*
 * Runs SystemLogService.log against the database that ExampleApp configures. Each test logs one
 * mock request under a unique action name, then reads the matching system_log row back with plain
 * JDBC to check how each column was filled.
 */
package cn.quanoza.base.web.service;

import static org.junit.Assert.assertEquals;

import cn.quanoza.example.ExampleApp;

import java.util.Collections;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.Cookie;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith( SpringRunner.class )
@ContextConfiguration( classes = ExampleApp.class )
public class SystemLogServiceTest
{
    @Inject
    private SystemLogService systemLogService;

    @Inject
    private DataSource dataSource;

    /**
     * queryForMap throws unless exactly one row matches, which is why every test needs an action
     * name that no earlier run used.
     */
    private Map<String, Object> savedRow( String action )
    {
        return new JdbcTemplate( dataSource ).queryForMap( "SELECT * FROM system_log WHERE action = ?", action );
    }

    @Test
    public void logWritesTheRequestAsOneRow()
    {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRemoteAddr( "10.1.2.3" );
        request.setCookies( new Cookie( "JSESSIONID", "s42" ), new Cookie( "cid", "spring" ), new Cookie( "a", "b" ) );
        // The nanoTime suffix keeps the action unique across runs, because these tests never
        // delete their rows.
        String action = "view-" + System.nanoTime();

        systemLogService.log( request, 7L, action, Collections.<String, Object>singletonMap( "page", 3 ) );

        Map<String, Object> row = savedRow( action );
        // Together these checks show the mapping: session_id and campaign_id come from the
        // JSESSIONID and cid cookies, cookie holds all cookies joined with "; " in request order,
        // and data is the map as JSON.
        assertEquals( 7L, row.get( "user_id" ) );
        assertEquals( "10.1.2.3", row.get( "ip" ) );
        assertEquals( "s42", row.get( "session_id" ) );
        assertEquals( "spring", row.get( "campaign_id" ) );
        assertEquals( "JSESSIONID=s42; cid=spring; a=b", row.get( "cookie" ) );
        assertEquals( "{\"page\":3}", row.get( "data" ) );
    }

    @Test
    public void logFillsDefaultsAndCutsALongCookieHeader()
    {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setCookies( new Cookie( "big", StringUtils.repeat( "x", 3000 ) ) );
        String action = "anonymous-" + System.nanoTime();

        // A null user and null data exercise the defaults.
        systemLogService.log( request, null, action, null );

        Map<String, Object> row = savedRow( action );
        // With no user the row gets -1, and null data is stored as an empty JSON object.
        assertEquals( -1L, row.get( "user_id" ) );
        assertEquals( "{}", row.get( "data" ) );
        // The header big= plus 3000 x's is 3004 characters, and it is expected to be cut to 2048.
        assertEquals( 2048, ( (String) row.get( "cookie" ) ).length() );
    }
}
