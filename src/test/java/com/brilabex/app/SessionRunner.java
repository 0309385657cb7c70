/*
 * Reads the file named by the session property and feeds each line to Host.step, printing the line
 * and each output line indented beneath it.
 */
package com.brilabex.app;

import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs MainActivity as Android would and plays the session file named by the system
 * property "session", one step a line, printing each step and what the app answered or did.
 * Not part of the default test run (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class SessionRunner {
  @Test
  public void run() throws Exception {
    Host host = new Host();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("session")))) {
      // Blank lines and lines that start with # are treated as comments.
      if (line.isBlank() || line.startsWith("#")) continue;
      System.out.println("> " + line);
      for (String said : host.step(line)) System.out.println("  " + said);
    }
  }
}
