package stubs.jetty;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Jetty;

/**
 * Stand-in for Jetty's start.jar (jetty-home's launcher, which Maven Central does not serve
 * here); the build packs it as OSS/jetty/start.jar of the web app controller's install tree.
 * It takes the arguments the controller gives: {@code -Dname=value} sets a system property,
 * {@code name=value} is ignored (jetty.base), and {@code --stop} stops a server. Without
 * {@code --stop} it runs the real Jetty server on {@code jetty.port}; Jetty's own shutdown
 * monitor listens on {@code STOP.PORT} for {@code STOP.KEY} and exits the JVM with 0 when told
 * to stop. With {@code --stop} it sends the key and the stop command to that port.
 */
public class JettyStart
{
    public static void main(String[] args) throws Exception
    {
        boolean stop = false;
        // Arguments of the form name=value are dropped here, whereas Jetty's start.jar takes them
        // as start properties, such as jetty.base.
        for (String arg : args)
        {
            if ("--stop".equals(arg))
            {
                stop = true;
            }
            else if (arg.startsWith("-D") && arg.indexOf('=') > 2)
            {
                System.setProperty(arg.substring(2, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            }
        }
        if (stop)
        {
            System.exit(stop() ? 0 : 1);
        }
        // A bare server with one connector and no handlers starts here, whereas start.jar builds
        // the server from the modules and XML files of jetty.base.
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setPort(Integer.getInteger("jetty.port", 8080));
        server.addConnector(connector);
        server.start();
        System.out.println("Started Jetty " + Jetty.VERSION + " on port " + connector.getLocalPort());
        server.join();
    }

    private static boolean stop()
    {
        int port = Integer.getInteger("STOP.PORT", -1);
        try (Socket socket = new Socket(System.getProperty("STOP.HOST", "127.0.0.1"), port))
        {
            OutputStream out = socket.getOutputStream();
            out.write((System.getProperty("STOP.KEY") + "\r\nstop\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            String answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            System.out.println("STOP.PORT=" + port + ": " + answer);
            return "Stopped".equals(answer);
        }
        catch (IOException | IllegalArgumentException e)
        {
            System.err.println("Unable to stop the server on STOP.PORT=" + port + ": " + e);
            return false;
        }
    }
}
