/*
 * Defines the tray menu bean from two external properties, the icon path and the tooltip text; it
 * is active only under the Standalone, JWS or test profiles, and only when a system tray exists.
 */
package ru.synovik.svd.client.web.main.config;

import java.awt.PopupMenu;
import java.awt.SystemTray;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

import ru.synovik.svd.client.web.main.condition.TrayCondition;
import ru.synovik.svd.client.web.main.tray.TrayMenu;

@Configuration
@Profile({"Standalone", "JWS", "test"})
public class TrayConfig {

    // Both placeholders must resolve when this configuration is active, or startup fails.
    @Value(value = "${svd.tray.img-path}")
    private String IMAGE_PATH;
    @Value(value = "${svd.tray.tooltip}")
    private String TOOLTIP;

    @Bean
    @Conditional(TrayCondition.class)
    public TrayMenu trayMenu() {
        // TrayCondition guards this call because SystemTray.getSystemTray throws when no tray is
        // supported. The popup menu starts empty.
        return new TrayMenu(TrayMenu.createImage(IMAGE_PATH, TOOLTIP), TOOLTIP, new PopupMenu(), SystemTray.getSystemTray());
    }

}
