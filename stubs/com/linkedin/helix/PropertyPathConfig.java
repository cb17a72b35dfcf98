// Stand-in for the cluster manager's ZooKeeper layout.
package com.linkedin.helix;

public class PropertyPathConfig
{
  public static String getPath(PropertyType type, String clusterName, String... keys)
  {
    StringBuilder path = new StringBuilder("/").append(clusterName).append('/').append(type);
    for (String key : keys)
    {
      path.append('/').append(key);
    }
    return path.toString();
  }
}
