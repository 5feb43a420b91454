-- Check-item result rows, as BscDev.GenSQLIndb2 inserts them.
create table if not exists bsccheckitemresult (
    taskid        bigint,
    assetid       bigint,
    assetgroupid  bigint,
    jobid         bigint,
    jobdevip      text,
    template      text,
    family        text,
    itemid        bigint,
    itemcode      text,
    itemgroup     bigint,
    itemresult    bigint,
    rulesresult   text,
    scriptsresult text,
    severity      bigint,
    weight        double precision,
    scantime      bigint,
    name          text,
    groupname     text,
    strategyid    bigint
);
