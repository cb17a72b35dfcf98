/*
 * Runs a Helix cluster controller as a startable service. start() creates JMX adaptors for the
 * sensor registry and launches the admin web app. It then polls ZooKeeper until the cluster exists
 * (standalone mode) or this host's participant instance exists (distributed mode), and finally
 * connects a HelixManager as controller. The instance name is the canonical local host name joined
 * to the helix port with an underscore; start, canStartController and startHelixController each
 * compute it the same way. shutdown() undoes what start() created and logs, rather than throws,
 * any failure, including calls made before start().
 */
package com.linkedin.helix.startable;

import com.linkedin.espresso.common.sensor.JmxIngraphAdaptor;
import com.linkedin.healthcheck.pub.spring.SensorRegistry;
import com.linkedin.helix.ConfigScope;
import com.linkedin.helix.HelixDataAccessor;
import com.linkedin.helix.HelixManager;
import com.linkedin.helix.HelixManagerFactory;
import com.linkedin.helix.InstanceType;
import com.linkedin.helix.PropertyKey;
import com.linkedin.helix.PropertyPathConfig;
import com.linkedin.helix.PropertyType;
import com.linkedin.helix.manager.zk.ZKUtil;
import com.linkedin.helix.manager.zk.ZkClient;
import com.linkedin.helix.model.LiveInstance;
import com.linkedin.helix.monitoring.mbeans.ClusterAlertMBeanCollection;
import com.linkedin.helix.participant.DistClusterControllerStateModelFactory;
import com.linkedin.helix.webapp.HelixAdminWebApp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.management.InstanceNotFoundException;
import javax.management.MalformedObjectNameException;

import org.apache.log4j.Logger;
import org.xeril.util.Shutdownable;
import org.xeril.util.Startable;
import org.xeril.util.TimeOutException;

public class HelixAppStartable implements Startable, Shutdownable
{
  public final String _MODULE = HelixAppStartable.class.getName();
  public final Logger _LOG = Logger.getLogger(_MODULE);

  String _zkServerAddress;
  String _clusterName;
  String _helixMode;
  int _helixPort;
  int _helixWebAdminPort;
  /**
   * -1 means no property transfer port; in the code shown the value is only written to the start
   * log.
   */
  int _helixZkPropertyTransferPort = -1;
  ZkClient _zkClient;
  JmxIngraphAdaptor _ingraphAlertAdaptor;
  JmxIngraphAdaptor _ingraphClusterStatusAdaptor;
  HelixManager _manager;
  SensorRegistry _registry;
  HelixAdminWebApp _adminApp;

  public static class Config
  {
    private String _zkConnectString;
    private String _clusterName;

    public String getZkConnectString()
    {
      return _zkConnectString;
    }

    public void setZkConnectString(String zkConnectString)
    {
      this._zkConnectString = zkConnectString;
    }

    public String getClusterName()
    {
      return _clusterName;
    }

    public void setClusterName(String clusterName)
    {
      this._clusterName = clusterName;
    }
  }

  /**
   * Used by main; _registry stays null and _helixZkPropertyTransferPort stays -1.
   */
  HelixAppStartable(String zkAddress,
                    String clusterName,
                    String helixMode,
                    int helixPort,
                    int adminPort)
  {
    _zkServerAddress = zkAddress;
    _clusterName = clusterName;
    _helixMode = helixMode;
    _helixPort = helixPort;
    _helixWebAdminPort = adminPort;
  }

  public HelixAppStartable(SensorRegistry registry, Properties config)
  {
    _zkServerAddress = config.getProperty("helix.zookeeper.connectString");
    _clusterName = config.getProperty("helix.clusterName");
    _helixMode = config.getProperty("helix.mode");
    // A missing or non-numeric port makes parseInt throw, and that exception leaves the
    // constructor, unlike the transfer port below.
    _helixPort = Integer.parseInt(config.getProperty("helix.port"));
    _helixWebAdminPort = Integer.parseInt(config.getProperty("helix.helixAdminPort"));
    try
    {
      // A missing property gives parseInt(null), which throws NumberFormatException, so the port
      // falls back to -1 with a warning.
      _helixZkPropertyTransferPort = Integer.parseInt(config.getProperty("helix.zkPropertyTransferPort"));
    }
    catch (Exception e)
    {
      _LOG.warn("No valid zkPropertyTransferPort specified", e);
      _helixZkPropertyTransferPort = -1;
    }

    _registry = registry;
  }

