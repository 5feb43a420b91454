/*
 * Turns a device-list JSON document into BscDev objects, each carrying the check items of all its
 * templates, and writes one device's items into the bsccheckitemresult table.
 * ParseBscDevListFromJson parses the text and calls ParseFromJson for each device, which calls
 * BscCheckItem.ParseFromJson for each item. GenSQLIndb takes DBUtils.opmutex and runs GenSQLIndb2,
 * which batches the inserts on the shared DBUtils.conn inside one transaction.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class BscDev
{
    public String ip;
    public String hostname;
    public String mac;
    public String error;

    /**
     * Stays null unless templateList is non-empty, and can still end up empty when no template has
     * a non-empty checkItemList.
     */
    public List<BscCheckItem> bscCheckItemList = null;

    /**
     * Flattens templateList[*].checkItemList[*] into one list in document order, so each item
     * records its template only through its own template field. Example: two templates holding 3
     * and 2 items give a list of 5.
     */
    public static BscDev ParseFromJson(JSONObject devjson)
    {
        BscDev dev = new BscDev();
        dev.ip = (String)Utils.JsonObjectGet(devjson,"ip","");
        dev.hostname = (String)Utils.JsonObjectGet(devjson,"hostname","");
        dev.mac = (String)Utils.JsonObjectGet(devjson,"mac","");
        dev.error = (String)Utils.JsonObjectGet(devjson,"error","");

        JSONArray bscTemplateArray = (JSONArray)devjson.get("templateList");
        if ( bscTemplateArray!=null && bscTemplateArray.size() > 0 )
        {
            dev.bscCheckItemList = new ArrayList<>();
            for (int i = 0; i < bscTemplateArray.size(); i++)
            {
                JSONObject templateobj = (JSONObject) bscTemplateArray.get(i);
                JSONArray checkitemArray = (JSONArray) templateobj.get("checkItemList");
                if (checkitemArray != null && checkitemArray.size() > 0)
                {
                    for (int j = 0; j < checkitemArray.size(); j++)
                    {
                        JSONObject itemjson = (JSONObject) checkitemArray.get(j);
                        BscCheckItem item = BscCheckItem.ParseFromJson(itemjson);
                        dev.bscCheckItemList.add(item);
                    }
                }
            }
        }
        return dev;
    }

    //解析设备列表JSON，只保留含检查项的设备
    public static List<BscDev> ParseBscDevListFromJson(String devjsondata)
    {
        // Never returns null. Null or empty text, malformed JSON and a missing or empty devList
        // all yield an empty list. Example: of three devices, one without templateList, two are
        // returned.
        List<BscDev> devlist = new ArrayList<>();
        if ( devjsondata == null )
            return  devlist;
        if (devjsondata.length()==0)
            return  devlist;

        JSONParser parser = new JSONParser();
        try
        {
            // A top-level value that is not an object, or a devList that is not an array, throws
            // ClassCastException, which propagates because only ParseException is caught.
            JSONObject resultobj = (JSONObject) parser.parse(devjsondata);
            JSONArray bscDevArray = (JSONArray) resultobj.get("devList");
            if (bscDevArray == null || bscDevArray.size() == 0)
                return devlist;
            for (int i = 0; i < bscDevArray.size(); i++)
            {
                JSONObject devjson = (JSONObject) bscDevArray.get(i);
                BscDev dev = BscDev.ParseFromJson(devjson);

                if (dev.bscCheckItemList != null && dev.bscCheckItemList.size() != 0)
                {
                    devlist.add(dev);
                }
            }
        }
        catch (ParseException e1)
        {
            e1.printStackTrace();
        }
        return devlist;
    }

    /**
     * Returns true after a commit, or when the list is null or empty, and false when no open
     * connection is available or any SQL step fails. It reads, and may replace, the shared
     * DBUtils.conn without taking DBUtils.opmutex, so callers go through GenSQLIndb.
     */
    public boolean GenSQLIndb2(long taskid,int assetgroupid, int assetid,List<BscCheckItem> checkItemList)
    {
        if ( checkItemList == null || checkItemList.size() == 0 )
            return true;
        Connection tmpconn = DBUtils.conn;
        try
        {
            if (tmpconn == null || tmpconn.isClosed())
            {
                DBUtils.Init();
                tmpconn = DBUtils.conn;
            }
            if (tmpconn == null || tmpconn.isClosed())
            {
                return false;
            }
        }
        catch (SQLException e)
        {
            String info = e.getMessage();
            LogFunc.loginfo("GenSQLIndb2 open conn failed2 " + info);
            return false;
        }

        // The 19 placeholders follow this column order, and the ps.setXxx indexes below must stay
        // aligned with it; for example, index 2 is assetid and index 3 is assetgroupid.
        String sql = "insert into bsccheckitemresult " +
                "(taskid, assetid, assetgroupid, jobid, jobdevip, template, family," +
                " itemid, itemcode, itemgroup, itemresult, rulesresult, scriptsresult," +
                " severity, weight, scantime,name,groupname,strategyid) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        PreparedStatement ps = null;
        try {
            if (tmpconn == null || tmpconn.isClosed()) {
                return false;
            }
            // Turning autocommit off makes the whole batch commit or roll back together. It is
            // turned back on afterwards because other DBUtils callers share this connection and
            // run plain statements on it.
            tmpconn.setAutoCommit(false);
            ps = tmpconn.prepareStatement(sql);
            for (BscCheckItem item : checkItemList)
            {
                // The first three values come from the arguments, so every row in the batch gets
                // the same taskid, assetid and assetgroupid.
                ps.setLong(1,  taskid);
                ps.setLong(2,  assetid);
                ps.setLong(3,  assetgroupid);
                ps.setLong(4, item.getJobId());
                ps.setString(5,  item.getJobDevIp());
                ps.setString(6,  item.getTemplate());
                ps.setString(7,  item.getFamily());
                ps.setLong(8, item.getItemId());
                ps.setString(9,  item.getItemCode());
                ps.setLong(10,  item.getItemGroup());
                ps.setLong(11, item.getItemResult());
                ps.setString(12,  item.getRulesResult());
                ps.setString(13,  item.getScriptsResult());
                ps.setLong(14, item.getSeverity());
                ps.setDouble(15, item.getWeight());
                ps.setLong(16, item.getScanTime());
                ps.setString(17, item.getName());
                ps.setString(18, item.getGroupname());
                ps.setLong(19, item.getStrategyid());
                ps.addBatch();
            }
            ps.executeBatch();
            tmpconn.commit();
            tmpconn.setAutoCommit(true);
            ps.close();
        } catch (SQLException e)
        {
            e.printStackTrace();

            // 插入失败时回滚，并恢复自动提交
            try {
                if (!tmpconn.isClosed()) {
                    tmpconn.rollback();
                    System.out.println("插入失败，回滚！");
                    tmpconn.setAutoCommit(true);
                }
                if (ps != null)
                    ps.close();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }

            return false;
        }
        return true;
    }

    /**
     * Holds DBUtils.opmutex, the same lock the DBUtils query methods take, so no other statement
     * runs on the shared connection during the transaction. Autocommit is then forced back on in
     * case GenSQLIndb2 left before restoring it. An exception during that reset is ignored, and
     * the insert result is still returned.
     */
    public boolean GenSQLIndb(long taskid,int assetgroupid, int assetid,List<BscCheckItem> checkItemList)
    {
        boolean result = false;
        synchronized (DBUtils.opmutex)
        {
            result = GenSQLIndb2(taskid, assetgroupid, assetid, checkItemList);
            try
            {
                if (DBUtils.conn != null && !DBUtils.conn.isClosed())
                {
                    DBUtils.conn.setAutoCommit(true);
                }
            }
            catch (SQLException e)
            {
            }
        }
        return result;
    }
}
