package org.jalrenor.client5.util;

import com.google.common.cache.Cache;

import inet.ipaddr.HostName;
import inet.ipaddr.IPAddress;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.client.utils.URIBuilder;
import org.jalrenor.client5.http.exception.DenylistHostException;
import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;
import org.xbill.DNS.lookup.LookupResult;
import org.xbill.DNS.lookup.LookupSession;
import org.xbill.DNS.lookup.NoSuchDomainException;
import org.xbill.DNS.lookup.NoSuchRRSetException;

/**
 * Utility class for validating whether a given host is blocked by a denylist.
 * This class performs validation against both IP addresses and DNS records,
 * checking for blocked addresses using loopback, private ranges, and denylist configuration.
 */
@Slf4j
public class DenylistValidator {
    private static final String SHADOW_MODE_MESSAGE = "Not blocking address '{}' only reporting, due to shadow mode";
    /**
     * ANY is probed first: if it answers NOERROR, getSupportedType skips the remaining types.
     */
    private static final List<Integer> TYPES = List.of(Type.ANY, Type.A, Type.AAAA, Type.CNAME);
    private final Set<IPAddress> denyListIPs;
    private final Set<String> denyList;
    private final Cache<String, Boolean> cache;
    private final LookupSession lookupSession;
    /**
     * When true, only denylist entries that are literal addresses are turned into IP ranges.
     */
    private final boolean isShallowBlock;
    @Setter
    private boolean needBlockLoopback = false;
    @Setter
    private boolean needBlockPrivateRange = false;

    /**
     * Zero, the default, turns off the router internal port exemption.
     */
    @Setter
    private int routerInternalPort;
    /**
     * When true, blockAddress logs and returns false, and nothing is cached as blocked.
     */
    @Setter
    private boolean shadowMode = false;

    /**
     * Constructs a DenylistValidator that fully resolves IPs for validation.
     *
     * @param denyList set of denied hosts or IP ranges
     * @param cache    in-memory cache for storing positive and negative results
     */
    public DenylistValidator(@NonNull Set<String> denyList, Cache<String, Boolean> cache) {
        this(denyList, cache, false);
    }

    /**
     * Constructs a DenylistValidator with optional shallow block mode.
     *
     * @param denyList     set of denied hosts or IP ranges
     * @param cache        in-memory cache for storing positive and negative results
     * @param isShallowBlock whether only literal IP entries of the denylist are used for IP matching
     */
    public DenylistValidator(@NonNull Set<String> denyList, Cache<String, Boolean> cache, boolean isShallowBlock) {
        this.lookupSession = LookupSession.defaultBuilder().build();
        this.isShallowBlock = isShallowBlock;
        this.denyListIPs = toIPAddress(denyList);
        this.denyList = denyList;
        this.cache = cache;
    }

    /**
     * Determines whether a hostname or IP address is blocked by the denylist.
     *
     * @param hostname the target host or IP
     * @return true if the address is blocked; false otherwise
     * @throws DenylistHostException if validation fails
     */
    @SneakyThrows
    public boolean isBlocked(String hostname) {
        // The URI carries only a host, so its port is -1 and the router port exemption never
        // matches here. A URISyntaxException is rethrown unchecked.
        return isBlocked(new URIBuilder().setHost(hostname).build());
    }

