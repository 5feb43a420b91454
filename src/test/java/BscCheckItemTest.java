/*
 * Checks that ParseSiteInfor returns the scan's site object written back as JSON text, and an
 * empty string when the site key is absent or the text fails to parse.
 */
import static org.junit.Assert.assertEquals;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

public class BscCheckItemTest
{
    @Test
    public void parseSiteInforReturnsSiteObjectAsJson()
    {
        String site = BscCheckItem.ParseSiteInfor("{\"site\":{\"name\":\"hq\",\"id\":4},\"devList\":[]}");
        JSONObject parsed = (JSONObject) JSONValue.parse(site);
        assertEquals("hq", parsed.get("name"));
        // json-simple parses whole numbers as Long, hence 4L.
        assertEquals(4L, parsed.get("id"));
        assertEquals(2, parsed.size());
    }

    @Test
    public void parseSiteInforGivesEmptyWithoutSiteOrOnBadText()
    {
        assertEquals("", BscCheckItem.ParseSiteInfor("{\"devList\":[]}"));
        assertEquals("", BscCheckItem.ParseSiteInfor("{\"site\":"));
    }
}
