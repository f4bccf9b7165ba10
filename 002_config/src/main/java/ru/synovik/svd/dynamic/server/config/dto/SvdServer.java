/*
 * Holds one server entry mapped from an XML Server element, with Lombok generating accessors,
 * equals and toString. Callers raise the attempt counter through incrementTryCount and ask
 * isAvailable, which compares it with tryCount.
 */
package ru.synovik.svd.dynamic.server.config.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.concurrent.atomic.AtomicInteger;

import lombok.Data;

@Data
@JacksonXmlRootElement(localName = "Server")
@JsonIgnoreProperties(ignoreUnknown = true)
public class SvdServer {
    // Приоритет сервера
    @JacksonXmlProperty(localName = "Priority")
    private Integer priority;
    // Имя сервера
    @JacksonXmlProperty(localName = "Name")
    private String name;
    // URL сервера
    @JacksonXmlProperty(localName = "URL")
    private String url;
    // Количество повторных попыток соединения
    @JacksonXmlProperty(localName = "TryCount")
    private Integer tryCount;
    // Задержка перед повторной попыткой соединения
    @JacksonXmlProperty(localName = "RetryDelay")
    private Integer retryDelay;
    // Время ожидания соединения
    @JacksonXmlProperty(localName = "ConnectionTimeout")
    private Integer connectionTimeout;
    // Время ожидания данных
    @JacksonXmlProperty(localName = "SocketTimeout")
    private Integer socketTimeout;
    // Время пингования
    @JacksonXmlProperty(localName = "PingTimeout")
    private Integer pingTimeout;

    /**
     * Attempts counted so far, starting at zero and kept out of the XML mapping; the atomic type
     * keeps concurrent increments from being lost.
     */
    @JsonIgnore
    private volatile AtomicInteger currentTry = new AtomicInteger(0);

    @JsonIgnore
    public boolean isAvailable() {
        // True while attempts do not exceed tryCount: with tryCount 3 it holds through the third
        // increment and turns false after the fourth; a null tryCount fails on unboxing.
        return this.tryCount >= this.currentTry.get();
    }

    public Integer incrementTryCount() {
        return this.currentTry.incrementAndGet();
    }
}
