/*
 * Writes the path passed in as finalPath into the JSP output as plain text, with no surrounding
 * markup.
 */
package cn.quanoza.base.web.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

public class AssetTag extends AssetAwareTag
{
    @Override
    protected void createTag( JspWriter out, String finalPath ) throws IOException
    {
        out.write( finalPath );
    }
}
