// Stand-in for the cluster manager's ZooKeeper checks.
package com.linkedin.helix.manager.zk;

import com.linkedin.helix.PropertyPathConfig;
import com.linkedin.helix.PropertyType;

public class ZKUtil
{
  /**
   * True when the cluster has the folder of every property type.
   */
  public static boolean isClusterSetup(String clusterName, ZkClient zkClient)
  {
    for (PropertyType type : PropertyType.values())
    {
      if (!zkClient.exists(PropertyPathConfig.getPath(type, clusterName)))
      {
        return false;
      }
    }
    return true;
  }
}
