/*
 * Puts an icon with a popup menu into the desktop system tray: one item opens the local web
 * interface in the default browser, the other ends the program. The constructor only stores the
 * menu and tray, and setup, run as a @PostConstruct hook, adds the items and registers the icon.
 * The port is read on each click, so setPort can run after setup.
 */
package ru.synovik.svd.client.web.main.tray;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.annotation.PostConstruct;
import javax.swing.ImageIcon;

public class TrayMenu extends TrayIcon {

    private PopupMenu popup;
    private SystemTray tray;
    private String port;

    public TrayMenu(Image image, String tooltip, PopupMenu popup, SystemTray tray) {
        super(image, tooltip);
        this.popup = popup;
        this.tray = tray;
    }

    @PostConstruct
    private void setup() throws AWTException {

        MenuItem settingsItem = new MenuItem("Настройки");
        settingsItem.addActionListener(e -> {
            if (Desktop.isDesktopSupported()) {
                try {
                    // Browser errors are only printed, and without desktop support the click does
                    // nothing.
                    Desktop.getDesktop().browse(new URI("http://localhost:" + port));
                } catch (IOException | URISyntaxException e1) {
                    e1.printStackTrace();
                }
            }
        });
        popup.add(settingsItem);

        MenuItem closeItem = new MenuItem("Выйти");
        // Ends the whole JVM with status 0.
        closeItem.addActionListener(e -> System.exit(0));
        popup.add(closeItem);

        setPopupMenu(popup);
        // Throws AWTException when the system tray is unavailable.
        tray.add(this);
    }

    public static Image createImage(String path, String description) {
        URL imageURL = TrayMenu.class.getResource(path);
        // Missing resources give null instead of an exception, so callers must check the result.
        if (imageURL == null) {
            System.err.println("Image not found. Path: " + path);
            return null;
        } else {
            return (new ImageIcon(imageURL, description)).getImage();
        }
    }

    public void setPort(String port){
        this.port = port;
    }

}
