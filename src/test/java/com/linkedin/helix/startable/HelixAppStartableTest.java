/*
 * Runs HelixAppStartable against an in-process ZooKeeper server and checks the nodes, sensor
 * values and ports it leaves behind. The static address and client are shared by every test, and
 * the tests keep apart by using the separate clusters SOLO and DIST. Each start goes through
 * startWithCluster, which runs start() on a second thread and creates the cluster and an instance
 * through the app's admin web app, expecting start() to wait until both exist.
 */
package com.linkedin.helix.startable;

import static org.junit.Assert.*;

import com.linkedin.healthcheck.pub.spring.SensorRegistry;
import com.linkedin.helix.manager.zk.ZkClient;

import java.io.StringReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Properties;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HelixAppStartableTest
{
  /**
   * A class rule, so the folder exists before startZooKeeper runs and is deleted after the last
   * test.
   */
  @ClassRule
  public static TemporaryFolder _folder = new TemporaryFolder();
  static String _zkAddress;
  static ZkClient _zk;

  @BeforeClass
  public static void startZooKeeper() throws Exception
  {
    // Port 0 lets the OS pick a free port, which is then read back into _zkAddress; 60 caps client
    // connections.
    ServerCnxnFactory server = ServerCnxnFactory.createFactory(new InetSocketAddress("localhost", 0), 60);
    server.startup(new ZooKeeperServer(_folder.getRoot(), _folder.getRoot(), 2000));
    _zkAddress = "localhost:" + server.getLocalPort();
    _zk = new ZkClient(_zkAddress);
  }

  static int freePort() throws Exception
  {
    try (ServerSocket socket = new ServerSocket(0))
    {
      return socket.getLocalPort();
    }
  }

  /**
   * Retries only ConnectException, up to 100 times 100 ms apart (about 10 s), since the admin app
   * comes up on the start() thread; an HTTP error such as 404 comes back as its code, not thrown.
   */
  static int post(int port, String path) throws Exception
  {
    for (int i = 0; i < 100; i++)
    {
      try
      {
        HttpURLConnection post = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        post.setRequestMethod("POST");
        return post.getResponseCode();
      }
      catch (ConnectException e)
      {
        Thread.sleep(100);
      }
    }
    throw new ConnectException("No admin app on " + port);
  }

  // Runs start() on its own thread and sets the cluster and the instance up through the admin app.
  static void startWithCluster(HelixAppStartable app, String instance) throws Exception
  {
    Thread starting = new Thread(app::start);
    starting.start();
    String cluster = "/clusters/" + app._clusterName;
    // 404 because the cluster does not exist yet; this first call is also the one that waits for
    // the admin port to open.
    assertEquals(404, post(app._helixWebAdminPort, cluster + "/instances/" + instance));
    // Still running after the 404 shows that start() is waiting for the setup.
    assertTrue(starting.isAlive());
    assertEquals(200, post(app._helixWebAdminPort, cluster));
    assertEquals(200, post(app._helixWebAdminPort, cluster + "/instances/" + instance));
    // Gives start() up to 60 s to return once the instance exists.
    starting.join(60000);
    assertFalse(starting.isAlive());
  }

  @Test
  public void standaloneLeadsOnceClusterIsCreatedAndShutsDown() throws Exception
  {
    int adminPort = freePort();
    HelixAppStartable app = new HelixAppStartable(_zkAddress, "SOLO", "standalone", 20333, adminPort);
    startWithCluster(app, "other_1");
    String host = InetAddress.getLocalHost().getCanonicalHostName();
    // The leader node holds the canonical host name and the instance port, e.g. h1_20333.
    assertEquals(host + "_20333", _zk.readData("/SOLO/CONTROLLER/LEADER"));
    app.shutdown();
    assertFalse(_zk.exists("/SOLO/CONTROLLER/LEADER"));
    // Fails with a bind error if shutdown left the admin app listening on its port.
    new ServerSocket(adminPort).close();
  }

  @Test
  public void distributedJoinsLeadsAndExportsClusterStatus() throws Exception
  {
    Properties config = new Properties();
    config.load(new StringReader("helix.clusterName=DIST\nhelix.mode=distributed\nhelix.port=20334\n"
        + "helix.zookeeper.connectString=" + _zkAddress + "\nhelix.helixAdminPort=" + freePort()));
    SensorRegistry registry = new SensorRegistry();
    HelixAppStartable app = new HelixAppStartable(registry, config);
    String instance = InetAddress.getLocalHost().getCanonicalHostName() + "_20334";
    startWithCluster(app, instance);
    assertEquals(instance, _zk.readData("/DIST/LIVEINSTANCES/" + instance));
    assertEquals(instance, _zk.readData("/DIST/CONTROLLER/LEADER"));
    assertEquals(1, registry.readSensor("ClusterStatus:cluster=DIST").get("LiveInstanceCount"));
    // isInstanceSetup reads through app._zkClient, set here to the test's client.
    app._zkClient = _zk;
    _zk.delete("/DIST/ERRORS/" + instance);
    // With the instance's ERRORS folder gone, the instance no longer counts as set up.
    assertFalse(app.isInstanceSetup("DIST", instance));
    app.shutdown();
  }

  @Test
  public void propertiesConstructorRulesShutdownBeforeStartAndFailedStart()
  {
    Properties config = new Properties();
    config.setProperty("helix.helixAdminPort", "4456");
    assertThrows(NumberFormatException.class, () -> new HelixAppStartable(null, config));
    config.setProperty("helix.port", "20334");
    HelixAppStartable app = new HelixAppStartable(null, config);
    assertEquals(-1, app._helixZkPropertyTransferPort);
    // Shutdown before any start must not throw, and a start after shutdown must be refused.
    app.shutdown();
    assertThrows(IllegalStateException.class, app::start);
  }
}
