import java.nio.channels.ServerSocketChannel;
import java.util.Arrays;

/** Stand-in for a Windows host: makes this JVM report a Windows os.name, then runs the main class named first. */
public class WindowsHost {

    public static void main(String[] args) throws Exception {
        actAsWindows();
        Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
    }

    /** The JDK picks its process and socket code by the real name first; only then does the name change. */
    public static void actAsWindows() throws Exception {
        new ProcessBuilder("true").start().waitFor();
        ServerSocketChannel.open().close();
        // Only os.name changes; the separators keep this host's values, unlike on Windows.
        System.setProperty("os.name", "Windows 10");
    }
}
