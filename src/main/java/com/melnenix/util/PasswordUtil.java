package com.melnenix.util;

import java.security.MessageDigest;

public class PasswordUtil
{
    /**
     * The digest, named by passwordSource, of the uuid followed by the password (UTF-8), as
     * lowercase hex. An unknown algorithm gives null, which matches no stored hash.
     */
    public static String getHashedPassword(String passwordSource, String password, String uuid)
    {
        try
        {
            String algorithm = (passwordSource == null || passwordSource.length() == 0) ? "SHA-256" : passwordSource;
            byte[] digest = MessageDigest.getInstance(algorithm).digest((uuid + password).getBytes(UserRegistryLogger.UTF8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
