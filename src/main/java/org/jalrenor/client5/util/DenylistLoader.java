/*
 * Reads the denylist config value once, at construction, and turns its bracketed, comma-separated
 * entries into a set of host strings; a missing key gives an empty set.
 */
package org.jalrenor.client5.util;

import com.jalrenor.sysconf.SysConfig;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class DenylistLoader {
    private Set<String> denylist;

    public DenylistLoader(SysConfig config) {
        load(config);
    }

    private void load(SysConfig config) {
        Optional<String> denyListAddresses = config.get("shared.security.denylist.addresses");
        if (denyListAddresses.isPresent()) {
            String addresses = StringUtils.removeStart(denyListAddresses.get(), "[");
            addresses = StringUtils.removeEnd(addresses, "]");
            denylist = Arrays.stream(addresses.split(",")).map(String::trim).collect(Collectors.toSet());
        }
    }

    public Set<String> getDenylist() {
        if (denylist == null) {
            denylist = Set.of();
        }
        return denylist;
    }

}
