/*
 * Holds one host group's settings and its connection pools: an id, write and read connection
 * limits, writer, backup-writer and reader strings, and a load-balance group name. Write and read
 * connections each have a free list and a used list, plus a count of how many were created.
 * Nothing here checks the counts against the limits or keeps them in step with the lists.
 */
package databaseconnector;

import java.util.ArrayList;
import java.util.List;

public class HostgroupDTO {
    private int groupID;
    private int maxWriteConnections;
    private int maxReadConnections;
    private int totalCreatedWriteConnections;
    private int totalCreatedReadConnections;
    private String primaryWriter;
    private String backupWriter;
    private String readers;
    private String loadBalanceConnectionGroup;

    /**
     * These lists are public and are changed directly rather than through methods; ArrayList is
     * not synchronized, so use from several threads needs outside locking.
     */
    public List<DBConnection> freeWriteConnectionList = null;
    public List<DBConnection> usedWriteConnectionList = null;

    public List<DBConnection> freeReadConnectionList = null;
    public List<DBConnection> usedReadConnectionList = null;




    /**
     * Swaps the null initializers for empty lists, so a new instance always has non-null pools;
     * the id, limits and host strings stay 0 or null until their setters run.
     */
    public HostgroupDTO()
    {
        totalCreatedWriteConnections = 0;
        totalCreatedReadConnections = 0;
        freeWriteConnectionList = new ArrayList<DBConnection>();
        usedWriteConnectionList =  new ArrayList<DBConnection>();
        freeReadConnectionList =  new ArrayList<DBConnection>();
        usedReadConnectionList = new ArrayList<DBConnection>();
    }

    public int getGroupID() {
        return groupID;
    }

    public void setGroupID(int groupID) {
        this.groupID = groupID;
    }

    public int getMaxReadConnections() {
        return maxReadConnections;
    }

    public void setMaxReadConnections(int maxReadConnections) {
        this.maxReadConnections = maxReadConnections;
    }

    public int getMaxWriteConnections() {
        return maxWriteConnections;
    }

    public void setMaxWriteConnections(int maxWriteConnections) {
        this.maxWriteConnections = maxWriteConnections;
    }

    public int getTotalCreatedWriteConnections() {
        return totalCreatedWriteConnections;
    }

    /**
     * Replaces the count outright, with no check against maxWriteConnections or the size of either
     * write list.
     */
    public void setTotalCreatedWriteConnections(int totalCreatedWriteConnections) {
        this.totalCreatedWriteConnections = totalCreatedWriteConnections;
    }

    public int getTotalCreatedReadConnections() {
        return totalCreatedReadConnections;
    }

    public void setTotalCreatedReadConnections(int totalCreatedReadConnections) {
        this.totalCreatedReadConnections = totalCreatedReadConnections;
    }

    public String getPrimaryWriter() {
        return primaryWriter;
    }

    public void setPrimaryWriter(String primaryWriter) {
        this.primaryWriter = primaryWriter;
    }

    public String getBackupWriter() {
        return backupWriter;
    }

    public void setBackupWriter(String backupWriter) {
        this.backupWriter = backupWriter;
    }

    public String getReaders() {
        return readers;
    }

    /**
     * Stored as one string exactly as given; nothing in this class splits or checks it.
     */
    public void setReaders(String readers) {
        this.readers = readers;
    }

    public String getLoadBalanceConnectionGroup() {
        return loadBalanceConnectionGroup;
    }

    public void setLoadBalanceConnectionGroup(String loadBalanceConnectionGroup) {
        this.loadBalanceConnectionGroup = loadBalanceConnectionGroup;
    }


}
