/*
 * Plain holder for one call-log row, filled by CallLogDb and shown by CallLogAdapter.
 */
package com.zalmerel.dialer.calllog;

public final class CallEntry
{
    public int type = 0;
    public String name;
    public String number;
    public long date = 0;
    long rowId = 0;
    public long contactId;
    
    public long duration = 0; 
    public long startTime = 0;
    public long connectedAt = 0;

}
