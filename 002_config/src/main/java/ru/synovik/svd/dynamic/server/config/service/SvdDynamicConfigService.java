/*
 * Holds the server configuration in an atomic reference. At startup it loads the configuration
 * from a URL, and if that fails it falls back to the XML file at configPath. Each update either
 * installs the first configuration or copies the new one onto the existing object, then writes the
 * result back to configPath so a later failed start can read it. Callers pick an operator's first
 * available data or push server and count failures on a server. After failures they reset the try
 * counters and sleep for the configured number of seconds.
 */
package ru.synovik.svd.dynamic.server.config.service;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PostConstruct;

import lombok.Data;

import org.modelmapper.ModelMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

import ru.synovik.svd.dynamic.server.config.dto.SvdConfig;
import ru.synovik.svd.dynamic.server.config.dto.SvdServer;
import ru.synovik.svd.dynamic.server.config.exception.SvdDynamicServerException;

@Component
@Data
public class SvdDynamicConfigService {
    private static final Logger log = LoggerFactory.getLogger(SvdDynamicConfigService.class);
    /**
     * Stays null until the first updateConfig call; after that, updates change the same SvdConfig
     * object in place, so callers that already hold it see the new values.
     */
    private volatile AtomicReference<SvdConfig> svdConfig = new AtomicReference<>();
    private XmlMapper xmlMapper = new XmlMapper();
    @Value("${svd.dynamic-config.url}")
    private String dynamicConfigUrl;
    @Value("${svd.dynamic-config.tmp-conf:./data/svd_config.xml}")
    private String configPath;
    private final SvdSleeper sleeper;
    private final ModelMapper modelMapper = new ModelMapper();
    private final ApplicationEventPublisher publisher;

    public SvdDynamicConfigService(SvdSleeper sleeper, ApplicationEventPublisher publisher) {
        this.sleeper = sleeper;
        this.publisher = publisher;
    }

    @PostConstruct
    public void initDefault() {
        XmlMapper xmlMapper = new XmlMapper();
        try {
            // Загрузка конфигурации из URL
            updateConfig(xmlMapper.readValue(new URL(dynamicConfigUrl).openStream(), SvdConfig.class));
            log.debug("Загружены настройки по-умолчанию: " + getSvdConfig().get());
        } catch (Throwable e) {
            log.error("Не получилось загрузить конфигурацию при старте");
            // Загрузка конфигурации из файла
            File config = Paths.get(configPath).toFile();
            if (config.exists()) {
                try {
                    updateConfig(xmlMapper.readValue(config, SvdConfig.class));
                } catch (IOException e1) {
                    log.error("Не удалось загрузить сохраненную конфигурацию");
                }
            } else {
                log.error("Последний сохраненная конфигурация не найдена");
            }
        }
    }

    public void updateConfig(SvdConfig newSvdConfig) {
        // On the first call there is no object to map onto, so the incoming config is stored as it
        // is.
        if (svdConfig.get() == null) {
            svdConfig.set(newSvdConfig);
        } else {
            svdConfig.updateAndGet(svdConfig -> {
                // ModelMapper copies the new config's properties onto the current object, which is
                // returned so the reference keeps pointing at the same instance.
                modelMapper.map(newSvdConfig, svdConfig);
                return svdConfig;
            });
        }
        log.info("Конфигурация обновлена успешно");
        try {

            // Parents are resolved from the absolute path, so a relative default such as
            // ./data/svd_config.xml still gets its data directory created before the write.
            Paths.get(configPath).toAbsolutePath().toFile().getParentFile().mkdirs();

            // A failed save is only logged; the in-memory config has already changed, so the next
            // successful update is the next chance to persist it.
            xmlMapper.writeValue(Paths.get(configPath).toFile(), svdConfig.get());
        } catch (IOException e) {
            log.error("Не удалось сохранить конфигурацию: " + e.getMessage());
        }
    }

    public Optional<SvdServer> getCurrentDataServer(SvdConfig.Operator operator) {
        // List order acts as priority: the first server whose isAvailable is true wins, and an
        // empty Optional means none qualifies.
        return operator.getDataServerList().stream().filter(SvdServer::isAvailable).findFirst();
    }

    public Optional<SvdServer> getCurrentDataServer(String operatorId) {
        return getOperator(operatorId).getDataServerList().stream().filter(SvdServer::isAvailable).findFirst();
    }

    public Optional<SvdServer> getCurrentPushServer(SvdConfig.Operator operator) {
        return operator.getPushServerList().stream().filter(SvdServer::isAvailable).findFirst();
    }

    public Optional<SvdServer> getCurrentPushServer(String operatorId) {
        return getOperator(operatorId).getPushServerList().stream().filter(SvdServer::isAvailable).findFirst();
    }

    /**
     * Returns the server's try count after incrementing it, so callers can compare it with their
     * own limit.
     */
    public Integer failedServer(SvdServer svdServer) {
        return svdServer.incrementTryCount();
    }

    public void recoverDataServer(String operatorId) throws InterruptedException {
        if(svdConfig.get() == null) {
            throw new SvdDynamicServerException("SvdConfig is null");
        }
        SvdConfig.Operator operator = getOperator(operatorId);
        // Gives each data server a fresh counter at zero, which clears the tries counted by
        // failedServer.
        operator.getDataServerList().forEach(svdServer -> svdServer.setCurrentTry(new AtomicInteger(0)));
        // Sleep settings are in seconds; for example, a dataServerSleep of 30 becomes 30000 ms
        // passed to the sleeper.
        sleeper.sleep(operator.getDataServerSleep() * 1000);
    }

    public void recoverPushServer(String operatorId) throws InterruptedException {
        if(svdConfig.get() == null) {
            throw new SvdDynamicServerException("SvdConfig is null");
        }
        SvdConfig.Operator operator = getOperator(operatorId);
        operator.getPushServerList().forEach(svdServer -> svdServer.setCurrentTry(new AtomicInteger(0)));
        sleeper.sleep(operator.getPushServerSleep() * 1000);
    }

    public void retryDelay(SvdServer svdServer) throws InterruptedException {
        // Converts the server's retryDelay from seconds to milliseconds, so a delay of 5 waits
        // 5000 ms.
        sleeper.sleep(svdServer.getRetryDelay() * 1000);
    }

    public SvdConfig.Program getProgramByName(String name) {
        if(svdConfig.get() == null) {
            throw new SvdDynamicServerException("SvdConfig is null");
        }
        // Matches on the exact name and takes the first hit if there are duplicates; no match
        // throws instead of returning null.
        return svdConfig.get().getProgramList()
                .stream()
                .filter(program -> program.getName().equals(name))
                .findFirst()
                .orElseThrow(() -> new SvdDynamicServerException("Program info not found by " + name));
    }

    /**
     * Shared by the operator-id overloads and both recovery methods; an unknown id throws rather
     * than yielding an empty server list.
     */
    private SvdConfig.Operator getOperator(String operatorId) {
        if(svdConfig.get() == null) {
            throw new SvdDynamicServerException("SvdConfig is null");
        }
        return svdConfig.get().getOperatorList()
                .stream()
                .filter(operator -> operator.getId().equals(operatorId))
                .findFirst()
                .orElseThrow(() -> new SvdDynamicServerException("Operator not found by " + operatorId));
    }
}
