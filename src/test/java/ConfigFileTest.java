/*
 * Tests ConfigFile on property files in a JUnit temporary folder: reads follow the file's current
 * text, a set value is written back beside existing keys, and a missing file reads as null and is
 * not created by a set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigFileTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsSettingAndRereadsAfterFileChanges() throws Exception
    {
        File file = tmp.newFile("app.properties");
        Files.writeString(file.toPath(), "Url=first\n");
        ConfigFile config = new ConfigFile(file.getPath());
        assertEquals("first", config.getConfigItem("Url"));

        // Rewriting the file under the same ConfigFile shows that getConfigItem reads the file
        // again rather than keeping the first load.
        Files.writeString(file.toPath(), "Url=second\n");
        assertEquals("second", config.getConfigItem("Url"));
        assertNull(config.getConfigItem("Missing"));
    }

    @Test
    public void setWritesKeyThatNextReadReturns() throws Exception
    {
        File file = tmp.newFile("app.properties");
        Files.writeString(file.toPath(), "UserName=alice\n");
        ConfigFile config = new ConfigFile(file.getPath());
        config.SetConfigItem("Password", "secret");

        // A fresh instance reads from disk, so these checks prove the new key reached the file and
        // UserName survived the write.
        ConfigFile reread = new ConfigFile(file.getPath());
        assertEquals("secret", reread.getConfigItem("Password"));
        assertEquals("alice", reread.getConfigItem("UserName"));
    }

    @Test
    public void missingFileReadsNullAndIsNotWritten()
    {
        File file = new File(tmp.getRoot(), "absent.properties");
        ConfigFile config = new ConfigFile(file.getPath());
        assertNull(config.getConfigItem("Url"));
        config.SetConfigItem("Url", "x");
        assertFalse(file.exists());
    }
}
