// Stand-in for the suite's user-registry servlet: answers the registry actions over the product's database
// through an SSMUserRegistry, in XXWriter's format, on 127.0.0.1.
package host;

import com.ibm.websphere.security.PasswordCheckFailedException;
import com.ibm.websphere.security.Result;
import com.melnenix.ltpa.registry.SSMUserRegistry;
import com.melnenix.ltpa.registry.XXWriter;
import com.melnenix.util.DBUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;

public class UserRegistryServlet implements HttpHandler
{
    private final SSMUserRegistry registry = new SSMUserRegistry();
    private final XXWriter writer = new XXWriter();

    /** UserRegistryServlet PORT PROPERTIES: serves http://127.0.0.1:PORT/userRegistry */
    public static void main(String[] args) throws Exception
    {
        int port = Integer.parseInt(args[0]);
        Properties props = WebSphereHost.load(args[1]);
        props.setProperty("userRegistryUrl", "http://127.0.0.1:" + port + "/userRegistry");
        UserRegistryServlet servlet = new UserRegistryServlet();
        servlet.registry.initialize(props);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/userRegistry", servlet);
        server.setExecutor(Executors.newFixedThreadPool(4)); // a lockout calls back into the servlet
        server.start();
        System.out.println("user registry servlet on " + props.getProperty("userRegistryUrl"));
    }

    /** ?action=NAME&param=...: the parameters after the action are the method's arguments, in order. */
    public void handle(HttpExchange exchange) throws IOException
    {
        List<String> values = new ArrayList<String>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&"))
            values.add(URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
        String action = values.remove(0);
        String answer;
        try
        {
            Object ret = "lockoutUser".equals(action) ? lockoutUser(values.get(0)) : WebSphereHost.invoke(registry, action, values);
            answer = "checkPassword".equals(action) ? writer.toXML("OK") : toXML(ret);
        }
        catch (InvocationTargetException e)
        {
            Throwable cause = e.getCause();
            answer = cause instanceof PasswordCheckFailedException ? writer.toXML(cause.getMessage()) : error(cause);
        }
        catch (Exception e)
        {
            answer = error(e);
        }
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    private String toXML(Object ret)
    {
        if (ret instanceof Result) return writer.toXML((Result)ret);
        if (ret instanceof List) return writer.toXML((List<String>)ret);
        if (ret instanceof Boolean) return writer.toXML((Boolean)ret);
        return writer.toXML(String.valueOf(ret));
    }

    private static String error(Throwable e)
    {
        return "<error>" + XXWriter.escape(String.valueOf(e.getMessage())) + "</error>";
    }

    private static String lockoutUser(String username) throws Exception
    {
        try (Connection conn = DBUtil.getConnection();
             PreparedStatement stmt = conn.prepareStatement("UPDATE application_user SET user_status = ? WHERE UPPER(username) = UPPER(?)"))
        {
            stmt.setString(1, "Suspended");
            stmt.setString(2, username);
            int count = stmt.executeUpdate();
            conn.commit();
            return String.valueOf(count);
        }
    }
}
