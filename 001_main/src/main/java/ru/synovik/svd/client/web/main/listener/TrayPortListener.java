/*
 * Passes the port the embedded web server actually bound to the tray menu once the server has
 * started.
 */
package ru.synovik.svd.client.web.main.listener;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

import ru.synovik.svd.client.web.main.tray.TrayMenu;

/**
 * Передает в меню трея порт, который получил встроенный веб-сервер
 */
@Component
public class TrayPortListener implements ApplicationListener<WebServerInitializedEvent> {

    /**
     * Held as a provider, not the menu itself, so this listener still works when no TrayMenu bean
     * exists.
     */
    private final ObjectProvider<TrayMenu> trayMenu;

    public TrayPortListener(ObjectProvider<TrayMenu> trayMenu) {
        this.trayMenu = trayMenu;
    }

    @Override
    public void onApplicationEvent(WebServerInitializedEvent event) {
        // ifAvailable skips the call when there is no menu bean; the port goes over as text, so
        // 8080 becomes "8080".
        trayMenu.ifAvailable(menu -> menu.setPort(String.valueOf(event.getWebServer().getPort())));
    }
}
