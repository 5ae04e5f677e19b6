// Stand-in for the update server: an FTP server on 127.0.0.1 serving a folder (with plugins/,
// plugins_beta/, plugins_alpha/ in it), handing on to Apache FtpServer.
// Run: UpdateFtpStandIn <port> <folder> <user> <password>
package stubs;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import java.io.Closeable;
import java.io.File;

public class UpdateFtpStandIn implements Closeable {

    private final FtpServer server;
    private final Listener listener;

    public UpdateFtpStandIn(int port, File folder, String user, String password) throws FtpException {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        listenerFactory.setPort(port);
        listener = listenerFactory.createListener();
        factory.addListener("default", listener);
        BaseUser account = new BaseUser();
        account.setName(user);
        account.setPassword(password);
        account.setHomeDirectory(folder.getAbsolutePath());
        factory.getUserManager().save(account);
        server = factory.createServer();
        server.start();
    }

    /** the port it listens on (the one asked for, or a free one for 0) */
    public int getPort() {
        return listener.getPort();
    }

    @Override
    public void close() {
        server.stop();
    }

    public static void main(String[] args) throws FtpException {
        UpdateFtpStandIn ftp = new UpdateFtpStandIn(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
        System.out.println("update FTP stand-in on 127.0.0.1:" + ftp.getPort() + " serving " + args[1]);
    }
}
