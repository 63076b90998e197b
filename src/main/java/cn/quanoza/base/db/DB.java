/*
 * Builds and runs a one-row SQL INSERT from any JavaBean. Every property that has both a getter
 * and a setter becomes a column, named by turning camelCase into snake_case, and the class's
 * simple name becomes the table. The data source must be injected through the setter before insert
 * is called, because the JdbcTemplate is created there.
 */
package cn.quanoza.base.db;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.sql.DataSource;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * 按实体写表：类名和属性名转为下划线形式的表名和列名
 */
@Component
public class DB
{
    /**
     * Stays null until setDataSource runs, so insert on an instance built without injection fails
     * when it reaches update.
     */
    private JdbcTemplate jdbcTemplate;

    @Inject
    public void setDataSource( DataSource dataSource )
    {
        this.jdbcTemplate = new JdbcTemplate( dataSource );
    }

    public void insert( Object entity )
    {
        BeanWrapper bean = new BeanWrapperImpl( entity );
        List<String> columns = new ArrayList<String>();
        List<Object> values = new ArrayList<Object>();
        for ( PropertyDescriptor property : bean.getPropertyDescriptors() )
        {
            // Read-only properties such as class (getClass has no setter) are skipped, so they
            // never become columns.
            if ( property.getReadMethod() != null && property.getWriteMethod() != null )
            {
                columns.add( toSnakeCase( property.getName() ) );
                // Null values are kept and bound as SQL NULL, so the column list never depends on
                // which properties are set.
                values.add( bean.getPropertyValue( property.getName() ) );
            }
        }
        // Columns and values are filled in the same loop, so each ? lines up with its column;
        // SystemLog gives INSERT INTO system_log with seven columns and seven placeholders.
        String sql = "INSERT INTO " + toSnakeCase( entity.getClass().getSimpleName() ) + " ("
            + String.join( ", ", columns ) + ") VALUES (" + String.join( ", ", Collections.nCopies( columns.size(), "?" ) )
            + ")";
        jdbcTemplate.update( sql, values.toArray() );
    }

    private static String toSnakeCase( String name )
    {
        // An underscore goes only between a lowercase letter or digit and the uppercase letter
        // after it, then everything is lowercased: sessionId gives session_id and SystemLog gives
        // system_log, while a run of capitals stays joined, so URLPath gives urlpath.
        return name.replaceAll( "([a-z0-9])([A-Z])", "$1_$2" ).toLowerCase();
    }
}