    /**
     * Determines if the hostname or IP address is denylisted.
     * <p>
     * This method performs the following checks:
     * <ul>
     *   <li>If the host is a loopback or private range address (if enabled)</li>
     *   <li>If the host is in the list of explicitly denied IP ranges</li>
     *   <li>If the host is in the denylist (by hostname or A/AAAA/CNAME record)</li>
     *   <li>DNS resolution using {@link LookupSession}</li>
     * </ul>
     *
     * @param uri the {@link URI} of the target resource
     * @return {@code true} if the address is blocked; {@code false} otherwise
     * @throws DenylistHostException if the host name cannot be looked up
     */
    @SneakyThrows
    public boolean isBlocked(URI uri) {
        //URI host could be an IPV4/IPV6/Custom name
        // Only the literal host "localhost" on that exact port is exempt. This is checked
        // before the cache and is never cached.
        if (routerInternalPort!=0 && uri.getPort() == routerInternalPort && uri.getHost().equals("localhost")) {
            log.debug("Address `{}` is router internal port, skipping denylist check", uri);
            return false;
        }
        String address = uri.getHost();
        // An AtomicReference lets the DNS callback lambda write the verdict. It starts as the
        // cached value, or null on a miss.
        AtomicReference<Boolean> isBlocked = new AtomicReference<>(cache.getIfPresent(address));
        if (isBlocked.get() != null) {
            log.debug("Address `{}` found in cache with blocked status {}", address, isBlocked);
            return isBlocked.get();
        }
        HostName hostName = new HostName(address);
        // Throws for a malformed host before any DNS query is sent.
        hostName.validate();
        if (!hostName.isAddress()) {
            //Check if the address is in the denylist for naked address
            if (denyList.contains(address)) {
                return blockAddress(address);
            }
            Name lookupName = Name.fromString(address);
            List<Integer> supportedTypes = getSupportedType(address);
            for (Integer type : supportedTypes) {
                try {
                    // get() blocks until the lookup finishes, so isBlocked has been written by
                    // the callback before it is read below.
                    lookupSession.lookupAsync(lookupName, type).whenComplete((result, throwable) -> isBlocked.set(isBlockedByDnsLookup(result, address)))
                            .toCompletableFuture().get();
                    // Only a true verdict stops the loop; false moves on to the next record
                    // type.
                    if (isBlocked.get() != null && isBlocked.get()) {
                        return isBlocked.get();
                    }
                } catch (Exception e) {
                    // Lookup failures arrive wrapped, so the cause decides the outcome.
                    // NXDOMAIN becomes UnknownHostException, and a missing record set for this
                    // type moves on to the next type.
                    if (e.getCause() instanceof NoSuchDomainException) {
                        throw new UnknownHostException(address);
                    } else if (e.getCause() instanceof IllegalArgumentException) {
                        throw new DenylistHostException("BAD REQUEST");
                    } else if (e.getCause() instanceof NoSuchRRSetException) {
                        log.debug("DNS implemented another type for {}", address);
                    } else {
                        throw e;
                    }
                }
            }
        }
        IPAddress ip = hostName.getAddress();
        // Checks run in order: explicit denylist ranges, then loopback, then private range.
        // The first hit blocks.
        if (isInDenylist(ip)) {
            return blockAddress(ip.toString());
        }
        if (isLoopBack(ip)) {
            return blockAddress(ip.toString());
        }
        if (isPrivateRange(ip)) {
            return blockAddress(ip.toString());
        }
        // Only the not-blocked verdict is stored here, keyed by the address's string form.
        cache.put(ip.toString(), false);
        return false;
    }

    private boolean isInDenylist(IPAddress ip) {
        for (IPAddress ipAddress : denyListIPs) {
            if (ipAddress.contains(ip)) {
                return true;
            }
        }
        return false;
    }

    private boolean isLoopBack(IPAddress ip) {
        return needBlockLoopback && ip.isLoopback();
    }

    private boolean isPrivateRange(IPAddress ip) {
        // Applies only when enabled, and uses the IPAddress library's notion of local addresses.
        return needBlockPrivateRange && ip.isLocal();
    }

    /**
     * Returns a list of supported DNS record types for the given address using an extended resolver.
     *
     * @param address the hostname to resolve
     * @return list of supported DNS record types
     * @throws IOException if resolution fails
     */
    private List<Integer> getSupportedType(String address) throws IOException {
        return getSupportedType(address, new ExtendedResolver());
    }

