/*
 * Reads and writes single keys of a Java properties file whose path is fixed at construction. Each
 * call loads the whole file from disk, so outside edits are seen at once. getConfigItem returns
 * null when the file cannot be read or the key is absent.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class ConfigFile
{
    /**
     * Cleared before and after each call, so no values carry over between calls.
     */
    private Properties m_props = new Properties();
    private String PFILE = "";
    public ConfigFile(String configfile)
    {
        PFILE =configfile;
    }

    public  String getConfigItem(String skey)
    {
        m_props.clear();
        FileInputStream configIS = null;
        try
        {
            configIS = new FileInputStream(getFile());
            m_props.load(configIS);
            configIS.close();
        }
        catch (Exception e)
        {
            System.err.println("GetConfigItem load error!"+e.getLocalizedMessage());
            return null;
        }
        finally
        {
            try
            {
                configIS.close();
            }
            catch (Exception e2)
            {
                e2.printStackTrace();
            }
        }
        String sValue = m_props.getProperty(skey);
        m_props.clear();
        return sValue;
    }

    private File getFile()
    {
        return new File(PFILE);
    }

    /**
     * Rewrites the whole file with Properties.store, which drops the original comments and key
     * order. If the file cannot be read first, nothing is written.
     */
    public void SetConfigItem(String skey,String svalue)
    {
        m_props.clear();
        try (FileInputStream fis = new FileInputStream(getFile()))
        {
            m_props.load(fis);
        }
        catch (Exception e)
        {
            System.err.println("SetConfigItem load error!"+e.getLocalizedMessage());
            return ;
        }
        m_props.setProperty(skey,svalue);
        try (FileOutputStream fos = new FileOutputStream(getFile()))
        {
            m_props.store(fos, null);
        }
        catch (Exception e)
        {
            System.err.println("SetConfigItem setProperty error!"+e.getLocalizedMessage());
            return ;
        }
        m_props.clear();
    }

}
