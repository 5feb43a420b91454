/*
 * Keeps one JDBC connection in static state and runs SQL through it under the shared lock opmutex.
 * Init opens the connection from database.properties and retries until it succeeds; Close drops it
 * and resets the cached pid and connect time. ExeSQLNoQuery and ExeSQLQuery first close a
 * connection older than 600 seconds, then call their unlocked counterparts, which reconnect on
 * demand and close the connection on error so the next call starts fresh. isExistIdleInTransaction
 * finds this connection's PostgreSQL backend process in /proc and ends it when its command line
 * shows idle in transaction.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class DBUtils
{
    /**
     * Null after Close until Init runs again; BscDev also uses it directly.
     */
    public static Connection conn = null;

    /**
     * Cached backend pid of conn, where 0 means unknown. Init and Close reset it because a new
     * connection gets a new backend.
     */
    public  static  int pgdbpid = 0;

    /**
     * Epoch seconds when conn was opened, set only by Init. A connection is therefore recycled 600
     * seconds after opening however busy it is, and 0 disables that age check.
     */
    public  static  Long lastdbtime = 0L;

    /**
     * Lock guarding conn; the public Exe methods, getDBPid, isExistIdleInTransaction and
     * BscDev.GenSQLIndb all synchronize on it.
     */
    public static Object opmutex = "mutex";

    public DBUtils()
    {
    }

    public static boolean Init()
    {
        try
        {
            if ( conn !=null && conn.isClosed()==false)
                return true;
        }
        catch (SQLException e)
        {

        }
        pgdbpid = 0;

        // URL and credentials are read once, before the retry loop, so editing database.properties
        // during retries has no effect until the next Init call.
        ConfigFile config = new ConfigFile(Utils.GetJarPath() + File.separator + "database.properties")  ;
        String url = config.getConfigItem("Url");
        String username = config.getConfigItem("UserName");
        String password = config.getConfigItem("Password");
        int failcount = 0;
        // Each attempt sleeps 1 s first, plus 2 s more after an SQLException, so the exit at 500
        // failures comes after at least 500 × 3 s = 25 minutes. Interruptions do not count toward
        // that limit.
        while (true)
        {
            try
            {
                Thread.sleep(1000);
                LogFunc.loginfo("连接数据库");
                conn = DriverManager.getConnection(url, username, password);

                if (!conn.isClosed())
                {
                    LogFunc.loginfo("数据库连接成功 AutoCommit=" + conn.getAutoCommit());
                    // Autocommit is forced on so plain statements commit at once;
                    // BscDev.GenSQLIndb2 turns it off only for its batch.
                    conn.setAutoCommit(true);

                    lastdbtime = System.currentTimeMillis()/1000;
                    return true;
                } else
                {
                    LogFunc.logerror("数据库连接失败");
                }
            } catch (SQLException se)
            {
                LogFunc.logerror("数据库连接异常: " + se.getMessage());
                failcount += 1;
                Utils.Sleep(2000);
            } catch (InterruptedException e)
            {
                LogFunc.logerror("数据库连接异常: " + e.getMessage());
            } finally
            {
                if (failcount >= 500)
                {
                    System.exit(0);
                    String myid = ManagementFactory.getRuntimeMXBean().getName();
                    myid = myid.split("@")[0];
                    KillProcess(Integer.parseInt(myid));
                }
            }
        }
    }

    /**
     * Also zeroes pgdbpid and lastdbtime, so the next Init starts with no cached pid and no age.
     */
    public static void Close()
    {
        LogFunc.loginfo("关闭数据库连接");
        pgdbpid = 0;
        lastdbtime = 0L;
        try
        {
            if (conn !=null && !conn.isClosed())
                conn.close();
        } catch (SQLException e)
        {
            LogFunc.logerror("关闭数据库连接失败: " + e.getMessage());
        }
        conn = null;
    }

    /**
     * Returns the affected-row count, or -1 on any failure, and any exception closes the
     * connection so the next call reconnects through Init. SQLExceptions with error code 0 are not
     * logged. Callers must hold opmutex.
     */
    private static  int ExeSQLNoQuery2(String sql)
    {
        Statement stmt = null;
        int iaffect = -1;
        try
        {
            if (conn == null || conn.isClosed())
                Init();
            stmt = conn.createStatement();
            iaffect = stmt.executeUpdate(sql);
            SQLWarning warn = stmt.getWarnings();
            if (warn != null)
            {
                String warninfo = warn.toString();
                if (warninfo != null && warninfo.length() > 0)
                {
                    LogFunc.logwarn("数据库更新告警 warninfo: " + warninfo);
                }
            }
        } catch (SQLException e)
        {
            if (e.getErrorCode() != 0)
                LogFunc.logwarn("数据库数据更新失败: " + e.getMessage() + ",sql:" + sql + "code=" + e.getErrorCode());
            Close();
        } catch (Exception e)
        {
            LogFunc.logwarn("数据库数据更新失败2: " + e.getMessage() + ",sql:" + sql);
            Close();
        } finally
        {
            if (null != stmt)
            {
                try
                {
                    stmt.close();
                    stmt = null;
                } catch (SQLException e)
                {
                    LogFunc.logerror("数据库数据更新失败3: " + e.getMessage() + ",sql:" + sql);
                } catch (Exception e)
                {
                    LogFunc.logerror("数据库数据更新失败4: " + e.getMessage() + ",sql:" + sql);
                }
            }
        }
        return iaffect;
    }

    /**
     * Example: a connection opened at 1000 s is closed by a call at 1601 s because 601 > 600, and
     * ExeSQLNoQuery2 then reconnects. lastdbtime greater than now means the clock went back, which
     * also forces a reconnect.
     */
    public static int ExeSQLNoQuery(String sql)
    {
        synchronized (opmutex)
        {
            Long nowtime = System.currentTimeMillis() / 1000;
            if ( lastdbtime > nowtime ||  (lastdbtime > 0 && (nowtime - lastdbtime) > 600))
            {
                lastdbtime = 0L;
                Close();
            }
            return ExeSQLNoQuery2(sql);
        }
    }

    // 运行SQL命令
    private static List<Hashtable<String,Object>> ExeSQLQuery2(String sql)
    {
        // Tries at most twice: an SQLException closes the connection, and the second pass
        // reconnects. If both fail, the result is an empty list. Other exceptions are not caught
        // and leave the loop.
        List<Hashtable<String,Object>> resultData = new ArrayList<Hashtable<String,Object>>();
        for(int i = 0; i< 2; i++)
        {
            Statement stmt = null;
            ResultSet rs = null;
            resultData.clear();
            try
            {
                if (conn == null || conn.isClosed())
                    Init();
                stmt = conn.createStatement();
                rs = stmt.executeQuery(sql);
                ResultSetMetaData meta = rs.getMetaData();
                int col = meta.getColumnCount();
                List<String> colname = new ArrayList<>();
                for (int j = 0; j < col; j++) {
                    // Row keys are the names from getColumnName, so when two columns share a name
                    // each row keeps only the later value.
                    colname.add(meta.getColumnName(j + 1));
                }
                while (rs.next()) {
                    boolean isnull = false;
                    // Hashtable rejects null values with NullPointerException, which is why each
                    // value is checked before put and the scan stops at the first null column.
                    Hashtable<String, Object> row = new Hashtable<>();
                    for (int j = 0; j < col; j++)
                    {
                        if (rs.getObject(j + 1) == null)
                        {
                            isnull = true;
                            LogFunc.logerror(String.format("%s is null", colname.get(j)));
                            break;
                        }
                        row.put(colname.get(j), rs.getObject(j + 1));
                    }
                    // 含空列的行不加入结果
                    if (!isnull)
                        resultData.add(row);
                    else
                        row.clear();
                }
                return resultData;
            } catch (SQLException e)
            {
                LogFunc.logerror("DBUtils exesqlquery error: " + e.getMessage() + ",sql:" + sql+"code="+e.getErrorCode());
                Close();
            } finally
            {
                if (null != rs)
                {
                    try
                    {
                        rs.close();
                        rs = null;
                    } catch (SQLException e)
                    {
                        LogFunc.logerror("DBUtils exesqlnoquery error: " + e.getMessage() + ",sql:" + sql);
                    }
                }
                if (null != stmt)
                {
                    try
                    {
                        stmt.close();
                        stmt = null;
                    } catch (SQLException e)
                    {
                        LogFunc.logerror("DBUtils exesqlnoquery error: " + e.getMessage() + ",sql:" + sql);
                    }
                }
            }
        }
        return resultData;
    }

    /**
     * Applies the same 600-second age rule as ExeSQLNoQuery before running the query.
     */
    public static List<Hashtable<String,Object>> ExeSQLQuery(String sql)
    {
        synchronized (opmutex)
        {
            Long nowtime = System.currentTimeMillis() / 1000;
            if (lastdbtime > nowtime || (lastdbtime > 0 && (nowtime - lastdbtime) > 600))
            {
                lastdbtime = 0L;
                Close();
            }
            return ExeSQLQuery2(sql);
        }
    }

    /**
     * Runs the query under opmutex and returns 0 when no row comes back. pg_backend_pid() is an
     * int4, which JDBC returns as Integer.
     */
    public  static  int getDBPid()
    {
        // RuntimeMXBean names look like pid@host, so the part before @ is this JVM's pid; it is
        // used only in the log line.
        String myid = ManagementFactory.getRuntimeMXBean().getName();
        myid = myid.split("@")[0];

        String sql = "select pg_backend_pid() as pid;";
        List<Hashtable<String, Object>> pgpiddata = null;
        synchronized (opmutex)
        {
            // Calls ExeSQLQuery2 directly, skipping the age check. Java monitors are reentrant, so
            // this does not block when isExistIdleInTransaction already holds opmutex.
            pgpiddata = DBUtils.ExeSQLQuery2(sql);
        }
        if ( pgpiddata.size() > 0 )
        {
            int pgpid = (Integer)pgpiddata.get(0).get("pid");
            LogFunc.logwarn("Mypid="+myid+" PGpid="+pgpid);
            return  pgpid;
        }
        return 0;
    }

    //若当前连接对应的PG后端进程处于idle in transaction状态，则结束该进程并关闭连接
    public  static boolean isExistIdleInTransaction()
    {
        // Holds opmutex so the check never ends a transaction that another caller has open.
        synchronized (opmutex)
        {
            //1.第一次获取PG进程号
            if ( pgdbpid==0 )
            {
                pgdbpid = getDBPid();
            }
            if ( pgdbpid == 0 )
            {
                LogFunc.loginfo("pgdbpid=0");
                return false;
            }

            //2.判断该进程是否存在
            String filepath = "/proc/"+pgdbpid+"/cmdline";
            // The /proc lookup finds the backend only when the database server runs on the same
            // Linux host; otherwise the file is missing and false is returned.
            File pidfile = new File(filepath);
            if ( !pidfile.exists() )
            {
                LogFunc.loginfo("file not exist, "+filepath);
                return false;
            }

            //3.检查该进程的cmdline是否包含postgres和idle in transaction
            FileInputStream fis;
            try
            {
                fis = new FileInputStream(filepath);
                BufferedReader buff = new BufferedReader(new InputStreamReader(fis));
                // /proc cmdline separates arguments with NUL bytes and has no newline, so readLine
                // returns the whole entry.
                String cmdline = buff.readLine();
                buff.close();
                fis.close();

                if (cmdline==null || cmdline.length()==0 )
                    return false;

                if ( !cmdline.contains("postgres") )
                    return false;
                if ( !cmdline.contains("idle in transaction") )
                    return false;

                if (pgdbpid > 0)
                {
                    // ExeSQLNoQuery2 calls Close() when the session ends, which sets pgdbpid to 0.
                    int pid = pgdbpid;
                    LogFunc.logwarn("Find idle-in-transaction PG proc pid=" + pgdbpid);
                    if ( pidfile.exists() )
                    {
                        // Asks the server to end this connection's own backend, through that same
                        // connection.
                        String sql = "select pg_terminate_backend(" + pgdbpid + ");";
                        ExeSQLNoQuery2(sql);
                    }
                    // If the /proc entry still exists after the terminate request, the process
                    // gets signal 9, using the pid saved before pgdbpid could be zeroed.
                    if ( pidfile.exists() )
                        KillProcess(pid);
                }
                // Returns true whenever the idle state was found, whether or not the process
                // actually went away.
                Close();//重置pgdbpid，下次重新获取
                return true;
            }
            catch (Exception e)
            {
                LogFunc.loginfo("isExistIdleInTransaction failed, "+e.getMessage());
            }
            return false;
        }
    }

    /**
     * Starts kill -9 through Runtime.exec without waiting for it or reading its exit status, so
     * only a failure to start the command is logged.
     */
    public static void KillProcess(int pid)
    {
        String cmd = "kill -9 " + pid;
        Runtime runtime = Runtime.getRuntime();
        try
        {
            runtime.exec(cmd);
        } catch (IOException e)
        {
            LogFunc.loginfo("KillProcess error: " + e.getMessage());
        }
    }
}
