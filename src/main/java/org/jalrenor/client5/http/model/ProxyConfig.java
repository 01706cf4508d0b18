package org.jalrenor.client5.http.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

@Setter
@Getter
public class ProxyConfig {

    private String host;
    private int port;
    private String username;
    private String password;
    private String ntHost;
    private String domain;
    private String redirectedToHosts;

    /**
     * @return The string describing of the hosts list, to which we will redirect the traffic via the proxy.
     */
    @Nullable
    public String getRedirectedToHosts() {
        return this.redirectedToHosts;
    }

    /**
     * @return The array of the hosts list, to which we will redirect the traffic via the proxy.
     */
    @Nullable
    @JsonIgnore
    public String[] getRedirectedToHostsList() {
        // Splits on newline, comma, semicolon or space, with runs of separators treated as one.
        // For example, "a.com, b.com;c.com" gives [a.com, b.com, c.com]. A null value gives null.
        return StringUtils.split(this.redirectedToHosts, "\n,; ");
    }

    /**
     * @param redirectedToHosts The string describing of the hosts list, to which we will redirect the traffic via the proxy.
     */
    public void setRedirectedToHosts(@Nullable String redirectedToHosts) {
        // Trims surrounding whitespace; null stays null.
        this.redirectedToHosts = StringUtils.trim(redirectedToHosts);
    }
}
