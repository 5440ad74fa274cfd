package it.jrc.emmutils;

import static org.junit.Assert.assertEquals;

import it.jrc.LocalServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTTPStreamConfigTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * HTTPStreamConfig reads its settings once, when it is loaded: it is loaded afresh here, with
     * the settings in catalina.base/conf/httpclient.properties.
     */
    @Test
    public void readsUserAgentAndProxyFromProperties() throws Exception {
        LocalServer proxy = new LocalServer(0);
        File conf = tmp.newFolder("conf");
        FileOutputStream out = new FileOutputStream(new File(conf, "httpclient.properties"));
        out.write(("UserAgent=TestAgent/1.0\nproxyHost=localhost\nproxyPort=" + proxy.port() + "\nnoproxy=127.0.0.1\n").getBytes("utf-8"));
        out.close();
        String catalinaBase = System.getProperty("catalina.base");
        // The old value is kept so the finally block can restore it, or clear it if it was unset,
        // and later tests see the usual setting.
        System.setProperty("catalina.base", tmp.getRoot().getPath());
        List<URL> urls = new ArrayList<URL>();
        // Under surefire the test class path is in its own property; the plain java.class.path is
        // the fallback.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        for (String entry : classPath.split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        // With the system loader's parent as parent, the application class path is not consulted
        // first, so HTTPStream is defined again from these URLs rather than reused.
        URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
        try {
            Class<?> stream = loader.loadClass(HTTPStream.class.getName());
            stream.getConstructor(String.class).newInstance("http://remote.invalid/page");
            stream.getConstructor(String.class).newInstance("http://127.0.0.1:" + proxy.port() + "/direct");
        } finally {
            loader.close();
            proxy.close();
            if (catalinaBase == null) {
                System.clearProperty("catalina.base");
            } else {
                System.setProperty("catalina.base", catalinaBase);
            }
        }
        // A proxied request carries the absolute URL in its request line, which is why uri holds
        // the full remote address.
        LocalServer.Request proxied = proxy.await("/page", 1, 0).get(0);
        assertEquals("http://remote.invalid/page", proxied.uri);
        assertEquals("TestAgent/1.0", proxied.headers.getFirst("User-Agent"));
        assertEquals("/direct", proxy.await("/direct", 1, 0).get(0).uri);
    }
}
