// Stand-in for the container: starts HelixAppStartable on the properties file args[0].
package org.xeril.util;

import com.linkedin.healthcheck.pub.spring.SensorRegistry;
import com.linkedin.helix.startable.HelixAppStartable;

import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

public class StartableContainer
{
  public static void main(String[] args) throws Exception
  {
    Properties properties = new Properties();
    try (Reader reader = new FileReader(args[0]))
    {
      properties.load(reader);
    }
    HelixAppStartable app = new HelixAppStartable(new SensorRegistry(), properties);
    Runtime.getRuntime().addShutdownHook(new Thread(app::shutdown));
    app.start();
  }
}
