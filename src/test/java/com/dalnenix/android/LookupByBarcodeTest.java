/*
 * Checks ShoppingListUtil.lookupByBarcode against canned JSON answers without a network. serve
 * installs, once per JVM, a URL handler that answers https requests to the lookup host with the
 * body held in a system property. stopServing clears that body after each test, so the lookup then
 * fails as if offline. Each test calls serve before its lookups, and the asserts show which fields
 * of the answer the lookup reads and which answers give null.
 */
package com.dalnenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;

public class LookupByBarcodeTest extends AppTestCase {
    private static final String HOST = "www.googleapis.com";
    /**
     * Property key for the canned answer; the same key plus ".served" marks that the factory is
     * already installed.
     */
    private static final String BODY = "lookupByBarcodeTest.body";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Serves the lookup's host over https without a network: the answer is the system property
     * BODY, and without it the connection fails. Other hosts go to the default https handler and
     * other protocols to theirs. The factory is set once per JVM; the flag and the answer live in
     * system properties, so every class loader of the test sees the same ones.
     */
    private static synchronized void serve(String body) throws IOException {
        if (body == null) {
            System.clearProperty(BODY);
        } else {
            System.setProperty(BODY, body);
        }
        // URL.setURLStreamHandlerFactory may be called only once per JVM and throws an Error on a
        // second call, so later calls only update the answer.
        if (System.getProperty(BODY + ".served") != null) {
            return;
        }
        // Built before the factory is set, so this URL keeps the platform's own https handler;
        // other URLs resolved against it as context reuse that handler.
        final URL defaultHttps = new URL("https://" + HOST + "/");
        // Returning null for every other protocol makes URL fall back to its built-in handlers for
        // them.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!HOST.equals(url.getHost())) {
                    return new URL(defaultHttps, url.toString()).openConnection();
                }
                // connect does nothing and the answer is read when getInputStream is called, so a
                // later serve changes what an already installed handler returns.
                return new URLConnection(url) {
                    @Override
                    public void connect() {
                    }

                    @Override
                    public InputStream getInputStream() throws IOException {
                        String answer = System.getProperty(BODY);
                        // Output makes the platform's client send a POST, which the search refuses.
                        if (answer == null || getDoOutput()) {
                            // With no answer set, opening the stream fails as a dead connection
                            // would.
                            throw new IOException("connection refused");
                        }
                        return new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8));
                    }
                };
            }
        });
        // Set only after the factory call succeeds, so a failed install leaves the flag unset.
        System.setProperty(BODY + ".served", "yes");
    }

    /** Later tests find the lookup failing, as without a network. */
    @After
    public void stopServing() throws IOException {
        serve(null);
    }

    /**
     * Two items: the lookup must take the first item's title and description and the first of its
     * two inventory prices, 3.5 rather than 9.
     */
    private static final String FOUND = "{\"totalItems\": 2, \"items\": [{\"product\": {\"title\": \"Green tea\",\n"
            + "\"description\": \"Loose leaf\", \"inventories\": [{\"price\": \"3.5\"}, {\"price\": \"9\"}]}},\n"
            + "{\"product\": {\"title\": \"Other\"}}]}";

    @Test
    public void lookupGivesTitleDescriptionAndFirstPrice() throws IOException {
        serve(FOUND);
        Product product = ShoppingListUtil.lookupByBarcode("5012345678900", null, context);

        assertEquals("Green tea", product.getItemName());
        assertEquals("Loose leaf", product.getDescription());
        assertEquals(3.5, product.getPrice(), 0);
    }

    @Test
    public void answerWithoutDescriptionOrInventoriesStillGivesTheRest() throws IOException {
        serve("{\"totalItems\": 1, \"items\": [{\"product\": {\"title\": \"Salt\", \"inventories\": [{\"price\": \"0.8\"}]}}]}");
        Product product = ShoppingListUtil.lookupByBarcode("1", null, context);
        assertEquals("Salt", product.getItemName());
        assertEquals(0.8, product.getPrice(), 0);

        serve("{\"totalItems\": 1, \"items\": [{\"product\": {\"title\": \"Rice\", \"description\": \"Long grain\"}}]}");
        product = ShoppingListUtil.lookupByBarcode("2", null, context);
        assertEquals("Rice", product.getItemName());
        assertEquals("Long grain", product.getDescription());
        // An answer without inventories leaves the price null, not zero.
        assertNull(product.getPrice());
    }

    @Test
    public void noItemsEmptyAnswerFailureOrLookupOffGiveNull() throws IOException {
        // Covers an empty items array, a missing items field, an empty body and a refused
        // connection; the answer doubles as the assert message, so a failure names its case.
        for (String answer : new String[] {"{\"totalItems\": 0, \"items\": []}", "{\"totalItems\": 0}", "", null}) {
            serve(answer);
            assertNull(answer, ShoppingListUtil.lookupByBarcode("1", null, context));
        }
        serve(FOUND);
        // With the stored onlineBarcodeLookup preference false, the lookup gives null even though
        // the served answer would match.
        ShoppingListUtil.getPreferences(context).edit().putBoolean("onlineBarcodeLookup", false).commit();
        assertNull(ShoppingListUtil.lookupByBarcode("1", null, context));
    }
}
