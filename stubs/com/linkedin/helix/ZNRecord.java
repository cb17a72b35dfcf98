// Stand-in for the cluster manager's record.
package com.linkedin.helix;

public class ZNRecord
{
  private final String _id;

  public ZNRecord(String id)
  {
    _id = id;
  }

  public String getId()
  {
    return _id;
  }
}
