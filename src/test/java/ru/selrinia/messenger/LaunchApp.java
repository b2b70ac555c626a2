package ru.selrinia.messenger;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * The README's start: runs MessengerApplication and MainActivity as the launcher does and prints
 * the page the app opened and whether window.Cod1Native is attached.
 */
public class LaunchApp extends AppTestBase {

    @Test
    public void start() {
        launch();
        String url = page().getLastLoadedUrl();
        boolean cod1Native = page().getJavascriptInterface("Cod1Native") != null;
        System.out.println("Opened page: " + url);
        System.out.println("Cod1Native attached: " + cod1Native);
        assertNotNull(url);
    }
}
