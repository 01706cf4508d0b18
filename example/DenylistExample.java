import com.google.common.cache.CacheBuilder;
import com.jalrenor.sysconf.SysConfig;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.jalrenor.client5.http.DenylistHttpBuilder;
import org.jalrenor.client5.http.exception.DenylistHostException;

/**
 * Builds a denylist client from the system.properties in the home given first, then GETs each URL
 * that follows and prints its status, or the DenylistHostException of a denylisted host.
 */
public class DenylistExample {
    public static void main(String[] args) throws Exception {
        SysConfig sysConfig = new SysConfig.Builder().withHome(args[0]).build();
        try (CloseableHttpClient client = new DenylistHttpBuilder<>(sysConfig, CacheBuilder.newBuilder().build()).build()) {
            for (int i = 1; i < args.length; i++) {
                try {
                    int status = client.execute(new HttpGet(args[i]), response -> response.getCode());
                    System.out.println(args[i] + " -> " + status);
                } catch (DenylistHostException e) {
                    System.out.println(args[i] + " -> " + e);
                }
            }
        }
    }
}
