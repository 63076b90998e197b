/*
 * Base for JSP simple tags that point at a static asset. doTag puts the request's context path in
 * front of the path attribute and passes the result to the subclass's createTag, which writes the
 * markup to the page output.
 */
package cn.quanoza.base.web.taglib;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * 静态资源标签：把应用的上下文路径加在 path 前面
 */
public abstract class AssetAwareTag extends SimpleTagSupport
{
    private String path;

    public void setPath( String path )
    {
        this.path = path;
    }

    @Override
    public void doTag() throws IOException
    {
        PageContext pageContext = (PageContext) getJspContext();
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        // No slash is added between the two parts, so path needs its own leading one: context
        // /demo with path /css/site.css gives /demo/css/site.css.
        createTag( pageContext.getOut(), request.getContextPath() + path );
    }

    protected abstract void createTag( JspWriter out, String finalPath ) throws IOException;
}
