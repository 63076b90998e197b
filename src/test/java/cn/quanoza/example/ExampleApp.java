/*
 * Configures a demo web application and can start it. Spring beans provide a PostgreSQL data
 * source and servlet-based multipart parsing, and component scanning picks up the base and example
 * packages. main runs an embedded Tomcat that serves src/test/webapp under /demo and sends the
 * upload, private and delete paths to a Spring DispatcherServlet. The service test uses this class
 * only as its Spring context and does not start Tomcat.
 */
package cn.quanoza.example;

import java.io.File;

import javax.servlet.MultipartConfigElement;
import javax.sql.DataSource;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * 示例应用：嵌入式Tomcat中的Spring MVC与JSP，数据库与OSS替身由 stubs/start 启动
 *
 */
@Configuration
@ComponentScan({ "cn.quanoza.base", "cn.quanoza.example" })
public class ExampleApp {

	@Bean
	public DataSource dataSource() {
		// DriverManagerDataSource opens a new connection on every use and keeps no pool.
		return new DriverManagerDataSource("jdbc:postgresql://localhost:5432/quanoza", "quanoza", "quanoza");
	}

	@Bean
	public MultipartResolver multipartResolver() {
		// Relies on the container's own multipart parsing, which is why main gives the dispatcher
		// a MultipartConfigElement; without it uploaded parts would not be parsed.
		return new StandardServletMultipartResolver();
	}

	public static void main(String[] args) throws Exception {
		Tomcat tomcat = new Tomcat();
		// Tomcat's work files go under the system temp folder instead of the project.
		tomcat.setBaseDir(new File(System.getProperty("java.io.tmpdir"), "quanoza-example").getPath());
		tomcat.setPort(8080);
		// getConnector creates the default connector on the port set above; without this call
		// Tomcat would start with nothing listening.
		tomcat.getConnector();
		// The relative path resolves against the working directory, so main has to be started from
		// the project root.
		Context context = tomcat.addWebapp("/demo", new File("src/test/webapp").getAbsolutePath());
		// 在class目录（非jar）中查找库的TLD
		((StandardJarScanner) context.getJarScanner()).setScanAllDirectories(true);

		AnnotationConfigWebApplicationContext spring = new AnnotationConfigWebApplicationContext();
		spring.register(ExampleApp.class);
		Wrapper dispatcher = Tomcat.addServlet(context, "dispatcher", new DispatcherServlet(spring));
		// An empty location means the container's default temp folder, and the other limits stay
		// at their defaults of unlimited.
		dispatcher.setMultipartConfigElement(new MultipartConfigElement(""));
		// Loading at startup builds the Spring context when Tomcat starts rather than on the first
		// request.
		dispatcher.setLoadOnStartup(1);
		// Only these three paths reach Spring; JSPs and static files stay with Tomcat's own
		// servlets.
		for (String path : new String[] { "/upload", "/private", "/delete" }) {
			context.addServletMappingDecoded(path, "dispatcher");
		}
		tomcat.start();
		// Keeps the main thread waiting until the server receives a shutdown command.
		tomcat.getServer().await();
	}
}
