/*
 * Spring condition that lets a bean load only when AWT reports that the running platform supports
 * a system tray.
 */
package ru.synovik.svd.client.web.main.condition;

import java.awt.SystemTray;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class TrayCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        // In a headless environment this returns false, so any bean guarded by it is skipped.
        return SystemTray.isSupported();
    }
}
