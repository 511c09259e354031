/*
 * Prints the display name of each application context Spring passes to this bean, keeping no
 * reference to it and scheduling nothing.
 */
package com.calvaza.ch.eg.component;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class InitQuartz implements ApplicationContextAware {
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        System.out.println("InitQuartz: " + applicationContext.getDisplayName());
    }
}