    /**
     * Determines which DNS record types are supported for the given hostname
     * by sending DNS queries for ANY, A, AAAA, and CNAME types and checking for success or RCODE response.
     * <p>
     * If the response code is 0 (NOERROR), the type is considered supported. (other then ANY)
     * <p>
     * If the ANY query fails with an I/O error, it is logged and skipped.
     *
     * @param address  the hostname to check (without trailing dot)
     * @param resolver the {@link ExtendedResolver} to use for DNS queries
     * @return list of supported DNS record type integers
     * @throws IOException if a DNS query fails for a non-ANY type
     */
    List<Integer> getSupportedType(String address, ExtendedResolver resolver) throws IOException {
        List<Integer> supportedTypes = new ArrayList<>(); // Use ArrayList for dynamic list growth
        for (Integer type : TYPES) {
            // The trailing dot makes the name absolute, so the resolver's search domains are not
            // appended.
            Record query = Record.newRecord(Name.fromString(address + "."), type, DClass.IN); // DClass.IN is typical for internet queries
            try {
                // Send a DNS query and get the response
                Message response = resolver.send(Message.newQuery(query));
                // Check the RCode for our response
                // NOERROR (0) means the query was Successful.
                int rcode = response.getHeader().getRcode();
                if (type == Type.ANY) {
                    if (rcode == Rcode.NOERROR) {
                        supportedTypes.add(Type.ANY);
                        break; // No need to check other types if ANY is supported
                    }
                } else {
                    supportedTypes.add(type);
                    if (rcode != Rcode.NOERROR) {
                        break;
                    }
                }
            } catch (IOException e) {
                if (type == Type.ANY) {
                    // ANY queries are commonly dropped/refused by resolvers.
                    // Treat this as "ANY not supported" and continue with explicit types
                    // instead of failing the entire resolution.
                    log.info("DNS ANY query failed for {}, falling back to explicit record types", address);
                } else {
                    // For explicit types (A/AAAA/CNAME), an I/O failure is significant and should be surfaced.
                    throw e;
                }
            }
        }
        return supportedTypes;
    }

    /**
     * Asserts that the given URI is not denylisted, throwing an exception if it is.
     *
     * @param target the target URI to check
     * @throws DenylistHostException if the target is blocked
     */
    public void assertIsDenylisted(URI target) throws DenylistHostException {
        // Returns normally when the target is not blocked and throws when it is.
        if (isBlocked(target)) {
            log.error("Host `{}` is blocked", target);
            throw new DenylistHostException("BAD REQUEST");
        }
    }

    /**
     * The first matching record decides. A and AAAA records are compared against denylist IPs, and
     * a CNAME target is compared as text against the denylist strings.
     */
    private Boolean isBlockedByDnsLookup(LookupResult records, String address) {
        if (records.getRecords().isEmpty()) {
            log.warn("No DNS records found for address {}", address);
        } else {
            for (Record rec : records.getRecords()) {
                if (rec instanceof ARecord aRecord) {
                    log.debug("Found A record for address {}: {}", address, aRecord.getAddress());
                    if (isBlockedByARecord(aRecord.getAddress())) {
                        return blockAddress(aRecord.getAddress().getHostAddress());
                    }
                } else if (rec instanceof AAAARecord aaaaRecord) {
                    log.debug("Found AAAA record for address {}: {}", address, aaaaRecord.getAddress());
                    if (isBlockedByARecord(aaaaRecord.getAddress())) {
                        return blockAddress(aaaaRecord.getAddress().getHostAddress());
                    }
                } else if (rec instanceof CNAMERecord cnameRecord) {
                    // The final dot of the absolute name is omitted, as denylist entries are written.
                    String cnameString = cnameRecord.getTarget().toString(true);
                    log.debug("Found CNAME record for address {}: {}", address, cnameString);
                    if (denyList.contains(cnameString)) {
                        // A CNAME hit is not put in the cache.
                        return blockAddress(cnameString, false);
                    }
                }
            }
        }
        return false;
    }

    private boolean isBlockedByARecord(InetAddress recordAddress) {
        // Each resolved address is converted to an IPAddress so it can be tested against denylist
        // ranges.
        return denyListIPs.stream().anyMatch(ip -> ip.contains(new HostName(recordAddress).getAddress()));
    }

    private boolean blockAddress(String address) {
        return blockAddress(address, true);
    }

    private boolean blockAddress(String address, boolean fillCache) {
        // Shadow mode returns before the cache is touched, so nothing is stored as blocked.
        if (shadowMode) {
            log.warn(SHADOW_MODE_MESSAGE, address);
            return false;
        }
        log.debug("Blocking address {}", address);
        if (fillCache) {
            cache.put(address, true);
        }
        return true;
    }

    private Set<IPAddress> toIPAddress(Set<String> denyList) {
        if(denyList == null){
            return Collections.emptySet();
        }
        // Entries that do not parse to an address give null and are dropped. In shallow mode, only
        // entries that are addresses are kept before that step.
        return denyList.stream().map(HostName::new).filter(e -> (!isShallowBlock || e.isAddress())).map(HostName::getAddress)
                .filter(Objects::nonNull).collect(Collectors.toSet());
    }

}
