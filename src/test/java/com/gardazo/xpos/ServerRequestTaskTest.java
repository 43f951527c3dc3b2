/*
 * Pushes a DeviceInfo to a PosServerStandIn through ServerRequestTask and checks both the JSON
 * record the server stored under devices and the message the task shows.
 */
package com.gardazo.xpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.PosServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ServerRequestTaskTest {

    private PosServerStandIn server;

    /**
     * Runs even after a failed test, so neither the property nor the server carries over to the
     * next test.
     */
    @After
    public void tearDown() {
        System.clearProperty("pos.server.url");
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void deviceInfoIsPushedToServerAndOutcomeReported() throws Exception {
        server = new PosServerStandIn();
        System.setProperty("pos.server.url", server.getUrl());
        DeviceInfo info = new DeviceInfo();
        info.setBrand("gardazo");
        info.setModel("D20");
        info.setTerminalNo("10000229");

        final List<String> messages = new ArrayList<>();
        ServerRequestTask task = new ServerRequestTask(info, "rpush", "/devices/") {
            @Override
            public void showMessage(String message) {
                // Trimmed so surrounding whitespace does not stop the exact match below.
                messages.add(message.trim());
            }
        };
        task.execute();
        // Blocks up to ten seconds for the background work; the idle call below then runs what the
        // task posted to the main looper before the messages are checked.
        task.get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();

        List<String> pushed = server.getList("devices");
        assertEquals(1, pushed.size());
        JSONObject record = new JSONObject(pushed.get(0));
        assertEquals("D20", record.getString("model"));
        assertEquals("10000229", record.getString("terminalNo"));
        assertTrue(messages.toString(), messages.contains("测试结果提交成功"));
    }
}
