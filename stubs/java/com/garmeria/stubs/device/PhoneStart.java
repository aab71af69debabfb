package com.garmeria.stubs.device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The start: boots the phone stand-in with the app and reads its commands, one a line, from
 * standard input, printing the screen after each. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStart {

    @Test
    public void run() throws Exception {
        Device device = new Device();
        System.out.print(device.screen());
        System.out.print("> ");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); System.out.print("> ")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            try {
                System.out.print(device.command(line));
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
    }
}
