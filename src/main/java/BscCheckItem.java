/*
 * Holds one check-item result and builds it from a JSON object, plus a helper that pulls the
 * "site" object out of a raw JSON string. ParseFromJson fills every field except taskId, assetId
 * and assetGroupId, which stay 0 until a setter runs. BscDev collects lists of these items, and
 * GenSQLIndb2 reads them back through the getters, one insert row per item. The getters and
 * setters only store and return values, with no checks.
 */
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class BscCheckItem
{
    /**
     * ParseFromJson never sets this, so it stays 0; GenSQLIndb2 inserts its own taskid argument
     * instead of reading this field.
     */
    private long taskId;
    private int assetId;
    private int assetGroupId;
    /**
     * Filled from the JSON key "jobId" and exposed as getJobId/setJobId, although the field itself
     * is spelled jobid.
     */
    private long jobid;
    private String jobDevIp;
    private String template;
    private String family;
    private long itemId;
    private String itemCode;
    private long itemGroup;
    private long itemResult;

    /**
     * Both result strings are copied as-is; a JSON value of any other type here makes the String
     * cast in ParseFromJson throw ClassCastException.
     */
    private String rulesResult;
    private String scriptsResult;

    private long severity;
    private double weight;
    private long scanTime;
    private String name;
    /**
     * Filled from the key "groupName", whose spelling differs from the field's.
     */
    private String groupname;
    private long strategyid;

    /**
     * Parses jsonData and returns the "site" member serialised again with toJSONString, or "" when
     * the text is not valid JSON or has no "site" key. Example: {"site":{"id":3},"x":1} yields
     * {"id":3}. If the top-level value or "site" is not an object, a cast throws
     * ClassCastException, which this catch does not handle.
     */
    public static  String ParseSiteInfor(String jsonData)
    {
        String strAssetInfor = "";
        try
        {
            JSONParser parser = new JSONParser();

            JSONObject resultobj = (JSONObject) parser.parse(jsonData);

            if (resultobj.containsKey("site"))
            {
                JSONObject siteJson = (JSONObject) resultobj.get("site");
                strAssetInfor = siteJson.toJSONString();
            }
            return  strAssetInfor;
        }
        catch (ParseException e1)
        {
            return  strAssetInfor;
        }
    }

    public  static BscCheckItem ParseFromJson(JSONObject bscItemJson)
    {
        // A null argument returns null before any field is read.
        if ( bscItemJson == null || bscItemJson.toJSONString().length()==0)
            return null;

        BscCheckItem checkItem = new BscCheckItem();
        // json-simple yields Long for whole numbers, so each long field must be a JSON integer. A
        // missing key unboxes null and throws NullPointerException, and a decimal value throws
        // ClassCastException.
        checkItem.jobid = (long)bscItemJson.get("jobId");
        checkItem.jobDevIp = (String)bscItemJson.get("jobDevIp");
        checkItem.template = (String)bscItemJson.get("template");
        checkItem.family = (String)bscItemJson.get("family");
        checkItem.itemId = (long)bscItemJson.get("itemId");
        checkItem.itemCode = (String)bscItemJson.get("itemCode");
        checkItem.itemGroup = (long)bscItemJson.get("itemGroup");
        checkItem.itemResult = (long)bscItemJson.get("itemResult");
        checkItem.rulesResult = (String)bscItemJson.get("rulesResult");
        checkItem.scriptsResult = (String)bscItemJson.get("scriptsResult");
        checkItem.severity = (long)bscItemJson.get("severity");
        // weight must carry a decimal point in the JSON: json-simple parses 2 as a Long, so the
        // cast to double throws ClassCastException, while 2.0 arrives as a Double and works.
        checkItem.weight = (double)bscItemJson.get("weight");
        checkItem.scanTime = (long)bscItemJson.get("scanTime");
        checkItem.name = (String)bscItemJson.get("name");
        checkItem.groupname = (String)bscItemJson.get("groupName");
        checkItem.strategyid = (long)bscItemJson.get("strategyid");

        return checkItem;
    }
    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public int getAssetId() {
        return assetId;
    }

    public void setAssetId(int assetId) {
        this.assetId = assetId;
    }

    public int getAssetGroupId() {
        return assetGroupId;
    }

    public void setAssetGroupId(int assetGroupId) {
        this.assetGroupId = assetGroupId;
    }

    public long getJobId() {
        return jobid;
    }

    public void setJobId(long jobid) {
        this.jobid = jobid;
    }

    public String getJobDevIp() {
        return jobDevIp;
    }

    public void setJobDevIp(String jobDevIp) {
        this.jobDevIp = jobDevIp;
    }

    public String getTemplate() {
        return this.template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getFamily() {
        return family;
    }

    public void setFamily(String family) {
        this.family = family;
    }

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public String getRulesResult() {
        return rulesResult;
    }

    public void setRulesResult(String rulesResult) {
        this.rulesResult = rulesResult;
    }

    public String getScriptsResult() {
        return scriptsResult;
    }

    public void setScriptsResult(String scriptsResult) {
        this.scriptsResult = scriptsResult;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public long getScanTime() {
        return scanTime;
    }

    public void setScanTime(long scanTime) { this.scanTime = scanTime; }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public long getItemGroup() {
        return itemGroup;
    }

    public void setItemGroup(long itemGroup) {
        this.itemGroup = itemGroup;
    }

    public long getItemResult() {
        return itemResult;
    }

    public void setItemResult(long itemResult) {
        this.itemResult = itemResult;
    }

    public long getSeverity() {
        return severity;
    }

    public void setSeverity(long severity) {
        this.severity = severity;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroupname() {
        return groupname;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }

    public long getStrategyid() {
        return strategyid;
    }

    public void setStrategyid(long strategyid) {
        this.strategyid = strategyid;
    }
}
