// Stand-in for the cluster manager's keys: a ZooKeeper path.
package com.linkedin.helix;

public class PropertyKey
{
  private final String _path;

  PropertyKey(String path)
  {
    _path = path;
  }

  public String getPath()
  {
    return _path;
  }

  public static class Builder
  {
    private final String _clusterName;

    public Builder(String clusterName)
    {
      _clusterName = clusterName;
    }

    public PropertyKey controllerLeader()
    {
      return new PropertyKey(PropertyPathConfig.getPath(PropertyType.CONTROLLER, _clusterName, "LEADER"));
    }
  }
}
