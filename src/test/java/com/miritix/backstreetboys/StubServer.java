/*
 * Starts AudioStubServer by reflection and keeps the returned object. The constructor invokes its
 * static start(port, root), and port() and close() call its port and stop methods, so each test
 * must close what it starts to free the port.
 */
package com.miritix.backstreetboys;

import java.io.File;

/**
 * Runs stubs/AudioStubServer.java (in the default package, so reached by reflection) on a loopback
 * port for a test.
 */
final class StubServer implements AutoCloseable {
  private final Object server;

  StubServer(int port) throws Exception {
    this(port, new File("stubs/www"));
  }

  StubServer(int port, File root) throws Exception {
    server = Class.forName("AudioStubServer").getMethod("start", int.class, File.class)
        .invoke(null, port, root);
  }

  int port() throws Exception {
    return (Integer) server.getClass().getMethod("port").invoke(server);
  }

  @Override
  public void close() throws Exception {
    server.getClass().getMethod("stop").invoke(server);
  }
}
