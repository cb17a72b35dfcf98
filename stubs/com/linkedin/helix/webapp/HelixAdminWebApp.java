// Stand-in for the cluster manager's admin web app, on the JDK's HTTP server.
package com.linkedin.helix.webapp;

import com.linkedin.helix.ConfigScope;
import com.linkedin.helix.PropertyPathConfig;
import com.linkedin.helix.PropertyType;
import com.linkedin.helix.manager.zk.ZKUtil;
import com.linkedin.helix.manager.zk.ZkClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class HelixAdminWebApp
{
  private static final String PARTICIPANT = ConfigScope.ConfigScopeProperty.PARTICIPANT.toString();

  private final String _zkAddress;
  private final int _port;
  private ZkClient _zkClient;
  private HttpServer _server;

  public HelixAdminWebApp(String zkAddress, int port)
  {
    _zkAddress = zkAddress;
    _port = port;
  }

  public void start() throws IOException
  {
    _zkClient = new ZkClient(_zkAddress);
    _server = HttpServer.create(new InetSocketAddress(_port), 0);
    _server.createContext("/clusters", this::handle);
    _server.start();
  }

  public void stop()
  {
    _server.stop(0);
    _zkClient.close();
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    String[] parts = exchange.getRequestURI().getPath().split("/");
    boolean post = exchange.getRequestMethod().equals("POST");
    String body = "";
    int code = 200;
    if (!post && parts.length == 2)
    {
      for (String cluster : _zkClient.getChildren("/"))
      {
        body += ZKUtil.isClusterSetup(cluster, _zkClient) ? cluster + "\n" : "";
      }
    }
    else if (post && parts.length == 3)
    {
      for (PropertyType type : PropertyType.values())
      {
        _zkClient.createPersistent(PropertyPathConfig.getPath(type, parts[2]), true);
      }
      _zkClient.createPersistent(PropertyPathConfig.getPath(PropertyType.CONFIGS, parts[2], PARTICIPANT), true);
    }
    else if (post && parts.length == 5 && parts[3].equals("instances") && ZKUtil.isClusterSetup(parts[2], _zkClient))
    {
      _zkClient.createPersistent(PropertyPathConfig.getPath(PropertyType.CONFIGS, parts[2], PARTICIPANT, parts[4]), true);
      for (PropertyType type : new PropertyType[] { PropertyType.MESSAGES, PropertyType.CURRENTSTATES,
          PropertyType.STATUSUPDATES, PropertyType.ERRORS })
      {
        _zkClient.createPersistent(PropertyPathConfig.getPath(type, parts[2], parts[4]), true);
      }
    }
    else
    {
      code = 404;
      body = "Not found (is the cluster set up?)\n";
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(code, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
