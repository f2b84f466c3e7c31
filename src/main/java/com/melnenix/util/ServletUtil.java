package com.melnenix.util;

import com.melnenix.ltpa.registry.XXReader;
import com.ibm.websphere.security.CustomRegistryException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.rmi.RemoteException;

/**
 * Client of the suite's user registry servlet, at the url set from the registry's properties.
 */
public class ServletUtil
{
    private static String userRegistryUrl = null;

    public static void setUserRegistryUrl(String url)
    {
        userRegistryUrl = url;
    }

    /**
     * GETs the url followed by the request parameters and reads the XXWriter answer.
     * An error answer becomes a CustomRegistryException, a communication failure a RemoteException.
     */
    public static Object callUserRegistryServlet(String requestParametersString)
        throws CustomRegistryException, RemoteException
    {
        HttpURLConnection conn = null;
        try
        {
            conn = (HttpURLConnection)new URL(userRegistryUrl + requestParametersString).openConnection();
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            Object ret = new XXReader().fromXML(conn.getInputStream());
            if (ret instanceof Error) throw new CustomRegistryException(ret.toString());
            return ret;
        }
        catch (IOException e)
        {
            throw new RemoteException(ServletUtil.class.getSimpleName() + " communication error", e);
        }
        finally
        {
            if (conn != null) conn.disconnect();
        }
    }
}
