// Stand-in for the cluster manager's connection: it takes the controller leadership when it is
// free, else stays standby; it runs no rebalancing and no state transitions.
package com.linkedin.helix;

import com.linkedin.helix.manager.zk.ZkClient;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.I0Itec.zkclient.exception.ZkNodeExistsException;
import org.apache.log4j.Logger;

public class HelixManager
{
  private static final Logger _LOG = Logger.getLogger(HelixManager.class);

  private final String _clusterName;
  private final String _instanceName;
  private final InstanceType _type;
  private final String _zkAddress;
  private final Map<String, Object> _stateModelFactories = new ConcurrentHashMap<>();
  private ZkClient _zkClient;
  private ObjectName _statusName;

  public interface ClusterStatusMBean
  {
    int getLiveInstanceCount();
  }

  HelixManager(String clusterName, String instanceName, InstanceType type, String zkAddress)
  {
    _clusterName = clusterName;
    _instanceName = instanceName;
    _type = type;
    _zkAddress = zkAddress;
  }

  public void connect() throws Exception
  {
    _zkClient = new ZkClient(_zkAddress);
    String liveInstances = PropertyPathConfig.getPath(PropertyType.LIVEINSTANCES, _clusterName);
    if (_type == InstanceType.CONTROLLER_PARTICIPANT)
    {
      _zkClient.createEphemeral(PropertyPathConfig.getPath(PropertyType.LIVEINSTANCES, _clusterName, _instanceName),
                                _instanceName);
    }
    String leader = getHelixDataAccessor().keyBuilder().controllerLeader().getPath();
    try
    {
      _zkClient.createEphemeral(leader, _instanceName);
    }
    catch (ZkNodeExistsException e)
    {
      _LOG.info(_instanceName + " is standby; the leader of " + _clusterName + " is "
          + _zkClient.readData(leader, true));
      return;
    }
    ZkClient zkClient = _zkClient;
    ClusterStatusMBean status = () -> zkClient.countChildren(liveInstances);
    _statusName = new ObjectName("ClusterStatus", "cluster", _clusterName);
    ManagementFactory.getPlatformMBeanServer()
                     .registerMBean(new StandardMBean(status, ClusterStatusMBean.class), _statusName);
    _LOG.info(_instanceName + " is the controller leader of " + _clusterName);
  }

  public boolean isConnected()
  {
    // True from the start of connect until disconnect, even if the session is lost; Helix's
    // ZooKeeper-based manager instead reports whether the ZooKeeper connection is currently
    // connected.
    return _zkClient != null;
  }

  public void disconnect() throws Exception
  {
    if (_statusName != null)
    {
      ManagementFactory.getPlatformMBeanServer().unregisterMBean(_statusName);
      _statusName = null;
    }
    _zkClient.close();
    _zkClient = null;
  }

  // This stand-in is its own state machine engine.
  public HelixManager getStateMachineEngine()
  {
    return this;
  }

  public void registerStateModelFactory(String stateModelName, Object factory)
  {
    _stateModelFactories.put(stateModelName, factory);
  }

  public HelixDataAccessor getHelixDataAccessor()
  {
    return new HelixDataAccessor(_clusterName, _zkClient);
  }
}
