/*
 * Maps service names to URLs from configuration: one key lists the names, and each name's URL is
 * read from a key built from that name.
 */
package org.jalrenor.client5.util;

import com.jalrenor.sysconf.SysConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SysConfigServicelistLoader implements ServicelistLoader {

    private static final Logger log = LoggerFactory.getLogger(SysConfigServicelistLoader.class);
    /**
     * Static, so every instance shares one map; each load adds or overwrites entries and never
     * removes any.
     */
    private static final Map<String, String> servicesWithURLs = new HashMap<>();

    /**
     * Builds its config from the detected home directory; an IllegalStateException is logged, and
     * the instance then works with whatever the map already holds.
     */
    public SysConfigServicelistLoader() {
        try {
            load(new SysConfig.Builder().withHome(SysConfig.detectAbsoluteHomeDir().getAbsolutePath()).build());
        } catch (IllegalStateException e) {
            log.warn("Failed to load the service list from the system configuration, continue without it. . Error: {}", e.getMessage());
            log.debug(e.getMessage(), e);
        }
    }

    public SysConfigServicelistLoader(SysConfig config) {
        load(config);
    }

    private static void load(SysConfig config) {
        if (config == null) return;
        Optional<String> serviceListString = config.get("shared.security.servicelist.services");
        if (serviceListString.isPresent()) {
            String services = StringUtils.removeStart(serviceListString.get(), "[");
            services = StringUtils.removeEnd(services, "]");
            // Same list format as the denylist: "[a, b]" gives names a and b; blank names are skipped.
            List<String> serviceList = Arrays.stream(services.split(",")).map(String::trim).filter(StringUtils::isNotBlank).collect(Collectors.toList());
            // Example: names x and y read shared.security.servicelist.x and
            // shared.security.servicelist.y, in list order.
            serviceList.forEach(s -> servicesWithURLs.put(s, config.getOrFail("shared.security.servicelist." + s)));
        }
    }

    @Override
    public String getUrl(String serviceName) {
        // Null when the name was never loaded.
        return servicesWithURLs.get(serviceName);
    }

    @Override
    public boolean hasService(String serviceName) {
        return servicesWithURLs.containsKey(serviceName);
    }
}
