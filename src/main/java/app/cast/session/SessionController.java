/*
 * Contract for components that can be started, stopped and released.
 */
package app.cast.session;

public interface SessionController {
  void start();
  void stop();
  void release();
}
