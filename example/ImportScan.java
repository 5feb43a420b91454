import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Reads a scan result file and stores each device's check items.
 * Usage: ImportScan SCANFILE TASKID ASSETGROUPID ASSETID
 */
public class ImportScan
{
    public static void main(String[] args) throws Exception
    {
        String json = Files.readString(Path.of(args[0]));
        long taskid = Long.parseLong(args[1]);
        int assetgroupid = Integer.parseInt(args[2]);
        int assetid = Integer.parseInt(args[3]);

        System.out.println("site: " + BscCheckItem.ParseSiteInfor(json));
        List<BscDev> devs = BscDev.ParseBscDevListFromJson(json);
        for (BscDev dev : devs)
        {
            boolean stored = dev.GenSQLIndb(taskid, assetgroupid, assetid, dev.bscCheckItemList);
            System.out.println(dev.ip + " items=" + dev.bscCheckItemList.size() + " stored=" + stored);
        }
        DBUtils.Close();
    }
}
