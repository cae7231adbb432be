package org.cyrirex.ctms.fms;

import com.handau.util.db.DBTools;
import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.BeforeAll;

/**
 * Base of the web tests: the web application (src/main/webapp, web.xml, pages, classes of the build)
 * on an embedded Jetty started once per JVM on a free port, over an in-memory H2 database with the
 * schema and stubs/sample-data.sql. Each test instance has its own cookie jar, so its own session.
 */
public abstract class WebTestBase {
    /** Status, body and Location header of one answer. */
    public record Resp(int status, String body, String location) {}

    private static String base;
    private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
            .followRedirects(HttpClient.Redirect.NEVER).build();

    @BeforeAll
    static synchronized void startServer() throws Exception {
        if (base != null)
            return;
        System.setProperty("ctms.db.url", "jdbc:h2:mem:fmstest;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1");
        System.setProperty("ctms.db.data", new File("stubs/sample-data.sql").getAbsolutePath());
        Server server = new Server();
        server.setStopAtShutdown(true);
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(0);
        server.addConnector(connector);
        WebAppContext ctx = new WebAppContext("src/main/webapp", "/");
        ctx.setParentLoaderPriority(true);
        ctx.setThrowUnavailableOnStartupException(true);
        // JSP on embedded Jetty 9.4: the Jasper initializer, run by the container-initializer starter
        ctx.setAttribute("org.eclipse.jetty.containerInitializers",
                List.of(new ContainerInitializer(new JettyJasperInitializer(), null)));
        ctx.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
        ctx.addBean(new ServletContainerInitializersStarter(ctx), true);
        server.setHandler(ctx);
        server.start();
        base = "http://localhost:" + connector.getLocalPort();
    }

    /** Signs in through the sign-in stand-in. */
    protected Resp login(String userId) throws Exception {
        return get("/login?user_id=" + enc(userId));
    }

    /** GET of a path with its query (encode values with enc), redirects not followed. */
    protected Resp get(String pathAndQuery) throws Exception {
        HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(base + pathAndQuery)).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        return new Resp(r.statusCode(), r.body(), r.headers().firstValue("Location").orElse(null));
    }

    protected static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** Runs SQL on the application's database; the rows of a query (column names in lower case). */
    protected static List<Map<String, Object>> sql(String sql, Object... params) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection conn = DBTools.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            if (ps.execute())
                try (ResultSet rs = ps.getResultSet()) {
                    while (rs.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++)
                            row.put(rs.getMetaData().getColumnLabel(c).toLowerCase(), rs.getObject(c));
                        rows.add(row);
                    }
                }
        }
        return rows;
    }

    /** The HTML of the page's table id ("" when the page has none). */
    protected static String tableHtml(String body, String id) {
        int s = body.indexOf("<table id=\"" + id + "\"");
        return s < 0 ? "" : body.substring(s, body.indexOf("</table>", s));
    }

    /** The data rows of the page's table id, each with its cells joined by "|" (none when no such table). */
    protected static List<String> rows(String body, String table) {
        List<String> out = new ArrayList<>();
        for (String line : tableHtml(body, table).split("\n"))
            if (line.startsWith("<tr><td>"))
                out.add(line.substring(8, line.length() - 10).replace("</td><td>", "|"));
        return out;
    }
}
