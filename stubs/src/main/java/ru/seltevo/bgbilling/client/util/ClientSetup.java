// Stand-in for the host client's settings: a user config kept in a properties file
// (system property client.config, default ~/.client_setup.properties).
package ru.seltevo.bgbilling.client.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class ClientSetup
{
    private static ClientSetup instance;
    private UserConfig userConfig = new UserConfig();
    private File file = new File(System.getProperty("client.config",
        System.getProperty("user.home") + File.separator + ".client_setup.properties"));

    public static synchronized ClientSetup getInstance()
    {
        if (instance == null)
        {
            instance = new ClientSetup();
            if (instance.file.exists())
            {
                try (InputStream in = new FileInputStream(instance.file))
                {
                    instance.userConfig.load(in);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        return instance;
    }

    public UserConfig getUserConfig()
    {
        return userConfig;
    }

    public void saveUserConfig()
    {
        try (OutputStream out = new FileOutputStream(file))
        {
            userConfig.store(out, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static class UserConfig extends Properties
    {
        public String get(String key, String def)
        {
            return getProperty(key, def);
        }

        public int getInt(String key, int def)
        {
            try
            {
                return Integer.parseInt(getProperty(key));
            }
            catch (Exception e)
            {
                return def;
            }
        }

        public void set(String key, String value)
        {
            setProperty(key, value);
        }
    }
}
