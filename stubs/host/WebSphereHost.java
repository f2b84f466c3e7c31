// Stand-in for WebSphere Application Server's part: it loads a registry or an audit service provider by class
// name, initializes it with a custom properties file, and calls it as typed on standard input, one call a line.
package host;

import com.ibm.websphere.security.Result;
import com.ibm.websphere.security.UserRegistry;
import com.ibm.wsspi.security.audit.AuditServiceProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class WebSphereHost
{
    /** WebSphereHost CLASS PROPERTIES, then lines "method arg ..." */
    public static void main(String[] args) throws Exception
    {
        new File("logs").mkdirs(); // a profile's logs folder, where the registry's log goes
        Properties props = load(args[1]);
        Object target = Class.forName(args[0]).newInstance();
        if (target instanceof UserRegistry) ((UserRegistry)target).initialize(props);
        if (target instanceof AuditServiceProvider) ((AuditServiceProvider)target).init(args[0], props, new HashMap(), new HashMap());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; )
        {
            List<String> words = new ArrayList<String>(Arrays.asList(line.trim().split("\\s+")));
            String name = words.remove(0);
            if (name.isEmpty()) continue;
            try
            {
                Object ret = invoke(target, name, arguments(name, words));
                System.out.println(ret instanceof Result ? ((Result)ret).getList() + " hasMore=" + ((Result)ret).hasMore() : ret);
            }
            catch (InvocationTargetException e)
            {
                System.out.println(e.getCause().getClass().getName() + ": " + e.getCause().getMessage());
            }
            catch (Exception e)
            {
                System.out.println(e);
            }
        }
    }

    public static Properties load(String fileName) throws Exception
    {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(fileName))
        {
            props.load(in);
        }
        return props;
    }

    /** The arguments as the server hands them: a certificate chain, an audit event map, or strings. */
    private static List<?> arguments(String name, List<String> words) throws Exception
    {
        if ("mapCertificate".equals(name))
        {
            try (InputStream in = new FileInputStream(words.get(0)))
            {
                X509Certificate cert = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(in);
                return Arrays.asList((Object)new X509Certificate[] { cert });
            }
        }
        if ("sendEvent".equals(name))
        {
            HashMap<String, Object> event = new HashMap<String, Object>();
            for (String word : words)
            {
                String[] pair = word.split("=", 2);
                event.put(pair[0], "GlobalInstanceId".equals(pair[0]) ? (Object)Long.valueOf(pair[1]) : pair[1]);
            }
            event.put("CreationTime", new Date());
            return Arrays.asList(event);
        }
        return words;
    }

    /** Calls the public method of that name that takes these arguments; int parameters are parsed from strings. */
    public static Object invoke(Object target, String name, List<?> args) throws Exception
    {
        for (Method method : target.getClass().getMethods())
        {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(name) || types.length != args.size()) continue;
            Object[] values = args.toArray();
            boolean fits = true;
            for (int i = 0; i < types.length; i++)
            {
                if (types[i] == int.class) values[i] = Integer.valueOf((String)values[i]);
                else fits &= types[i].isInstance(values[i]);
            }
            if (fits) return method.invoke(target, values);
        }
        throw new NoSuchMethodException(name + " with " + args.size() + " arguments");
    }
}
