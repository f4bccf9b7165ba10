/*
 * Starts the Spring Boot client after a single-instance check: a file lock decides whether another
 * copy is running, and the context is then built with headless mode matching the real graphics
 * environment.
 */
package ru.synovik.svd.client.web.main.main;

import java.awt.GraphicsEnvironment;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Import;

import ru.synovik.svd.client.web.main.config.SvdClientWebConfig;
import ru.synovik.svd.client.web.main.tray.FileLocker;

@SpringBootApplication
@Import(SvdClientWebConfig.class)
public class SvdClientWebApplication {

	public static void main(String[] args) {
		FileLocker fileLocker = new FileLocker();

		// Exit if another instance already holds the lock
		if (Thread.currentThread().getName().equals("main")) {
			if (fileLocker.isAppActive()) {
				System.out.println("Приложение уже запущено");
				// Status 0 makes a duplicate launch end as a normal exit.
				System.exit(0);
			}
		}

		SpringApplicationBuilder builder = new SpringApplicationBuilder(SvdClientWebApplication.class);
		// Spring Boot forces headless mode by default, which would disable AWT and make
		// TrayCondition false on a desktop.
		builder.headless(GraphicsEnvironment.isHeadless());
		builder.run(args);
	}

}
