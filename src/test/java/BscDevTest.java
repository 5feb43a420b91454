import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

public class BscDevTest
{
    /** One check-item object with every key the parser reads. */
    static String item(long itemId, String code, String rulesResult)
    {
        return "{\"jobId\":7,\"jobDevIp\":\"192.0.2.1\",\"template\":\"base\",\"family\":\"account\","
                + "\"itemId\":" + itemId + ",\"itemCode\":\"" + code + "\",\"itemGroup\":2,\"itemResult\":1,"
                + "\"rulesResult\":\"" + rulesResult + "\",\"scriptsResult\":\"out\",\"severity\":3,"
                + "\"weight\":1.5,\"scanTime\":1700000000,\"name\":\"n" + itemId + "\","
                + "\"groupName\":\"g\",\"strategyid\":9}";
    }

    static String template(String... items)
    {
        return "{\"checkItemList\":[" + String.join(",", items) + "]}";
    }

    @Test
    public void parsesDevicesWithItemsOfAllTemplatesInOrder()
    {
        String json = "{\"devList\":["
                + "{\"ip\":\"192.0.2.1\",\"hostname\":\"web\",\"mac\":\"aa\",\"error\":\"e\",\"templateList\":["
                + template(item(1, "A1", "r"), item(2, "A2", "r")) + "," + template(item(3, "B1", "r")) + "]},"
                + "{\"ip\":\"192.0.2.2\",\"templateList\":[]},"
                + "{\"ip\":\"192.0.2.3\",\"templateList\":[{\"checkItemList\":[]}]},"
                + "{\"templateList\":[" + template(item(4, "C1", "r")) + "]}]}";
        List<BscDev> devs = BscDev.ParseBscDevListFromJson(json);
        assertEquals(2, devs.size());

        BscDev dev = devs.get(0);
        assertEquals("192.0.2.1", dev.ip);
        assertEquals("web", dev.hostname);
        assertEquals("aa", dev.mac);
        assertEquals("e", dev.error);
        assertEquals(3, dev.bscCheckItemList.size());
        assertEquals("A1", dev.bscCheckItemList.get(0).getItemCode());
        assertEquals("A2", dev.bscCheckItemList.get(1).getItemCode());
        assertEquals("B1", dev.bscCheckItemList.get(2).getItemCode());

        BscCheckItem it = dev.bscCheckItemList.get(0);
        assertEquals(7, it.getJobId());
        assertEquals("192.0.2.1", it.getJobDevIp());
        assertEquals("base", it.getTemplate());
        assertEquals("account", it.getFamily());
        assertEquals(1, it.getItemId());
        assertEquals(2, it.getItemGroup());
        assertEquals(1, it.getItemResult());
        assertEquals("r", it.getRulesResult());
        assertEquals("out", it.getScriptsResult());
        assertEquals(3, it.getSeverity());
        assertEquals(1.5, it.getWeight(), 0);
        assertEquals(1700000000L, it.getScanTime());
        assertEquals("n1", it.getName());
        assertEquals("g", it.getGroupname());
        assertEquals(9, it.getStrategyid());

        BscDev bare = devs.get(1);
        assertEquals("", bare.ip);
        assertEquals("", bare.hostname);
        assertEquals("", bare.mac);
        assertEquals("", bare.error);
    }

    @Test
    public void noInputOrNoDevListGivesEmptyList()
    {
        assertTrue(BscDev.ParseBscDevListFromJson(null).isEmpty());
        assertTrue(BscDev.ParseBscDevListFromJson("").isEmpty());
        assertTrue(BscDev.ParseBscDevListFromJson("{\"site\":{}}").isEmpty());
    }

    private static List<BscCheckItem> items(String... templates)
    {
        String json = "{\"devList\":[{\"ip\":\"192.0.2.1\",\"templateList\":[" + String.join(",", templates) + "]}]}";
        return BscDev.ParseBscDevListFromJson(json).get(0).bscCheckItemList;
    }

    private static List<Hashtable<String, Object>> rows(long taskid)
    {
        return DBUtils.ExeSQLQuery("select * from bsccheckitemresult where taskid = " + taskid + " order by itemid");
    }

    @Test
    public void genSQLIndbStoresOneRowPerItem()
    {
        long taskid = System.nanoTime();
        assertTrue(new BscDev().GenSQLIndb(taskid, 20, 30, items(template(item(1, "A1", "r"), item(2, "A2", "r")))));

        List<Hashtable<String, Object>> rows = rows(taskid);
        assertEquals(2, rows.size());
        Hashtable<String, Object> row = rows.get(0);
        assertEquals(30L, row.get("assetid"));
        assertEquals(20L, row.get("assetgroupid"));
        assertEquals(7L, row.get("jobid"));
        assertEquals("192.0.2.1", row.get("jobdevip"));
        assertEquals("base", row.get("template"));
        assertEquals("account", row.get("family"));
        assertEquals(1L, row.get("itemid"));
        assertEquals("A1", row.get("itemcode"));
        assertEquals(2L, row.get("itemgroup"));
        assertEquals(1L, row.get("itemresult"));
        assertEquals("r", row.get("rulesresult"));
        assertEquals("out", row.get("scriptsresult"));
        assertEquals(3L, row.get("severity"));
        assertEquals(1.5, row.get("weight"));
        assertEquals(1700000000L, row.get("scantime"));
        assertEquals("n1", row.get("name"));
        assertEquals("g", row.get("groupname"));
        assertEquals(9L, row.get("strategyid"));
        assertEquals("A2", rows.get(1).get("itemcode"));
    }

    @Test
    public void genSQLIndbWithEmptyListReturnsTrue()
    {
        assertTrue(new BscDev().GenSQLIndb(1, 2, 3, new ArrayList<>()));
    }

    @Test
    public void genSQLIndbStoresNoneOfARefusedBatch() throws Exception
    {
        long taskid = System.nanoTime();
        List<BscCheckItem> list = items(template(item(1, "A1", "ok"), item(2, "A2", "bad\\u0000")));
        assertFalse(new BscDev().GenSQLIndb(taskid, 20, 30, list));
        assertTrue(DBUtils.conn.getAutoCommit());
        assertEquals(0, rows(taskid).size());
    }
}
