/*
 * Holds the current proxy settings and turns them into a fragment of proxyAuth* endpoint URI
 * parameters. The settings sit in one shared field that setProxy swaps under a write lock, while
 * getProxyString and getProxy read it under the read lock. getProxyString returns an empty string
 * when no proxy is set or it is inactive. Otherwise it joins the parameters with '&' and uses
 * getHostScheme to split the proxy URL into host and scheme.
 */
package ru.synovik.svd.transport.protocol.service.impl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.stereotype.Component;

@Component
public class ProxyConfigContainer {

    /**
     * A fair-free reentrant read-write lock: many readers may build strings at once, but setProxy
     * blocks them while the reference is replaced.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    private Proxy proxy;

    public String getProxyString() {
        try {
            lock.readLock().lock();
            if (proxy == null || !proxy.isActive()) {
                return "";
            }
            StringBuilder config = new StringBuilder();
            if (proxy != null && proxy.isActive()) {
                AbstractMap.SimpleEntry<String, String> hostScheme = getHostScheme();
                config.append("&proxyAuthPassword=").append(encode(proxy.getPassword()));
                config.append("&proxyAuthMethod=").append(proxy.getAuthType());
                config.append("&proxyAuthScheme=").append(hostScheme.getValue());
                // Only the NTLM scheme gets a separate proxyAuthDomain parameter; Basic sends the
                // login unchanged as the username.
                if (proxy.getAuthType().equals(Proxy.AuthType.NTLM)) {
                    config.append("&proxyAuthHost=").append(hostScheme.getKey());
                    config.append("&proxyAuthPort=").append(proxy.getPort());
                    if (proxy.getLogin().contains("\\")) {
                        String[] domainUser = proxy.getLogin().split("\\\\");
                        config.append("&proxyAuthDomain=").append(encode(domainUser[0]));
                        config.append("&proxyAuthUsername=").append(encode(domainUser[1]));
                    } else {
                        // The domain parameter is still written, with an empty value, when the
                        // login has no backslash.
                        config.append("&proxyAuthDomain=");
                        config.append("&proxyAuthUsername=").append(encode(proxy.getLogin()));
                    }
                } else {
                    config.append("&proxyAuthUsername=").append(encode(proxy.getLogin()));
                    config.append("&proxyAuthHost=").append(hostScheme.getKey());
                    config.append("&proxyAuthPort=").append(proxy.getPort());
                }
                // Every parameter was appended with a leading '&', so dropping the first character
                // gives "proxyAuthPassword=RAW(...)&proxyAuthMethod=...".
                return config.substring(1);
            }
            return config.toString();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Значение параметра URI эндпоинта как есть: логин и пароль могут содержать '&', '=', '+' или '%'
     */
    private static String encode(String value) {
        return "RAW(" + value + ")";
    }

    public Proxy getProxy() {
        lock.readLock().lock();
        Proxy result = proxy;
        lock.readLock().unlock();
        return result;
    }

    private void appendProxyUrl(String proxyUrl, StringBuilder config) {
        AbstractMap.SimpleEntry<String, String> hostScheme = getHostScheme();
        config.append("&proxyAuthHost=").append(hostScheme.getKey());
        config.append("&proxyAuthScheme=").append(hostScheme.getValue());
    }

    public AbstractMap.SimpleEntry<String, String> getHostScheme() {
        String host;
        String scheme;
        try {
            URL url = new URL(proxy.getUrl());
            host = url.getHost();
            scheme = url.getProtocol();
        } catch (MalformedURLException e) {
            host = proxy.getUrl();
            scheme = "http";
        }
        return new AbstractMap.SimpleEntry<>(host, scheme);
    }


    public void setProxy(Proxy proxy) {
        lock.writeLock().lock();
        this.proxy = proxy;
        lock.writeLock().unlock();
    }

    /**
     * Lombok generates getters, setters, equals and both constructors; the boolean field is read
     * through isActive.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Proxy {
        private boolean active;
        private String url;
        private Integer port;
        private String login;
        private String password;
        private AuthType authType;

        public enum AuthType {Basic, NTLM}
    }
}
