/*
 * Drives AssetTag through Spring's mock servlet, request, response and page context, and checks
 * that it writes the path with the request's context path in front.
 */
package cn.quanoza.base.web.taglib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

public class AssetTagTest
{
    @Test
    public void writesThePathUnderTheContextPath() throws Exception
    {
        MockServletContext servletContext = new MockServletContext();
        MockHttpServletRequest request = new MockHttpServletRequest( servletContext );
        // The /demo context path is the prefix the tag has to add.
        request.setContextPath( "/demo" );
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockPageContext pageContext = new MockPageContext( servletContext, request, response );
        AssetTag tag = new AssetTag();
        tag.setJspContext( pageContext );
        tag.setPath( "/css/site.css" );

        tag.doTag();
        // The flush pushes whatever the JSP writer still holds into the response before its
        // content is read.
        pageContext.getOut().flush();

        // The expected output is the bare joined path, so AssetTag's createTag writes finalPath
        // with no markup around it.
        assertEquals( "/demo/css/site.css", response.getContentAsString() );
    }
}
