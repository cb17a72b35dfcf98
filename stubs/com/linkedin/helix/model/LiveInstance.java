// Stand-in for the cluster manager's live instance.
package com.linkedin.helix.model;

import com.linkedin.helix.ZNRecord;

public class LiveInstance
{
  private final ZNRecord _record;

  public LiveInstance(ZNRecord record)
  {
    _record = record;
  }

  public ZNRecord getRecord()
  {
    return _record;
  }
}