  @Override
  public void shutdown()
  {
    _LOG.info("HelixApp shutdown request");
    try
    {
      _LOG.info("helix manager disconnecting");
      // _manager is still null if start() never reached startHelixController; the resulting
      // exception is caught and logged below.
      if (_manager.isConnected())
      {
        _manager.disconnect();
      }
      _LOG.info("helix manager disconnected");
    }
    catch (Exception e)
    {
      _LOG.error("", e);
    }

    // Kept in its own try so that a failed disconnect does not stop the admin app from being shut
    // down.
    try
    {
      _LOG.info("helix webAdminApp stopping");
      _adminApp.stop();
      _LOG.info("helix webAdminApp stopped");
    }
    catch (Exception e)
    {
      _LOG.error("", e);
    }

    _LOG.info("HelixApp shuted down");
  }

  @Override
  public void waitForShutdown() throws InterruptedException, IllegalStateException
  {
    // Returns at once without blocking.
    _LOG.info("HelixApp waitForShutdown");
  }

  @Override
  public void start()
  {
    _LOG.info("HelixApp start request, mode: " + _helixMode + " cluster:" + _clusterName
        + " zkAddr: " + _zkServerAddress + " port: " + _helixPort + " webAdminPort : "
        + _helixWebAdminPort + " propertyTransferPort" + _helixZkPropertyTransferPort);

    try
    {
      // Adaptor failures are only logged, so startup continues without JMX reporting.
      _ingraphAlertAdaptor =
          new JmxIngraphAdaptor(ClusterAlertMBeanCollection.DOMAIN_ALERT, _registry);
      _ingraphClusterStatusAdaptor = new JmxIngraphAdaptor("ClusterStatus", _registry);
    }
    catch (InstanceNotFoundException e1)
    {
      _LOG.error("", e1);
    }
    catch (MalformedObjectNameException e1)
    {
      _LOG.error("", e1);
    }
    catch (NullPointerException e1)
    {
      _LOG.error("", e1);
    }
    catch (IOException e1)
    {
      _LOG.error("", e1);
    }

    try
    {
      // The web app starts before the readiness wait, so it is already serving while the loop
      // below polls.
      startHelixWebAdminApp();
      _zkClient = new ZkClient(_zkServerAddress);
      // loops counts polls. With a 5 s sleep and logging when loops % 12 == 0, messages go out
      // after polls 0, 12, 24, and so on: the first after 5 s, then every 60 s.
      int loops = 0;
      String instanceName =
          InetAddress.getLocalHost().getCanonicalHostName() + "_" + _helixPort;
      // Only adds text to the waiting log message.
      String withInstance =
          _helixMode.equalsIgnoreCase("distributed") ? " with " + instanceName : "";
      // poll every 5 seconds until the cluster is set up, logging about once a minute
      while (!canStartController())
      {
        Thread.sleep(5000);
        if (loops % 12 == 0)
          _LOG.info("Waiting for cluster " + _clusterName + " to be created" + withInstance);
        loops++;
      }
      // This client is only used for the readiness poll and is closed before the controller
      // connects.
      _zkClient.close();

      startHelixController();
      _LOG.info("HelixApp started");
    }
    catch (Exception e)
    {
      // Any failure, including an interrupt during sleep, closes the poll client, restores the
      // interrupt flag and is rethrown wrapped in IllegalStateException.
      _LOG.error("", e);
      if (_zkClient != null)
        _zkClient.close();
      if (e instanceof InterruptedException)
        Thread.currentThread().interrupt();
      throw new IllegalStateException(e);
    }

  }

  /**
   * Only the mode "distributed" (any case) checks this host's instance nodes; every other mode
   * value checks the cluster as a whole.
   */
  boolean canStartController() throws UnknownHostException
  {
    if (_helixMode.equalsIgnoreCase("distributed"))
    {
      String instanceName =
          InetAddress.getLocalHost().getCanonicalHostName() + "_" + _helixPort;
      return isInstanceSetup(_clusterName, instanceName);
    }
    else
    {
      return ZKUtil.isClusterSetup(_clusterName, _zkClient);
    }
  }

