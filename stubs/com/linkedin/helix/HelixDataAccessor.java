// Stand-in for the cluster manager's data accessor.
package com.linkedin.helix;

import com.linkedin.helix.manager.zk.ZkClient;
import com.linkedin.helix.model.LiveInstance;

public class HelixDataAccessor
{
  private final String _clusterName;
  private final ZkClient _zkClient;

  public HelixDataAccessor(String clusterName, ZkClient zkClient)
  {
    _clusterName = clusterName;
    _zkClient = zkClient;
  }

  public PropertyKey.Builder keyBuilder()
  {
    return new PropertyKey.Builder(_clusterName);
  }

  public LiveInstance getProperty(PropertyKey key)
  {
    String id = _zkClient.readData(key.getPath(), true);
    return id == null ? null : new LiveInstance(new ZNRecord(id));
  }
}