  /**
   * True only when the participant config and the message, current-state, status-update and error
   * paths all exist for the instance; && stops at the first missing one.
   */
  boolean isInstanceSetup(String clusterName, String instanceName)
  {
    return _zkClient.exists(PropertyPathConfig.getPath(PropertyType.CONFIGS,
                                                       clusterName,
                                                       ConfigScope.ConfigScopeProperty.PARTICIPANT.toString(),
                                                       instanceName))
               && _zkClient.exists(PropertyPathConfig.getPath(PropertyType.MESSAGES,
                                                              clusterName,
                                                              instanceName))
               && _zkClient.exists(PropertyPathConfig.getPath(PropertyType.CURRENTSTATES,
                                                              clusterName,
                                                              instanceName))
               && _zkClient.exists(PropertyPathConfig.getPath(PropertyType.STATUSUPDATES,
                                                              clusterName,
                                                              instanceName))
               && _zkClient.exists(PropertyPathConfig.getPath(PropertyType.ERRORS,
                                                              clusterName,
                                                              instanceName));
  }

  /**
   * Example: canonical host a with port 20333 gives the instance name a_20333, the same name the
   * readiness poll waited for in distributed mode.
   */
  void startHelixController() throws Exception
  {
    _LOG.info("HelixController starting");
    String host = InetAddress.getLocalHost().getCanonicalHostName();
    if (_helixMode.equalsIgnoreCase("distributed"))
    {
      _LOG.info("Starting in distributed mode");
      _LOG.info("helix host:" + host);
      _manager = HelixManagerFactory.getZKHelixManager(_clusterName,
                                                       host + "_" + _helixPort,
                                                       InstanceType.CONTROLLER_PARTICIPANT,
                                                       _zkServerAddress);

      DistClusterControllerStateModelFactory stateModelFactory =
          new DistClusterControllerStateModelFactory(_zkServerAddress);

      // Registration happens before connect(), so the controller state model factory is in place
      // when the manager joins the cluster.
      _manager.getStateMachineEngine()
              .registerStateModelFactory("LeaderStandby", stateModelFactory);

      _manager.connect();

      HelixDataAccessor accessor = _manager.getHelixDataAccessor();
      try
      {
        PropertyKey.Builder kb = accessor.keyBuilder();
        // Any failure while reading or comparing the leader is only logged as a warning; the
        // manager stays connected whether or not this instance leads.
        LiveInstance leader = accessor.getProperty(kb.controllerLeader());

        // The comparison ignores case and only affects logging.
        if (leader.getRecord().getId().equalsIgnoreCase(host + "_" + _helixPort))
        {
          _LOG.info("I am the leader for " + _clusterName);
        }
      }
      catch (Exception e)
      {
        _LOG.warn("Not become leader for " + _clusterName, e);
      }
    }
    else
    {
      _LOG.info("Starting in standardalone mode controlling " + _clusterName);
      // Any mode other than "distributed", such as "standalone", connects as a plain controller
      // with no state model registered.
      _manager =
          HelixManagerFactory.getZKHelixManager(_clusterName,
                                                host + "_" + _helixPort,
                                                InstanceType.CONTROLLER,
                                                _zkServerAddress);
      _manager.connect();

    }

    _LOG.info("HelixController started");
  }

  void startHelixWebAdminApp() throws Exception
  {
    _LOG.info("helixAdminWebApp starting");
    // The admin app receives the ZooKeeper address and its own port, separate from the helix port
    // used in the instance name.
    _adminApp = new HelixAdminWebApp(_zkServerAddress, _helixWebAdminPort);
    _adminApp.start();
    _LOG.info("helixAdminWebApp started on port " + _helixWebAdminPort);
  }

  @Override
  public void waitForShutdown(long timeout) throws InterruptedException,
      IllegalStateException,
      TimeOutException
  {
    // The timed variant ignores the timeout and returns at once.
    _LOG.info("HelixApp waitForShutdown");
  }

  public static void main(String[] args) throws InterruptedException
  {
    // Hard-coded local settings: ZooKeeper at localhost:2183, standalone mode, helix port 20333,
    // admin port 4455.
    HelixAppStartable helix =
        new HelixAppStartable("localhost:2183", "CLUSTER_ABC", "standalone", 20333, 4455);

    helix.start();
    // A thread joining itself never returns, so this keeps the process alive after start().
    Thread.currentThread().join();
  }

}
